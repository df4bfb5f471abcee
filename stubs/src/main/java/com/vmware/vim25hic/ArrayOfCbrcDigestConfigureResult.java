/*
 * Stand-in for the vSphere SDK data object ArrayOfCbrcDigestConfigureResult (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCbrcDigestConfigureResult {

   protected List<CbrcDigestConfigureResult> cbrcDigestConfigureResult;

   public ArrayOfCbrcDigestConfigureResult() {
   }

   public List<CbrcDigestConfigureResult> getCbrcDigestConfigureResult() {
      if (cbrcDigestConfigureResult == null) {
         cbrcDigestConfigureResult = new ArrayList<CbrcDigestConfigureResult>();
      }
      return this.cbrcDigestConfigureResult;
   }
}
