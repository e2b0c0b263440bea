/*
 * Holds fixed string constants: two area codes and the setting names for the secret key, access
 * key, bucket name, host address and intranet-access flag.
 */
package com.cylalix.onest.util;

public final class Constants {

    /** NCET区域编码*/
    public static final String NCET_AREA_CODE = "NCET";

    /** 默认区域编码*/
    public static final String DEFAULT_AREA_CODE = "DEFAULT";

    /** secretkey*/
    public static final String SECRET_KEY = "secretKey";

    /** accessKey*/
    public static final String ACCESS_KEY = "accessKey";

    /** bucket名字*/
    public static final String BUCKET_NAME = "bucketName";

    /** 服务器地址*/
    public static final String HOST_ADDR = "hostAddr";

    /** 客户端是否内网访问*/
    public static final String IS_INTRA_ADDR = "isIntraAddr";
}
