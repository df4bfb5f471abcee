/*
 * Stand-in for the vSphere SDK data object FileInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class FileInfo {

   protected String path;

   public FileInfo() {
   }

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }
}
