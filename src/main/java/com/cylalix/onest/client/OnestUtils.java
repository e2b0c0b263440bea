/*
 * Runs the SQL behind upload progress tracking and area settings, each call going through
 * JdbcUtils with positional parameters. FILE_UPLOAD_PROCESS holds one row per file part: insertFup
 * writes a file's rows in one batch, updateFup records one part's result, queryFupForList reads a
 * file's rows by finish flag, and the delete methods remove rows by file or by key.
 * getCredentialsByArea turns an area's rows from A_AREA_PLANTFORM_INFO into Properties, using null
 * to mean no rows were found.
 */
package com.cylalix.onest.client;

import com.cylalix.onest.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * OnestUtils
 */
public final class OnestUtils {
    /**
     * logger日志
     */
    private static Logger logger = Logger.getLogger(OnestUtils.class);

    /**
     * 根据文件ID删除上传控制表中的记录
     *
     * @param fileId
     *            文件ID
     * @throws Exception
     */
    public static void deleteFupByFileId(String fileId) throws Exception {
        // Removes every part row of the file in one statement, whatever each row's IS_FINISH value
        // is.
        String sql = "delete from FILE_UPLOAD_PROCESS where FILE_ID=?";
        Object[] params = { fileId };
        JdbcUtils.executeUpdate(sql, params);

        logger.info("根据FILE_ID删除FILE_UPLOAD_PROCESS记录=>FILE_ID=" + fileId);
    }

    /**
     * 根据上传控制表主键删除记录
     *
     * @param pkid
     *            上传控制表主键
     * @throws Exception
     */
    public static void deleteFup(String pkid) throws Exception {
        // Removes a single part row by its primary key.
        String sql = "delete from FILE_UPLOAD_PROCESS where PKID=?";
        Object[] params = { pkid };
        JdbcUtils.executeUpdate(sql, params);

        logger.info("根据PKID删除FILE_UPLOAD_PROCESS记录=>PKID=" + pkid);
    }

    /**
     * 更新文件上传信息
     *
     * @param fileUploadProcess
     *            fileUploadProcess
     * @throws Exception
     */
    public static void updateFup(FileUploadProcess fileUploadProcess)
            throws Exception {
        // Changes only ETAG and IS_FINISH; the part layout written at insert time stays as it was.
        String sql = "update FILE_UPLOAD_PROCESS set ETAG=?, IS_FINISH=? where PKID=?";
        Object[] params = { fileUploadProcess.getEtag(),
                fileUploadProcess.getIsFinish(), fileUploadProcess.getPkid() };
        JdbcUtils.executeUpdate(sql, params);

        logger.info("更新FILE_UPLOAD_PROCESS记录=>[PKID="
                + fileUploadProcess.getPkid() + ", " + "ETAG="
                + fileUploadProcess.getEtag() + ", " + "IS_FINISH="
                + fileUploadProcess.getIsFinish() + "]");
    }

    /**
     * 批量插入文件上传信息
     *
     * @param list
     *            FileUploadProcess列表
     * @throws Exception
     */
    public static void insertFup(List<FileUploadProcess> list) throws Exception {
        // ETAG and CREATE_DATE are not in this insert, so a new row has no etag until updateFup
        // sets one.
        String sql = "insert into FILE_UPLOAD_PROCESS (PKID, FILE_ID, UPLOAD_ID, KEY, FILE_PATH, PART_NUMBER, PART_SIZE, OFFSET, IS_FINISH) values (?,?,?,?,?,?,?,?,?)";
        List<Object[]> params = new ArrayList<Object[]>();
        Object[] param = null;

        if (list != null && list.size() > 0) {
            for (FileUploadProcess fileUploadProcess : list) {
                // The nine values follow the column order of the insert statement; changing one
                // order without the other would put values in the wrong columns.
                param = new Object[9];
                param[0] = fileUploadProcess.getPkid();
                param[1] = fileUploadProcess.getFileId();
                param[2] = fileUploadProcess.getUploadId();
                param[3] = fileUploadProcess.getKey();
                param[4] = fileUploadProcess.getFilePath();
                param[5] = fileUploadProcess.getPartNumber();
                param[6] = fileUploadProcess.getPartSize();
                param[7] = fileUploadProcess.getOffSet();
                param[8] = fileUploadProcess.getIsFinish();

                params.add(param);
            }
        }

        // All rows go to the database in a single batch call.
        JdbcUtils.executeBatch(sql, params);
        logger.info("批量插入FILE_UPLOAD_PROCESS表，共插入" + list.size() + "条记录");
    }

