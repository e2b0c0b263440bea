/*
 * Stand-in for the ONEST SDK's UploadPartRequest: which bytes of a file go up as which part.
 */
package com.onest.request;

import java.io.File;

public class UploadPartRequest {
    private File file;

    private String uploadId;

    private int partNumber;

    private long partSize;

    private long fileOffset;

    /**
     * The store finds a part by its upload id alone, so bucket and key are not kept.
     */
    public UploadPartRequest withBucketName(String bucketName) {
        return this;
    }

    public UploadPartRequest withKey(String key) {
        return this;
    }

    public UploadPartRequest withFile(File file) {
        this.file = file;
        return this;
    }

    public UploadPartRequest withUploadId(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    public UploadPartRequest withPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public UploadPartRequest withPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }

    public UploadPartRequest withFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
        return this;
    }

    public File getFile() {
        return file;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public long getPartSize() {
        return partSize;
    }

    public long getFileOffset() {
        return fileOffset;
    }
}
