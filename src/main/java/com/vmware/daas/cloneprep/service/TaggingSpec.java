/*
 * Holds two nested specs for VC tagging, a category and a tag, each with a required name and an
 * optional description. TagResourcesSpec carries one of each.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class TaggingSpec {
    public static class CategorySpec {
        public String categoryName;
        @VmodlOptional(reason="Description is optional while creating category.")
        public String categoryDescription;
    }

    public static class TagSpec {
        public String tagName;
        @VmodlOptional(reason="Description is optional while creating tag.")
        public String tagDescription;
    }
}
