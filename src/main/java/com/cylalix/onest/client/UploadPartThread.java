/*
 * Uploads one part of a multipart upload on a worker thread and records the outcome. run builds a
 * part request from the process record's file path, key, upload id, part number, part size and
 * offset, and sends it through the shared Onest client. It then stores the returned ETag, marks
 * the record finished with "Y" and persists it through OnestUtils.updateFup. The latch is counted
 * down exactly once per run, whether or not the upload succeeded, so a caller can await every
 * part.
 */
package com.cylalix.onest.client;

import com.onest.client.Onest;
import com.onest.metainfo.UploadPartResult;
import com.onest.request.UploadPartRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * @description 分片上传
 */

public class UploadPartThread implements Runnable {

    private static Logger logger = Logger.getLogger(UploadPartThread.class);

    private Onest onest;

    private CountDownLatch counter;

    private FileUploadProcess fileUploadProcess;

    private String bucketName;

    UploadPartThread(Onest onest, String bucketName, FileUploadProcess fileUploadProcess, CountDownLatch counter) {
        this.onest = onest;
        this.bucketName = bucketName;
        this.counter = counter;
        this.fileUploadProcess = fileUploadProcess;
    }

    @Override
    public void run() {
        try {
            logger.info("part上传=>" + fileUploadProcess.toString());
            File file = new File(fileUploadProcess.getFilePath());
            // File offset and part size pick this part's byte range out of the whole file.
            UploadPartRequest uploadPartRequest = new UploadPartRequest().withBucketName(bucketName)
                    .withKey(fileUploadProcess.getKey()).withFile(file).withUploadId(fileUploadProcess.getUploadId())
                    .withPartNumber(fileUploadProcess.getPartNumber()).withPartSize(fileUploadProcess.getPartSize())
                    .withFileOffset(fileUploadProcess.getOffSet());

            UploadPartResult uploadPartResult = onest.uploadPart(uploadPartRequest);
            // Both ETag and the finished flag are set before updateFup, so the stored record
            // carries them together.
            fileUploadProcess.setEtag(uploadPartResult.getETag());
            fileUploadProcess.setIsFinish("Y");
            logger.info("part上传完成，修改FILE_UPLOAD_PROCESS记录=>[pkid=" + fileUploadProcess.getPkid() + ", etag="
                    + fileUploadProcess.getEtag() + "]");
            OnestUtils.updateFup(fileUploadProcess);
            logger.info("更新成功=>" + fileUploadProcess);
        } catch (Exception ex) {
            // The record keeps its earlier state, so multiBlockUpload sees the part as unfinished.
            logger.error(ex.getMessage(), ex);
        } finally {
            // Counted down once, even on failure, so multiBlockUpload never waits forever.
            counter.countDown();
        }
    }

}
