/*
 * Stand-in for the ONEST SDK's Onest: an object store in a folder of this machine. Each bucket is a
 * folder under the root and each object a file in it named by its key; the parts of a multipart
 * upload wait in root/.uploads/uploadId, one file a part number, until they are joined.
 */
package com.onest.client;

import com.onest.metainfo.Bucket;
import com.onest.metainfo.CompleteMultipartUploadResult;
import com.onest.metainfo.InitiateMultipartUploadResult;
import com.onest.metainfo.OnestObject;
import com.onest.metainfo.PartETag;
import com.onest.metainfo.UploadPartResult;
import com.onest.request.CompleteMultipartUploadRequest;
import com.onest.request.GetObjectRequest;
import com.onest.request.InitiateMultipartUploadRequest;
import com.onest.request.PutObjectRequest;
import com.onest.request.UploadPartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class Onest {
    private final File root;

    Onest(File root) {
        this.root = root;
    }

    public List<Bucket> listBuckets() {
        List<Bucket> list = new ArrayList<Bucket>();
        File[] files = root.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    list.add(new Bucket(f.getName()));
                }
            }
        }

        return list;
    }

    public void createBucket(String bucketName) {
        File dir = new File(root, bucketName);

        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("cannot create bucket " + bucketName);
        }
    }

    public void putObject(PutObjectRequest request) {
        try {
            Files.copy(request.getInputStream(), object(request.getBucketName(), request.getKey()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public OnestObject getObject(GetObjectRequest request) {
        File file = existing(object(request.getBucketName(), request.getKey()));

        try {
            return new OnestObject(new FileInputStream(file));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void deleteObject(String bucketName, String key) {
        existing(object(bucketName, key)).delete();
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        object(request.getBucketName(), request.getKey());
        String uploadId = UUID.randomUUID().toString().replace("-", "");

        if (!upload(uploadId).mkdirs()) {
            throw new RuntimeException("cannot start upload " + uploadId);
        }

        return new InitiateMultipartUploadResult(uploadId);
    }

    /**
     * Copies partSize bytes of the file from its offset into the part's file.
     */
    public UploadPartResult uploadPart(UploadPartRequest request) {
        File part = new File(existing(upload(request.getUploadId())), String.valueOf(request.getPartNumber()));

        try (FileChannel in = new FileInputStream(request.getFile()).getChannel();
                FileChannel out = new FileOutputStream(part).getChannel()) {
            long done = 0;

            while (done < request.getPartSize()) {
                long n = in.transferTo(request.getFileOffset() + done, request.getPartSize() - done, out);

                if (n <= 0) {
                    throw new RuntimeException("file ends before part " + request.getPartNumber());
                }

                done += n;
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        return new UploadPartResult(md5(part));
    }

    /**
     * Checks every listed part against its ETag, then joins them in part-number order into the
     * object and drops the upload.
     */
    public CompleteMultipartUploadResult completeMultipartUpload(CompleteMultipartUploadRequest request) {
        File dir = existing(upload(request.getUploadId()));
        List<PartETag> parts = new ArrayList<PartETag>(request.getPartETags());
        Collections.sort(parts, new Comparator<PartETag>() {
            public int compare(PartETag a, PartETag b) {
                return Integer.compare(a.getPartNumber(), b.getPartNumber());
            }
        });

        for (PartETag p : parts) {
            File part = existing(new File(dir, String.valueOf(p.getPartNumber())));

            if (!md5(part).equals(p.getETag())) {
                throw new RuntimeException("ETag of part " + p.getPartNumber() + " does not match");
            }
        }

        try (OutputStream out = new FileOutputStream(object(request.getBucketName(), request.getKey()))) {
            for (PartETag p : parts) {
                Files.copy(new File(dir, String.valueOf(p.getPartNumber())).toPath(), out);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        for (File f : dir.listFiles()) {
            f.delete();
        }

        dir.delete();
        return new CompleteMultipartUploadResult(request.getBucketName(), request.getKey());
    }

    private File object(String bucketName, String key) {
        return new File(existing(new File(root, bucketName)), key);
    }

    private File upload(String uploadId) {
        return new File(new File(root, ".uploads"), uploadId);
    }

    private static File existing(File file) {
        if (!file.exists()) {
            throw new RuntimeException("no such bucket, object or upload: " + file.getName());
        }

        return file;
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[8192];

            for (int len; (len = in.read(buff)) > 0;) {
                md.update(buff, 0, len);
            }

            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
