package com.vmware.daas.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;
import com.vmware.daas.vimclient.VimClientConnectionFactory;
import com.vmware.vim25hic.InvalidLoginFaultMsg;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides methods for managing vCenter connections and
 * associated lifecycle (connect, disconnect, reconnect) tasks.
 *
 * The derived classes are expected to use these methods to manage the VC
 * connection associated with the vCenter object entity they represent.
 *
 */
public abstract class VcSubsystemLifecycle {

   /**
    * Logger shared by all instances of every subclass.
    */
   private static final CPLogger log = new CPLogger(VcSubsystemLifecycle.class);

   /*
    * VimClientConnection config and connection objects specific to the type
    *  of VC object being represented.
    */
   protected VimClientConfig vimConfig;
   /**
    * Read in getConnection and replaced in reconnect while holding padLock. padLock is static, so
    * that lock is shared by every instance of every subclass.
    */
   protected VimClientConnection vimConnection;

   /**
    * Serialization locks to make sure updates to vCenter connection object
    * are done only process at a time.
    */
   protected static final Object padLock = new Object();

   /**
    * Constructor initializes the config and connection objects.
    *
    * @param vimClientConfig - VC configuration
    * @param vimClientConnection - VC connection
    */
   public VcSubsystemLifecycle(VimClientConfig vimClientConfig,
                               VimClientConnection vimClientConnection)
   {
      // The config is checked up front and a null config fails here. The connection may be null;
      // the first checkVcConnection call then reconnects.
      Assert.that(
         StringUtils.isNotEmpty(vimClientConfig.getServiceUrl()),
         "Vc url cannot be empty.");

      Assert.that(
         StringUtils.isNotEmpty(vimClientConfig.getUsername()),
         "Username is null or empty.");

      Assert.that(
         StringUtils.isNotEmpty(vimClientConfig.getEncryptedPassword()),
         "Encrypted password is null or empty.");

      vimConfig = vimClientConfig;
      vimConnection = vimClientConnection;
   }

   /**
    *
    * Return the VIM connection used for querying this vCenter object.
    * The function is thread-safe and ensures that the caller cannot get
    * a partially initialized connection
    *
    * @return a vCenter VimClientConnection
    */
   protected VimClientConnection getConnection() {
      // Holding the shared lock makes this read wait for any reconnect in progress, so it returns
      // either the old reference or the one that reconnect assigned.
      synchronized (padLock) {
         return vimConnection;
      }
   }

   /**
    * Check to make sure the VC connection the object is using is still valid.
    * If the connection is found to be in bad state then try to reconnect.
    *
    * @throws CPVcConnectionException, reconnect also failed
    */
   protected void checkVcConnection() throws CPVcConnectionException {
      // Callers must already hold padLock so that the check and the reconnect happen as one step.
      // reconnect takes padLock again, which Java allows because monitors are reentrant.
      Assert.that(Thread.holdsLock(padLock));
      if(vimConnection == null || vimConnection.isDisposed()) {
         try {
            // reconnect can return normally without a usable connection, because most connection
            // failures are only logged. The check below covers that case.
            reconnect();
         } catch (CPVcException e1) {
            // The failure is rethrown as CPVcConnectionException with the URL and user of this
            // config, so callers see a single exception type.
            CPVcConnectionException e =
                  new CPVcConnectionException(
                        "Vc connection is lost. " + e1.getMessage(),
                        vimConfig.getServiceUrl(),
                        vimConfig.getUsername());
            throw e;
         }
         // Reached when reconnect swallowed a failure and left the previous null or disposed
         // reference in place.
         if (vimConnection == null || vimConnection.isDisposed()) {
            throw new CPVcConnectionException(
                  "Vc connection is lost. Reconnect did not obtain a usable connection.",
                  vimConfig.getServiceUrl(),
                  vimConfig.getUsername());
         }
      }
   }

   /**
    * Acquires a VIM connection as specified by the VimClientConfig.
    *
    * Reconnect can be invoked multiple times to attempt retrying a previous
    * failed connection attempt.
    *
    * Reconnect in itself does not attempt any retry. Version, configuration
    * and invalid login failures are rethrown; other connection failures
    * are only logged.
    *
    * This function is thread safe as it is protected by a synchronized lock
    * so different users of the object don't overwrite vimConnection object
    * member causing some users to get a null object.
    *
    * @throws CPVcException on version, configuration or login failures, or
    *         if no connection instance could be obtained
    */
   protected void reconnect() throws CPVcException {

      // These checks repeat the constructor's because vimConfig is a protected, non-final field
      // that subclasses can reassign.
      Assert.that(
         StringUtils.isNotEmpty(vimConfig.getServiceUrl()),
         "Vc url cannot be empty.");

      Assert.that(
         StringUtils.isNotEmpty(vimConfig.getUsername()),
         "Username is null or empty.");

      Assert.that(
         StringUtils.isNotEmpty(vimConfig.getEncryptedPassword()),
         "Encrypted password is null or empty.");

      if (log.isDebugEnabled()) {
         log.debug("Reconnect called to create a new connection to VC " +
                   vimConfig.getServiceUrl() + "and user " +
                   vimConfig.getUsername());
      }

      // The factory call and the assignment run under the lock, so no getConnection caller reads
      // vimConnection partway through the swap.
      synchronized (padLock) {
         try {
            vimConnection = VimClientConnectionFactory.getInstance().reconnect(vimConfig);
            log.info("Successfuly connected to the VC server at: " + vimConfig.getServiceUrl() +
                     " with user: " + vimConfig.getUsername());
         } catch (CPVcVersionException
                 | CPVcConfigurationException ex) {
            throw ex;
         } catch(CPVcConnectionException ex) {
            // An invalid login is the only connection failure that propagates. Any other
            // connection failure is logged, and vimConnection keeps whatever it held before.
            if (ex.getCause() instanceof InvalidLoginFaultMsg) {
               throw ex;
            }
            log.warn("Failed to reconnect to VC " + " " +
                     vimConfig.getServiceUrl() +
                     " and user " + vimConfig.getUsername(), ex);
         } catch (CPVcException ex) {
            // Swallowed as well. vimConnection is left as it was, so callers have to check it
            // themselves, as checkVcConnection does.
            log.warn("Failed to reconnect to VC " +
                     vimConfig.getServiceUrl() +
                     " and user " + vimConfig.getUsername(), ex);
         } catch (CPException ex) {
            // Any other CPException is converted to CPVcException, which the throws clause of this
            // method covers.
            log.error("Failed to get VimClientConnection instance for {} while reconnecting",
                      vimConfig.getServiceUrl());
            throw new CPVcException("Failed to get VimClientConnection instance for " +
                                    vimConfig.getServiceUrl() + " while reconnecting",
                                    vimConfig.getServiceUrl(), vimConfig.getUsername());
         }
      }
   }

   /**
    * Releases the connection through the factory. Errors are logged only at debug level, and the
    * field is always cleared in finally, so the next checkVcConnection call reconnects.
    */
   protected void disconnect() {
      try {
         // The factory is asked to disconnect only when a live connection exists. A null or
         // already disposed connection is just cleared.
         if (vimConnection != null && !vimConnection.isDisposed()) {
            VimClientConnectionFactory.getInstance().disconnect(vimConfig);
         }
      } catch (Exception ex) {
         log.debug ("Unable to free up the vc connection.", ex);
      } finally {
         vimConnection = null;
      }
   }
}
