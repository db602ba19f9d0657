/*
 * Names the bulb table and its columns, shared by DBAdapter's create statement and its callers;
 * mac is the key column.
 */
package quavatra.qh.com.quavatra.ui.wifi.db;

/**
 * 类描述：数据库表设计规范
 */

public class LightTable {
    public static final String DB_TABLE = "lighttable";// 表名
    public static final String ID = "mac";
    public static final String LIGHT_NAME = "light_name";
    public static final String LIGHT_BIND_USER = "light_bind_user";
    public static final String LIGHT_FAMILY = "light_family";

}
