/*
 * Stores local files in an object-store bucket and streams them back out, using the store's
 * multipart upload for large files and keeping per-part progress in the FILE_UPLOAD_PROCESS table
 * so an interrupted upload can resume. The constructor loads the area's settings through
 * OnestUtils and makes sure the bucket exists. putObject sends small files in one request and
 * hands large ones to multiUpload. multiUpload chooses between three paths: resume unfinished
 * parts, only join parts that are all done, or start fresh. A fresh upload goes multipartUpload →
 * saveUploadProcess → multiBlockUpload → connectPartsOfFile, and the last step deletes the
 * progress rows. Every store call builds a new handle through getOnest from the same Properties.
 */
package com.cylalix.onest.client;

import com.onest.auth.PropertiesCredentials;
import com.onest.client.Onest;
import com.onest.client.OnestClientFactory;
import com.onest.metainfo.Bucket;
import com.onest.metainfo.CompleteMultipartUploadResult;
import com.onest.metainfo.InitiateMultipartUploadResult;
import com.onest.metainfo.OnestObject;
import com.onest.metainfo.PartETag;
import com.onest.request.CompleteMultipartUploadRequest;
import com.onest.request.GetObjectRequest;
import com.onest.request.InitiateMultipartUploadRequest;
import com.onest.request.PutObjectRequest;
import com.cylalix.onest.util.Commons;
import com.cylalix.onest.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * OnestClient
 */
public final class OnestClient {
    /**
     * logger日志
     */
    private static Logger logger = Logger.getLogger(OnestClient.class);

    /**
     * 100M
     */
    private static final long BIG_FILE_SIZE = 100 * 1024 * 1024;

    /**
     * 9999 blocks in max
     */
    private static final int MAX_BLOCK_COUNT = 9999;

    /**
     * 20 blocks in default
     */
    private static final int DEFAULT_BLOCK_COUNT = 20;

    /**
     * 默认缓存大小为10k
     */
    private static int DEFAULT_BUFF_SIZE = 1024 * 10;

    /**
     * Key/value settings read from A_AREA_PLANTFORM_INFO for one area; getOnest serializes them
     * again on every call to build credentials.
     */
    private Properties properties;

    /**
     * Target bucket for every call; init creates it when it is missing.
     */
    private String bucketName;

    /**
     * Compared as text with "true" in getOnest to pick the address mode; any other value takes the
     * other branch.
     */
    private String isIntraAddr;

    /**
     * 构造方法，使用区域DEFAULT的配置
     */
    public OnestClient() {
        // Delegates so both constructors share the same lookup, fallback and bucket check.
        this(Constants.DEFAULT_AREA_CODE);
    }

    /**
     * 构造方法
     *
     * @param areaCode
     */
    public OnestClient(String areaCode) {
        // If the area has no rows, the client falls back to area "NCET". An exception is logged and
        // thrown again with its cause, so no half-made client is returned.
        try {
            // A null result means the area has no rows in the settings table.
            properties = OnestUtils.getCredentialsByArea(areaCode);

            if (properties == null) {
                // If the fallback area has no rows either, getProperty below throws a
                // NullPointerException, which the catch block wraps like any other failure.
                properties = OnestUtils.getCredentialsByArea(Constants.NCET_AREA_CODE);
            }

            bucketName = properties.getProperty(Constants.BUCKET_NAME);
            isIntraAddr = properties.getProperty(Constants.IS_INTRA_ADDR);

            // Runs only after bucketName and isIntraAddr are set, because init and getOnest read
            // both.
            init();
        } catch (Exception ex) {
            logger.error(ex);
            throw new IllegalStateException("初始化OnestClient出错=>" + areaCode, ex);
        }
    }

    /**
     * 删除文件
     *
     * @param fileId
     * @throws Exception
     */
    public void deleteObject(String fileId) throws Exception {
        if (StringUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("参数fileId不能为空！");
        }

        try {
            // A new store handle is built for this one call; a RuntimeException from the store
            // comes back as a checked Exception that carries only its message.
            getOnest().deleteObject(bucketName, fileId);
            logger.info("删除文件完毕=>" + fileId);
        } catch (RuntimeException ex) {
            throw new Exception("删除文件" + fileId + "出错=>" + ex.getMessage());
        } catch (Throwable t) {
            throw new Exception("底层未知异常", t);
        }
    }

