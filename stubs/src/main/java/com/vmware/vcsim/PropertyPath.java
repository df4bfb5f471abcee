/*
 * Part of the in-memory vCenter stand-in (no vendor counterpart): property paths over the
 * data objects, as the property collector takes them. The first segment names a top-level
 * property of the managed object; each further ".x" calls the JavaBean getter getX()/isX()
 * by reflection; ["k"] picks, from a list (or ArrayOf* wrapper), the element whose getKey()
 * equals k, e.g. config.extraConfig["guestinfo.it"].value. Also: deep copies of values
 * handed out or taken in (callers get copies, as over SOAP) and the ArrayOf* wrapping of
 * list values.
 */
package com.vmware.vcsim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

final class PropertyPath {

   private static final String DATA_PACKAGE = "com.vmware.vim25hic.";

   private PropertyPath() {
   }

   /** Thrown for a path that names no getter. */
   static final class InvalidPathException extends Exception {
      InvalidPathException(String message) {
         super(message);
      }
   }

   /** The value at the path and, for list values, the declared element type (else null). */
   static final class Resolved {
      final Object value;
      final Class<?> elementType;

      Resolved(Object value, Class<?> elementType) {
         this.value = value;
         this.elementType = elementType;
      }
   }

   /** Splits a path into tokens: names, and keys written as ["k"] (returned with a leading '['). */
   static List<String> tokens(String path) throws InvalidPathException {
      List<String> out = new ArrayList<>();
      int i = 0;
      StringBuilder name = new StringBuilder();
      while (i < path.length()) {
         char c = path.charAt(i);
         if (c == '.') {
            flush(name, out);
            i++;
         } else if (c == '[') {
            flush(name, out);
            int end = path.indexOf(']', i);
            if (end < 0) {
               throw new InvalidPathException(path);
            }
            String key = path.substring(i + 1, end).trim();
            if (key.length() >= 2 && key.startsWith("\"") && key.endsWith("\"")) {
               key = key.substring(1, key.length() - 1);
            }
            out.add("[" + key);
            i = end + 1;
         } else {
            name.append(c);
            i++;
         }
      }
      flush(name, out);
      if (out.isEmpty() || out.get(0).startsWith("[")) {
         throw new InvalidPathException(path);
      }
      return out;
   }

   private static void flush(StringBuilder name, List<String> out) {
      if (name.length() > 0) {
         out.add(name.toString());
         name.setLength(0);
      }
   }

   /** Follows the tokens after the first (the top-level value is given). */
   static Resolved follow(Object top, List<String> tokens) throws InvalidPathException {
      Object value = top;
      Class<?> elementType = null;
      for (int t = 1; t < tokens.size() && value != null; t++) {
         String token = tokens.get(t);
         if (token.startsWith("[")) {
            value = byKey(unwrap(value), token.substring(1));
            elementType = null;
         } else {
            Method getter = getter(value.getClass(), token);
            if (getter == null) {
               throw new InvalidPathException(token + " is not a property of "
                     + value.getClass().getSimpleName());
            }
            try {
               value = getter.invoke(value);
            } catch (ReflectiveOperationException e) {
               throw new InvalidPathException(token + ": " + e);
            }
            elementType = listElementType(getter.getGenericReturnType());
         }
      }
      return new Resolved(value, elementType);
   }

   static Method getter(Class<?> type, String property) {
      String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
      for (String prefix : new String[] { "get", "is" }) {
         try {
            Method m = type.getMethod(prefix + cap);
            if (m.getParameterCount() == 0) {
               return m;
            }
         } catch (NoSuchMethodException e) {
            // try the next form
         }
      }
      return null;
   }

   private static Class<?> listElementType(Type type) {
      if (type instanceof ParameterizedType) {
         ParameterizedType p = (ParameterizedType) type;
         if (List.class.isAssignableFrom((Class<?>) p.getRawType())
               && p.getActualTypeArguments()[0] instanceof Class) {
            return (Class<?>) p.getActualTypeArguments()[0];
         }
      }
      return null;
   }

