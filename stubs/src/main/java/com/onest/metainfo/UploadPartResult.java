/*
 * Stand-in for the ONEST SDK's UploadPartResult: the ETag (MD5 hex) of an uploaded part.
 */
package com.onest.metainfo;

public class UploadPartResult {
    private final String eTag;

    public UploadPartResult(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
