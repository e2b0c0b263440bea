/*
 * Stand-in for the ONEST SDK's CompleteMultipartUploadResult: names the joined object.
 */
package com.onest.metainfo;

public class CompleteMultipartUploadResult {
    private final String bucketName;

    private final String key;

    public CompleteMultipartUploadResult(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String toString() {
        return "CompleteMultipartUploadResult[bucketName=" + bucketName + ", key=" + key + "]";
    }
}
