/*
 * Runs SQL through JDBC with positional parameters, opening a new connection for each call from
 * settings loaded once when the class is loaded, and closing it with its statement and result set
 * before returning. Updates return a row count, batches one count per parameter set, and queries a
 * list of maps, one per row. No connection is shared between calls.
 */
package com.cylalix.onest.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * JdbcUtils<br>
 * 每次调用打开一个连接，用完即关闭。连接配置读自类路径上的jdbc.properties（jdbc.url, jdbc.username, jdbc.password）
 */
public final class JdbcUtils {
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = JdbcUtils.class.getResourceAsStream("/jdbc.properties")) {
            SETTINGS.load(in);
        } catch (IOException ex) {
            // A failed load fails class initialization, so every later use of JdbcUtils throws
            // NoClassDefFoundError instead of a SQL error.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * 执行insert、update、delete
     *
     * @return 影响的行数
     */
    public static int executeUpdate(String sql, Object[] params) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /**
     * 批量执行，每个Object[]为一组参数
     */
    public static int[] executeBatch(String sql, List<Object[]> params) throws SQLException {
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // Each parameter set is bound on the same statement and added as one batch entry, so
            // the returned array has one count per list element, in list order.
            for (Object[] param : params) {
                bind(ps, param);
                ps.addBatch();
            }

            return ps.executeBatch();
        }
    }

    /**
     * 查询，每行一个Map，key为大写的列名
     */
    public static List<Map<String, Object>> queryForList(String sql, Object[] params) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);

            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();

                while (rs.next()) {
                    Map<String, Object> row = new HashMap<String, Object>();

                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Keys are column labels, so an alias is used where the SQL gives one,
                        // upper-cased: "select pkid as p" is read as key "P" whatever case the
                        // database reports. Two labels differing only in case collide, and the
                        // later column wins.
                        row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }

                    list.add(row);
                }
            }
        }

        return list;
    }

    private static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(SETTINGS.getProperty("jdbc.url"),
                SETTINGS.getProperty("jdbc.username"), SETTINGS.getProperty("jdbc.password"));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // JDBC parameters are 1-based, so params[0] fills the first "?". params must not be null,
        // and an empty array binds nothing.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
