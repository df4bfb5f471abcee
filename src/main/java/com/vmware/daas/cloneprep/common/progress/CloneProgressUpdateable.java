/*
 * Extends the empty progress marker interface with a clone's identifier and its total share count.
 */
package com.vmware.daas.cloneprep.common.progress;

public interface CloneProgressUpdateable extends ProgressUpdateable {
   String getCloneUUID();

   int getCloneTotalShares();
}