   /** The list inside an ArrayOf* wrapper (the wrapper's only list getter), or the value. */
   static Object unwrap(Object value) {
      if (value != null && value.getClass().getSimpleName().startsWith("ArrayOf")) {
         for (Method m : value.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && List.class.isAssignableFrom(m.getReturnType())) {
               try {
                  return m.invoke(value);
               } catch (ReflectiveOperationException e) {
                  return value;
               }
            }
         }
      }
      return value;
   }

   private static Object byKey(Object list, String key) {
      if (!(list instanceof List)) {
         return null;
      }
      for (Object element : (List<?>) list) {
         if (element == null) {
            continue;
         }
         Method getKey = getter(element.getClass(), "key");
         if (getKey == null) {
            continue;
         }
         try {
            if (key.equals(String.valueOf(getKey.invoke(element)))) {
               return element;
            }
         } catch (ReflectiveOperationException e) {
            // not keyed
         }
      }
      return null;
   }

   /** A list value as its ArrayOf* wrapper when one exists for the element type, as over SOAP. */
   static Object wrap(Object value, Class<?> elementType) {
      if (!(value instanceof List)) {
         return value;
      }
      List<?> list = (List<?>) value;
      Class<?> type = elementType;
      if (type == null && !list.isEmpty() && list.get(0) != null) {
         type = list.get(0).getClass();
      }
      for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
         try {
            Class<?> wrapper = Class.forName(DATA_PACKAGE + "ArrayOf" + c.getSimpleName());
            Object result = wrapper.getConstructor().newInstance();
            @SuppressWarnings("unchecked")
            List<Object> inner = (List<Object>) unwrap(result);
            inner.addAll(list);
            return result;
         } catch (ReflectiveOperationException e) {
            // no wrapper for this type: try its superclass
         }
      }
      return value;
   }

   /** Deep equality of two data object graphs (as copy() walks them). */
   static boolean same(Object a, Object b) {
      if (a == b) {
         return true;
      }
      if (a == null || b == null || a.getClass() != b.getClass()) {
         return false;
      }
      if (a instanceof List) {
         List<?> la = (List<?>) a;
         List<?> lb = (List<?>) b;
         if (la.size() != lb.size()) {
            return false;
         }
         for (int i = 0; i < la.size(); i++) {
            if (!same(la.get(i), lb.get(i))) {
               return false;
            }
         }
         return true;
      }
      if (a instanceof Map) {
         Map<?, ?> ma = (Map<?, ?>) a;
         Map<?, ?> mb = (Map<?, ?>) b;
         if (!ma.keySet().equals(mb.keySet())) {
            return false;
         }
         for (Object k : ma.keySet()) {
            if (!same(ma.get(k), mb.get(k))) {
               return false;
            }
         }
         return true;
      }
      if (!a.getClass().getName().startsWith(DATA_PACKAGE) || a instanceof Enum) {
         return a.equals(b);
      }
      for (Class<?> c = a.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
               continue;
            }
            f.setAccessible(true);
            try {
               if (!same(f.get(a), f.get(b))) {
                  return false;
               }
            } catch (IllegalAccessException e) {
               return false;
            }
         }
      }
      return true;
   }

   /** A deep copy of a data object graph (immutable values and enums are shared). */
   @SuppressWarnings("unchecked")
   static <T> T copy(T value) {
      if (value == null || value instanceof String || value instanceof Number
            || value instanceof Boolean || value instanceof Character || value instanceof Enum
            || value instanceof Class) {
         return value;
      }
      if (value instanceof XMLGregorianCalendar) {
         return (T) ((XMLGregorianCalendar) value).clone();
      }
      if (value instanceof List) {
         List<Object> out = new ArrayList<>();
         for (Object o : (List<?>) value) {
            out.add(copy(o));
         }
         return (T) out;
      }
      if (value instanceof Map) {
         Map<Object, Object> out = new java.util.LinkedHashMap<>();
         for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
         }
         return (T) out;
      }
      if (value.getClass().isArray()) {
         return value;
      }
      Class<?> type = value.getClass();
      if (!type.getName().startsWith(DATA_PACKAGE)) {
         return value;
      }
      try {
         Constructor<?> ctor = type.getDeclaredConstructor();
         ctor.setAccessible(true);
         Object out = ctor.newInstance();
         for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
               if (Modifier.isStatic(f.getModifiers())) {
                  continue;
               }
               f.setAccessible(true);
               f.set(out, copy(f.get(value)));
            }
         }
         return (T) out;
      } catch (ReflectiveOperationException e) {
         return value;
      }
   }
}