    /**
     * 根据文件ID查询上传控制表
     *
     * @param fileId
     *            文件ID
     * @param isFinish
     *            是否上传完毕
     * @return results
     * @throws Exception
     */
    public static List<FileUploadProcess> queryFupForList(String fileId,
            String isFinish) throws Exception {
        // Both conditions must match, so the same fileId gives separate lists for finished ("Y")
        // and unfinished ("N") parts.
        String sql = "select PKID, FILE_ID, UPLOAD_ID, KEY, FILE_PATH, PART_NUMBER, PART_SIZE, OFFSET, ETAG, IS_FINISH, CREATE_DATE from FILE_UPLOAD_PROCESS where FILE_ID=? and IS_FINISH=?";
        Object[] params = { fileId, isFinish };
        List<Map<String, Object>> list = JdbcUtils.queryForList(sql, params);

        // A query with no matching rows gives an empty list, which callers test with size or
        // isEmpty.
        return assemble(list);
    }

    /**
     * 组装为List[FileUploadProcess]
     *
     * @param list
     * @return List[FileUploadProcess]
     * @throws SQLException
     */
    private static List<FileUploadProcess> assemble(
            List<Map<String, Object>> list) throws SQLException {
        List<FileUploadProcess> results = new ArrayList<FileUploadProcess>();
        FileUploadProcess fileUploadProcess = null;

        Map<String, Object> item = null;

        // Builds one FileUploadProcess for each row map, in the order the query returned the rows.
        for (Iterator<Map<String, Object>> iter = list.iterator(); iter
                .hasNext();) {
            item = iter.next();

            fileUploadProcess = new FileUploadProcess();

            fileUploadProcess.setPkid((String) item.get("PKID"));
            fileUploadProcess.setFileId((String) item.get("FILE_ID"));
            fileUploadProcess.setUploadId((String) item.get("UPLOAD_ID"));
            fileUploadProcess.setKey((String) item.get("KEY"));
            fileUploadProcess.setFilePath((String) item.get("FILE_PATH"));
            // Numeric columns are read as BigDecimal and narrowed: PART_NUMBER to int, PART_SIZE
            // and OFFSET to long.
            fileUploadProcess.setPartNumber(((BigDecimal) item
                    .get("PART_NUMBER")).intValue());
            fileUploadProcess.setPartSize(((BigDecimal) item.get("PART_SIZE"))
                    .longValue());
            fileUploadProcess.setOffSet(((BigDecimal) item.get("OFFSET"))
                    .longValue());
            fileUploadProcess.setEtag((String) item.get("ETAG"));
            fileUploadProcess.setIsFinish((String) item.get("IS_FINISH"));
            // CREATE_DATE is read as a java.util.Date; a null column gives a null date, which
            // toString prints as "null".
            fileUploadProcess.setCreateDate((Date) item.get("CREATE_DATE"));

            results.add(fileUploadProcess);
        }

        return results;
    }

    /**
     * 根据区域编码获取其在ONEST上所对应认证信息
     *
     * @param areaCode
     * @return Properties credentials
     * @throws Exception
     */
    public static Properties getCredentialsByArea(String areaCode)
            throws Exception {
        // Each area has one row per setting, holding the name in PROP_CODE and the value in
        // PROP_VALUE.
        String sql = "select PROP_CODE, PROP_VALUE from A_AREA_PLANTFORM_INFO where AREA_CODE=?";
        Object[] params = { areaCode };
        List<Map<String, Object>> list = JdbcUtils.queryForList(sql, params);
        Properties props = null;

        // No rows returns null rather than an empty Properties, which the OnestClient constructor
        // uses as the signal to fall back to another area.
        if (list != null && list.size() > 0) {
            props = new Properties();
            for (Map<String, Object> map : list) {
                // If a PROP_CODE appears twice for an area, setProperty keeps the value from the
                // later row.
                props.setProperty((String) map.get("PROP_CODE"),
                        (String) map.get("PROP_VALUE"));
            }
        }

        return props;
    }
}
