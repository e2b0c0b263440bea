-- Tables of OnestClient and OnestUtils (Oracle DDL; H2 runs it in Oracle mode).

-- One row per connection setting of an area: bucketName, isIntraAddr, hostAddr, accessKey, secretKey
CREATE TABLE A_AREA_PLANTFORM_INFO (
    AREA_CODE VARCHAR2(32),
    PROP_CODE VARCHAR2(64),
    PROP_VALUE VARCHAR2(512)
);

-- One row per part of a multipart upload, kept until the parts are joined
CREATE TABLE FILE_UPLOAD_PROCESS (
    PKID VARCHAR2(32) PRIMARY KEY,
    FILE_ID VARCHAR2(32),
    UPLOAD_ID VARCHAR2(128),
    KEY VARCHAR2(128),
    FILE_PATH VARCHAR2(1024),
    PART_NUMBER NUMBER(10),
    PART_SIZE NUMBER(19),
    OFFSET NUMBER(19),
    ETAG VARCHAR2(64),
    IS_FINISH VARCHAR2(1),
    CREATE_DATE DATE DEFAULT SYSDATE
);
