/*
 * Stand-in for the ONEST SDK's PutObjectRequest: the stream to store under bucket and key. The
 * metadata is not kept.
 */
package com.onest.request;

import java.io.InputStream;

public class PutObjectRequest {
    private final String bucketName;

    private final String key;

    private final InputStream inputStream;

    public PutObjectRequest(String bucketName, String key, InputStream inputStream, Object metadata) {
        this.bucketName = bucketName;
        this.key = key;
        this.inputStream = inputStream;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
