/*
 * Stand-in for the ONEST SDK's InitiateMultipartUploadResult: the new upload's id.
 */
package com.onest.metainfo;

public class InitiateMultipartUploadResult {
    private final String uploadId;

    public InitiateMultipartUploadResult(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
