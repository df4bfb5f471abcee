package com.vmware.daas.cloneprep.common.util;

import com.vmware.vdi.logger.Logger;

/**
 * Load class
 */
public class ClassLoadingUtil {

    private static final Logger logger = Logger.getLogger(ClassLoadingUtil.class);

    /**
     * Load a class by its canonical name and return an instance
     *
     * @param classDefinition The definition of the class
     * @return An object created according to the class
     */
    public static <T> T createInstance(Class<?> classDefinition) {
        // The class is resolved again by name through Class.forName, which uses this class's
        // loader rather than the loader of classDefinition.
        String className = classDefinition.getName();
        T abstractAction = null;
        try {
            logger.info("ClassLoadingUtil.createInstance() loading class " + className);
            // Requires an accessible no-arg constructor. The cast to T is unchecked, so a wrong T
            // only shows at the caller.
            abstractAction = (T) Class.forName(className).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            Assert.fail("Failed to create " + className + " instance", e);
        }
        return abstractAction;
    }
}
