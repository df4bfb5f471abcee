package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPConnectionException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A factory class which is used for creating and maintaining connections. A
 * caller must call <code>getVimClientConnection()</code> in this factory to
 * get a {@link VimClientConnection}. Connections are cached per
 * {@link VimClientConfig}.
 *
 * Every caller must ensure to call {@link VimClientConnectionFactory#disconnect(VimClientConfig)}
 * when the connection is no longer needed.
 *
 * This class is a singleton as its name suggests.
 */
public class VimClientConnectionFactory {
   /**
    * Volatile so that the unlocked read in getInstance sees an instance that another thread has
    * fully constructed and published.
    */
   private static volatile VimClientConnectionFactory _this;
   /**
    * One lock guards both creation of the singleton and every access to vimClientConnMap. A
    * HashMap is not safe for concurrent use, so any new code that touches the map must also hold
    * this lock.
    */
   private static final Object padLock = new Object();
   protected static final Map<VimClientConfig, VimClientConnection>
      vimClientConnMap = new HashMap<VimClientConfig, VimClientConnection>();
   private static final CPLogger log =
      new CPLogger(VimClientConnectionFactory.class);
   /**
    * The maximum time in minutes to wait for arrival of updates from the
    * property collector.
    */
   public static final int MAX_PROP_COLLECTOR_WAIT_MINUTES = 5;

   /**
    * The maximum time in minutes a request to vCenter can be outstanding.
    */
   public static final int REQUEST_TIMEOUT_MINUTES = 6;
   /**
    * Returns instance of {@link VimClientConnectionFactory}.
    *
    * @return an instance of {@link VimClientConnectionFactory}
    */
   public static VimClientConnectionFactory getInstance()
      throws CPException {
      // Once the instance is set, it is returned without taking the lock.
      if (_this != null)
         return _this;
      synchronized (padLock) {
         // Checked again under the lock because another thread may have created the instance
         // between the first check and taking the lock.
         if (_this == null) {
            try {
               _this = ClassLoadingUtil
                  .createInstance(VimClientConnectionFactory.class);
            }
            catch (Exception e) {
               log.fatal("Failed to get VimClientConnectionFactory instance", e);
               throw new CPException(e);
            }
         }
      }
      return _this;
   }
   /**
    * Creates or gets the connection for the passed configuration. The
    * connection is held in a cache to be shared across different callers.
    *
    * @param vimClientConfig vim client configuration
    * @return the connection for the configuration
    * @throws CPConnectionException
    * @throws CPVcException passthrough vim client exceptions.
    */
   public VimClientConnection getVimClientConnection(
      final VimClientConfig vimClientConfig)
      throws CPConnectionException, CPVcException {
      VimClientConnection vci = null;
      synchronized (padLock) {
         String id = vimClientConfig.getId();
         Assert.that(StringUtils.isNotEmpty(id),
            "vimClientConfig Id is null.");
         // The map compares keys with the config's equals and hashCode, so configs that compare
         // equal share one connection.
         if (!vimClientConnMap.containsKey(vimClientConfig)) {
            // The connection is built while the lock is held, so concurrent callers with equal
            // configs never build two connections. If the constructor throws, nothing is cached.
            vci = new VimClientConnection(vimClientConfig);
            vimClientConnMap.put(vimClientConfig, vci);
         }
         vci = vimClientConnMap.get(vimClientConfig);
      }
      return vci;
   }
   /**
    * Gets all connections which are currently being held in this factory.
    * It is an unmodifiable collection.
    *
    * @return a collection of vim client connections
    */
   public static Collection<VimClientConnection> getAllVimClientConnections() {
      synchronized (padLock) {
         // The values are copied while the lock is held, so the returned collection is a snapshot
         // that later connects and disconnects do not change.
         final Collection<VimClientConnection> col = Collections
            .unmodifiableCollection(new ArrayList<VimClientConnection>(
               vimClientConnMap.values()));
         return col;
      }
   }
   /**
    * Disconnects from vCenter of the passed {@link VimClientConfig}.
    *
    * @param vimClientConfig vim client configuration
    */
   public void disconnect(final VimClientConfig vimClientConfig) {
      synchronized (padLock) {
         String id = vimClientConfig.getId();
         Assert.that(StringUtils.isNotEmpty(id),
            "vimClientConfig Id is null.");
         if (vimClientConnMap.containsKey(vimClientConfig)) {
            // The connection is disconnected before its entry is removed. If disconnect throws,
            // the entry stays cached.
            vimClientConnMap.get(vimClientConfig).disconnect();
            vimClientConnMap.remove(vimClientConfig);
         }
      }
   }
   /**
    * Returns the cached connection for the passed {@link VimClientConfig},
    * creating it if none exists.
    *
    * @param vimClientConfig vim client configuration
    * @return A {@link VimClientConnection} object which can be used for
    *         accessing vim client
    * @throws CPConnectionException
    * @throws CPVcException passthrough vim client exceptions.
    */
   public VimClientConnection reconnect(final VimClientConfig vimClientConfig)
      throws CPConnectionException, CPVcException {
      synchronized (padLock) {
         // A synchronized block is reentrant, so the nested lock in getVimClientConnection does
         // not deadlock. An existing cached connection is returned unchanged rather than replaced.
         return getVimClientConnection(vimClientConfig);
      }
   }
}
