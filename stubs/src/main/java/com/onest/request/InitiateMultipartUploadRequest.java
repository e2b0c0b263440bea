/*
 * Stand-in for the ONEST SDK's InitiateMultipartUploadRequest: the bucket and key of a new multipart upload.
 */
package com.onest.request;

public class InitiateMultipartUploadRequest {
    private final String bucketName;

    private final String key;

    public InitiateMultipartUploadRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
