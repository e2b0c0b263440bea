/*
 * Stand-in for the ONEST SDK's PartETag: a part number and the ETag its upload returned.
 */
package com.onest.metainfo;

public class PartETag {
    private final int partNumber;

    private final String eTag;

    public PartETag(int partNumber, String eTag) {
        this.partNumber = partNumber;
        this.eTag = eTag;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getETag() {
        return eTag;
    }
}
