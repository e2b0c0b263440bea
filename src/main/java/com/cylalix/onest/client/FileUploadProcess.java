package com.cylalix.onest.client;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件上传进度表
 */
public final class FileUploadProcess implements Serializable {
    /**
     * Fixed so serialized instances stay readable after fields are added or removed.
     */
    private static final long serialVersionUID = -7845857487857188379L;

    /**
     * 主键ID
     */
    private String pkid;

    /**
     * 文件ID，即fileId
     */
    private String fileId;

    /**
     * 本次上传ID，即uploadId
     */
    private String uploadId;

    /**
     * 上传结果的key，即fileId
     */
    private String key;

    /**
     * 原文件路径
     */
    private String filePath;

    /**
     * 第几个块
     */
    private Integer partNumber;

    /**
     * 块大小
     */
    private Long partSize;

    /**
     * 文件偏移量
     */
    private Long offSet;

    /**
     * etag
     */
    private String etag;

    /**
     * 是否已上传完成，Y－上传完毕，N－未上传完毕
     */
    private String isFinish;

    /**
     * 创建日期
     */
    private Date createDate;

    /**
     * Identity is the PKID alone; two rows with the same PKID are equal whatever their other
     * fields hold. Both objects need a non-null PKID, or this throws NullPointerException.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof FileUploadProcess)) {
            return false;
        }

        FileUploadProcess other = (FileUploadProcess) obj;
        return other.pkid.equals(this.pkid);
    }

    /**
     * Uses only PKID, matching equals. PKID must be set before the object goes into a hash set or
     * map.
     */
    public int hashCode() {
        int result = 17;
        result = 37 * result + this.pkid.hashCode();

        return result;
    }

    public String toString() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // part records are handled by several upload threads at once.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String cd = (createDate == null) ? "null" : format.format(createDate);

        // etag and isFinish are not printed.
        StringBuffer result = new StringBuffer("[");
        result.append("pkid=").append(pkid).append(", ");
        result.append("fileId=").append(fileId).append(", ");
        result.append("uploadId=").append(uploadId).append(", ");
        result.append("key=").append(key).append(", ");
        result.append("filePath=").append(filePath).append(", ");
        result.append("partNumber=").append(partNumber).append(", ");
        result.append("partSize=").append(partSize).append(", ");
        result.append("offSet=").append(offSet).append(", ");
        result.append("createDate=").append(cd).append("]");

        return result.toString();
    }

    /**
     * @return the fileId
     */
    public String getFileId() {
        return fileId;
    }

    /**
     * @param fileId the fileId to set
     */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * @return the uploadId
     */
    public String getUploadId() {
        return uploadId;
    }

    /**
     * @param uploadId the uploadId to set
     */
    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @return the partNumber
     */
    public Integer getPartNumber() {
        return partNumber;
    }

    /**
     * @param partNumber the partNumber to set
     */
    public void setPartNumber(Integer partNumber) {
        this.partNumber = partNumber;
    }

    /**
     * @return the partSize
     */
    public Long getPartSize() {
        return partSize;
    }

    /**
     * @param partSize the partSize to set
     */
    public void setPartSize(Long partSize) {
        this.partSize = partSize;
    }

    /**
     * @return the offSet
     */
    public Long getOffSet() {
        return offSet;
    }

    /**
     * @param offSet the offSet to set
     */
    public void setOffSet(Long offSet) {
        this.offSet = offSet;
    }

    /**
     * @return the createDate
     */
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * @return the pkid
     */
    public String getPkid() {
        return pkid;
    }

    /**
     * @param pkid the pkid to set
     */
    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    /**
     * @return the etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * @param etag the etag to set
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * @return the isFinish
     */
    public String getIsFinish() {
        return isFinish;
    }

    /**
     * @param isFinish the isFinish to set
     */
    public void setIsFinish(String isFinish) {
        this.isFinish = isFinish;
    }
}