    /**
     * 下载文件
     *
     * @param fileId
     * @param outStream
     * @throws Exception
     */
    public void getObject(String fileId, OutputStream outStream)
            throws Exception {
        getObject(fileId, outStream, DEFAULT_BUFF_SIZE);
    }

    /**
     * 下载文件
     *
     * @param fileId
     * @param outStream
     * @param bufferSize
     *            缓存大小，默认值为DEFAULT_BUFF_SIZE(10k)
     * @throws Exception
     */
    public void getObject(String fileId, OutputStream outStream, int bufferSize)
            throws Exception {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        // A zero or negative size falls back to 10240 bytes; for example, getObject(id, out, -1)
        // copies in 10 KB chunks.
        int buffSize = (bufferSize <= 0) ? DEFAULT_BUFF_SIZE : bufferSize;

        try {
            if (StringUtils.isEmpty(fileId)) {
                throw new IllegalArgumentException("参数fileId不能为空！");
            }

            logger.info("下载文件流=>" + fileId);

            OnestObject object = getOnest().getObject(
                    new GetObjectRequest(bucketName, fileId));

            in = new BufferedInputStream(object.getObjectContent());
            // Closing this wrapper also closes the caller's outStream, so the caller cannot write
            // to it after this method returns.
            out = new BufferedOutputStream(outStream);

            byte[] buff = new byte[buffSize];
            int len = -1;

            // Copies until read returns -1 at end of stream; only the filled part of the buffer is
            // written each time.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }

            // Flushes the buffered bytes before the success log line, so a write error shows up as
            // a failure and not as a finished download.
            out.close();
            logger.info("文件下载完成=>" + fileId);
        } catch (RuntimeException ex) {
            throw new Exception("下载文件" + fileId + "出错=>" + ex.getMessage(), ex);
        } catch (Throwable t) {
            throw new Exception("未知的底层错误", t);
        } finally {
            // Both streams are closed on every path, including after an exception; a close failure
            // is only logged, so it never hides the original exception.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                logger.error("关闭输入输出流异常", ex);
            }
        }
    }

    /**
     * 上传文件<br>
     * 小文件直接上传，大文件分块上传
     *
     * @param file
     * @throws Exception
     */
    public String putObject(File file) throws Exception {
        try {
            if (file == null) {
                throw new IllegalArgumentException("参数file不能为空！");
            }

            if (!file.exists()) {
                throw new Exception("文件不存在=>" + file.getAbsolutePath());
            }

            // An empty file is rejected before the size check, so neither upload path ever
            // receives zero bytes.
            if (file.length() == 0) {
                throw new Exception("不能上传空文件=>file.length()=0 : "
                        + file.getAbsolutePath());
            }

            long fileSize = file.length();

            // The limit is 104857600 bytes: a file of exactly that size goes through commonUpload,
            // and one byte more goes through multiUpload with 20 blocks.
            if (fileSize > BIG_FILE_SIZE) {
                return multiUpload(file, DEFAULT_BLOCK_COUNT);
            } else {
                return commonUpload(file);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 常规上传小文件
     *
     * @param file
     * @throws Exception
     */
    private String commonUpload(File file) throws Exception {
        try {
            // The object key is the value Commons.getFileMD5 returns for the file; multiUpload
            // uses the same value to find progress rows, so both paths name an object the same
            // way.
            String fileId = Commons.getFileMD5(file);
            InputStream inputStream = new FileInputStream(file);
            try {
                PutObjectRequest objRequest = new PutObjectRequest(bucketName,
                        fileId, inputStream, null);
                getOnest().putObject(objRequest);
            } finally {
                // The file stream is closed even when putObject throws.
                inputStream.close();
            }
            logger.info("文件上传完毕=>" + file.getName());

            // Both upload paths return the same small JSON text, for example
            // {"fileId":"abc","retCode":"0"}.
            return "{\"fileId\":\"" + fileId + "\",\"retCode\":\"0\"}";
        } catch (FileNotFoundException ex) {
            throw new Exception("文件不存在", ex);
        } catch (RuntimeException ex) {
            throw new Exception("文件上传失败", ex);
        }
    }

    /**
     * 上传大文件，创建多个线程，每个线程上传一个上传块
     *
     * @param file
     * @throws Exception
     */
    public String multiUpload(File file) throws Exception {
        return multiUpload(file, DEFAULT_BLOCK_COUNT);
    }

    /**
     * 上传大文件，创建多个线程，每个线程上传一个上传块
     *
     * @param file
     * @throws Exception
     */
    public String multiUpload(File file, int blockCount) throws Exception {
        // 上传开始 先检查file参数是否合法
        if (file == null) {
            throw new IllegalArgumentException("参数file不能为空！");
        }

        if (!file.exists()) {
            throw new Exception("文件不存在=>" + file.getName());
        }

        if (file.length() == 0) {
            throw new Exception("不能上传空文件=>file.length()=0 : " + file.getName());
        }

        // Clamps the block count: 0 or less becomes 20, and 12000 becomes 9999; it only matters
        // when a fresh upload is started.
        int count = blockCount;
        count = (count <= 0) ? DEFAULT_BLOCK_COUNT : count;
        count = (count > MAX_BLOCK_COUNT) ? MAX_BLOCK_COUNT : count;

        // 检查是否曾上传过该文件 检查MD5
        String fileId = Commons.getFileMD5(file);

        // 如果有未上传完成的记录，继续上传该文件
        List<FileUploadProcess> list = OnestUtils.queryFupForList(fileId, "N");

        // Unfinished rows take priority: only those parts are sent again, and blockCount is
        // ignored because the rows already fix the part layout.
        if (list != null && list.size() > 0) {
            logger.info("文件断点续传开始=>[fileId=" + fileId + "]");
            multiBlockUpload(list);
            logger.info("文件断点续传结束=>[fileId=" + fileId + "]");
        } else {
            // 如果有该文件上传记录，判断其是否已经连接好了
            list = OnestUtils.queryFupForList(fileId, "Y");

            // All rows finished but still present means the parts were sent and the join did not
            // complete, so only the join is retried.
            if (list != null && list.size() > 0) {
                // 各个文件块已上传完毕，连接文件块
                connectPartsOfFile(list);
            } else {
                // 文件从来没有上传过
                // 初始化一个上传
                multipartUpload(fileId, file, count);
            }
        }

        // Returns the same JSON as commonUpload whichever of the three branches ran.
        return "{\"fileId\":\"" + fileId + "\",\"retCode\":\"0\"}";
    }

    /**
     * 上传大文件，创建多个线程，每个线程上传一个上传块
     *
     * @param fileId
     * @param file
     * @throws Exception
     */
    private void multipartUpload(String fileId, File file, int blockCount)
            throws Exception {
        try {
            // initialize
            InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(
                    bucketName, fileId);
            // The uploadId returned here ties every later part upload and the final join to this
            // one multipart session.
            InitiateMultipartUploadResult initResult = getOnest()
                    .initiateMultipartUpload(initiateMultipartUploadRequest);
            String uploadId = initResult.getUploadId();
            logger.info("初始化multipart上传=>[uploadId=" + uploadId + "]");

            // save the record in db for write-ahead-logging
            List<FileUploadProcess> list = saveUploadProcess(fileId, uploadId,
                    fileId, file, blockCount);

            // The rows are inserted before any part is sent, so if the process stops partway the
            // unfinished rows are there for the resume branch of multiUpload.
            multiBlockUpload(list);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 上传大文件，创建多个线程，每个线程上传一个上传块
     *
     * @param processList
     * @throws Exception
     */
    private void multiBlockUpload(List<FileUploadProcess> processList)
            throws Exception {
        // All rows of one file share key, fileId and uploadId, so the first row stands for the
        // whole list; an empty list is never passed by the callers shown here.
        FileUploadProcess first = processList.get(0);
        String key = first.getKey();
        logger.info("多线程分块上传文件开始=>" + File.separator + bucketName
                + File.separator + key);

        // Starts with one count per row; await below returns only when the count reaches zero, so
        // each submitted task has to count down once.
        CountDownLatch counter = new CountDownLatch(processList.size());
        // A cached pool starts a thread for each task it cannot reuse one for, so every part of
        // the file can run at the same time.
        ExecutorService exec = Executors.newCachedThreadPool();

        for (FileUploadProcess fileUploadProcess : processList) {
            // Each task gets its own store handle from getOnest and its own progress row.
            exec.execute(new UploadPartThread(getOnest(), bucketName,
                    fileUploadProcess, counter));
        }

        // Stops new submissions but lets the already submitted tasks run to the end.
        exec.shutdown();

        try {
            counter.await();
        } catch (InterruptedException ex) {
            logger.error(ex.getMessage());
            throw ex;
        }

        logger.info("多线程分块上传文件结束=>" + File.separator + bucketName
                + File.separator + key);

        // A failed part keeps its IS_FINISH=N row: join nothing, and let the next call resume.
        if (!OnestUtils.queryFupForList(first.getFileId(), "N").isEmpty()) {
            // The exception keeps the remaining rows unfinished, so the next multiUpload call
            // takes the resume branch.
            throw new Exception("文件分块上传未完成=>" + File.separator + bucketName
                    + File.separator + key);
        }

        // 文件分块上传完毕之后，连接各个文件块
        List<FileUploadProcess> list = OnestUtils.queryFupForList(
                first.getFileId(), "Y");
        // Rows are queried again from the table so that the etags written by the tasks are the
        // ones used for the join.
        connectPartsOfFile(list);
    }

    /**
     * 连接文件的各个块
     *
     * @param list
     *            保存文件各个文件块的信息
     * @throws Exception
     */
    private void connectPartsOfFile(List<FileUploadProcess> list)
            throws Exception {
        FileUploadProcess first = list.get(0);
        String uploadId = first.getUploadId();
        String key = first.getKey();
        String fileId = first.getFileId();

        List<PartETag> partETags = Collections
                .synchronizedList(new ArrayList<PartETag>());

        // 将FILE_UPLOAD_PROCESS表中多个ETAG拼装起来
        for (FileUploadProcess fup : list) {
            // Pairs each stored part number with its etag; the list follows the order the query
            // returned the rows in.
            partETags.add(new PartETag(fup.getPartNumber(), fup.getEtag()));
        }

        // complete
        logger.info("连接文件开始=>" + File.separator + bucketName + File.separator
                + key);

        CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
                bucketName, key, uploadId, partETags);
        // The store assembles the final object from the listed parts under the uploadId.
        CompleteMultipartUploadResult completeMultipartUploadResult = getOnest()
                .completeMultipartUpload(completeMultipartUploadRequest);
        logger.info(completeMultipartUploadResult);

        // The rows are deleted only after the join returns; if the join throws, they stay marked
        // Y, so the next call retries only the join.
        logger.info("连接文件结束 删除所有FILE_UPLOAD_PROCESS记录");

        // 删除该文件对应的所有上传块的记录
        OnestUtils.deleteFupByFileId(fileId);
    }

    /**
     * 将文件上传块的上传进度插入到FILE_UPLOAD_PROCESS表中
     *
     * @param fileId
     * @param uploadId
     * @param key
     * @param file
     * @param blockCount
     *            创建几个上传块
     * @return FileUploadProcess list
     * @throws Exception
     */
    private List<FileUploadProcess> saveUploadProcess(String fileId,
            String uploadId, String key, File file, int blockCount)
            throws Exception {
        // Splits the file into blockCount equal parts plus one remainder part. For example, 1000
        // bytes and 3 blocks give parts 1 to 3 of 333 bytes at offsets 0, 333 and 666, and part 4
        // of 1 byte at offset 999.
        long fileSize = file.length();
        long partSize = fileSize / blockCount;
        long lastPartSize = fileSize % blockCount;
        long mark = 0;
        int partNumber = 1;
        List<FileUploadProcess> list = new ArrayList<FileUploadProcess>();

        for (int i = 0; i < blockCount; i++) {
            FileUploadProcess fileUploadProcess = new FileUploadProcess();
            fileUploadProcess.setPkid(Commons.getPkid());
            fileUploadProcess.setFileId(fileId);
            fileUploadProcess.setUploadId(uploadId);
            fileUploadProcess.setKey(key);
            fileUploadProcess.setFilePath(file.getAbsolutePath());
            fileUploadProcess.setPartSize(partSize);
            fileUploadProcess.setPartNumber(partNumber++);
            fileUploadProcess.setOffSet(mark);
            fileUploadProcess.setIsFinish("N");

            list.add(fileUploadProcess);
            mark += partSize;
        }

        // The remainder part is added only when the size does not divide evenly, so the list has
        // either blockCount or blockCount+1 rows.
        if (lastPartSize > 0) {
            FileUploadProcess fileUploadProcess = new FileUploadProcess();
            fileUploadProcess.setPkid(Commons.getPkid());
            fileUploadProcess.setFileId(fileId);
            fileUploadProcess.setUploadId(uploadId);
            fileUploadProcess.setKey(key);
            fileUploadProcess.setFilePath(file.getAbsolutePath());
            fileUploadProcess.setPartSize(lastPartSize);
            fileUploadProcess.setPartNumber(partNumber);
            fileUploadProcess.setOffSet(mark);
            fileUploadProcess.setIsFinish("N");

            list.add(fileUploadProcess);
        }

        // 将文件各个上传块信息批量插入到FILE_UPLOAD_PROCESS表中
        OnestUtils.insertFup(list);

        return list;
    }

    /**
     * 初始化，查看指定的bucket在onest中存不存在，不存在则创建一个
     *
     * @throws Exception
     */
    private void init() throws Exception {
        try {
            Onest onest = getOnest();
            List<Bucket> list = onest.listBuckets();
            boolean bucketMissing = true;

            // Looks for an exact name match in the account's bucket list and creates the bucket
            // only when there is none.
            for (Bucket b : list) {
                if (bucketName.equals(b.getName())) {
                    bucketMissing = false;
                    break;
                }
            }

            if (bucketMissing) {
                logger.info("尝试创建bucket：" + bucketName);
                onest.createBucket(bucketName);
            }
        } catch (RuntimeException ex) {
            // Every failure surfaces as a checked Exception, which the constructor turns into an
            // IllegalStateException.
            throw new Exception("创建bucket出错", ex);
        } catch (Throwable t) {
            throw new Exception("底层未知异常", t);
        }

        logger.info("初始化OnestClient完毕！");
    }

    /**
     * 获得Onest对象
     *
     * @return Onest object
     * @throws Exception
     */
    private Onest getOnest() throws Exception {
        Onest onest = null;
        OnestClientFactory factory = null;
        PropertiesCredentials props = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The settings are written to bytes and read back in because PropertiesCredentials is
        // built from an InputStream here.
        properties.store(out, "");
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        try {
            factory = OnestClientFactory.getInstance();
            props = new PropertiesCredentials(in);
            // Sets up the shared factory instance again on every call, using the host address
            // taken from the credentials.
            factory.setFactoryInfo(props, props.getOnestHostAddr());

            // "true" selects getLocation(false, false); any other value selects getLocation(true,
            // true).
            if (isIntraAddr.equals("true")) {
                onest = factory.getLocation(false, false);
            } else {
                onest = factory.getLocation(true, true);
            }

            return onest;
        } catch (IOException ex) {
            throw new Exception("读取数据库配置出错=>" + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            throw new Exception("创建Onest对象出错=>" + ex.getMessage(), ex);
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Downloads one fixed object into a local file, using the default area.
     */
    public static void main(String[] args) throws Exception {
        BufferedOutputStream outStream = new BufferedOutputStream(
                new FileOutputStream("C:/hehe.zip"));

        new OnestClient().getObject("9017a39354fa65375c6ee748963cf2ff",
                outStream);
    }
}
