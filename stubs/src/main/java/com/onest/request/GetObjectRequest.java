/*
 * Stand-in for the ONEST SDK's GetObjectRequest: the bucket and key to read.
 */
package com.onest.request;

public class GetObjectRequest {
    private final String bucketName;

    private final String key;

    public GetObjectRequest(String bucketName, String key) {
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
