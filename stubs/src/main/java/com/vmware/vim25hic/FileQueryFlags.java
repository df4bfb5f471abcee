/*
 * Stand-in for the vSphere SDK data object FileQueryFlags (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class FileQueryFlags {

   protected boolean fileType;
   protected Boolean fileOwner;

   public FileQueryFlags() {
   }

   public boolean isFileType() {
      return fileType;
   }

   public void setFileType(boolean value) {
      this.fileType = value;
   }

   public Boolean isFileOwner() {
      return fileOwner;
   }

   public void setFileOwner(Boolean value) {
      this.fileOwner = value;
   }
}
