/*
 * Helpers that hash a file's whole content to a 32-digit lowercase MD5 hex string and make random
 * 32-character ids from UUIDs.
 */
package com.cylalix.onest.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Commons
 */
public final class Commons {

    /**
     * 文件的MD5，32位小写十六进制，用作fileId和对象的key
     *
     * @param file
     * @return MD5 hex
     * @throws Exception
     */
    public static String getFileMD5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");

        try (InputStream in = new FileInputStream(file)) {
            byte[] buff = new byte[8192];

            for (int len; (len = in.read(buff)) > 0;) {
                md.update(buff, 0, len);
            }
        }

        // %032x restores leading zeros that BigInteger drops: a digest starting with byte 0x05
        // still yields 32 digits, beginning "05".
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    /**
     * 新的主键：去掉连字符的随机UUID，32位
     *
     * @return pkid
     */
    public static String getPkid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
