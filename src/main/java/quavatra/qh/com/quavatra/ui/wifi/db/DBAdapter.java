/*
 * Keeps one process-wide handle to the SQLite file BD001.db holding the bulb table. init must run
 * first to store a context, then open must run before any insert, query, delete or update, because
 * db stays null until open assigns it. close only clears the open flag, so the handle stays usable
 * and the next open builds a new helper. The nested helper creates the table on first use and
 * drops and rebuilds it when the version rises.
 */
package quavatra.qh.com.quavatra.ui.wifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 类描述：灯泡数据库操作
 */
public class DBAdapter {
    private static Context xContext;
    private static Resources mResources;
    public static final String DB_ACTION = "db_action";
    private DBOpenHelper dbOpenHelper;
    private static DBAdapter mDBAdapter;

    private boolean isOpen = false;
    private SQLiteDatabase db;
    private static final String DB_NAME = "BD001.db";//数据库名
    private static final int DB_VERSION = 1;//数据库版本

    private DBAdapter() {
    }

    public static DBAdapter init(Context context) {
        // A later init returns the existing instance and keeps the first context, ignoring the one
        // passed.
        if (mDBAdapter != null) return mDBAdapter;
        xContext = context;
        mResources = xContext.getResources();
        mDBAdapter = new DBAdapter(); //保证只有一个数据库打开实例
        return mDBAdapter;
    }

    public void open() throws SQLiteException { //打开数据库
        if (isOpen) return;
        dbOpenHelper = new DBOpenHelper(xContext, DB_NAME, null, DB_VERSION);
        try {
            db = dbOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            // If this also throws, the exception leaves open with isOpen still false.
            db = dbOpenHelper.getReadableDatabase(); //可读
        }
        isOpen = true;
    }

    public void close() { //数据库连接保持打开，不在此关闭
        if (db != null) {
            isOpen = false;
        }
    }

    /*
     * 插入数据
     */
    public long insert(ContentValues values) { //添加数据
        // A null values map returns -1, the same value SQLite's insert gives on failure, so
        // callers see both as failure.
        if (values == null) return -1;
        return db.insert(LightTable.DB_TABLE, null, values);//往表中插入一行数据，插入成功时会返回该行的ID，反之返回-1
    }

    public long insert(String tableName, ContentValues values) {
        if (values == null) return -1;
        return db.insert(tableName, null, values);
    }

    /**
     * Inserts first and falls back to an update when the insert gives 0 or -1. For example,
     * inserting a mac already in lighttable hits the primary key, insert returns -1, and the
     * update with the given where clause and args then decides: true if it changed at least one
     * row, false if none.
     */
    public boolean insertOrUpdata(String tableName, ContentValues values, String sql, String[] field) {
        long k = insert(tableName, values);
        Log.e("k", "k=" + k);
        if (k == 0 || k == -1) {
            int u = upDataforTable(tableName, values, sql, field);
            Log.e("u", "u=" + u);
            return u >= 1;
        }
        return true;
    }

    public int Updata(String tableName, ContentValues values, String sql, String[] field) {
        return upDataforTable(tableName, values, sql, field);
    }

    /*
     * 删除数据
     */
    public long deleteOneData(String tableName, String where, String[] parms) {
        return db.delete(tableName, where, parms);//删除一行数据
    }

    public long deleteAllData(String tableName) {
        // A null where clause makes SQLite delete every row; the return is the count removed.
        return db.delete(tableName, null, null);//删除某表全部数据
    }


    /*
     * 查询数据
     */
    public Cursor queryAllData() { //查询所有数据
        // Returns a cursor over every column of lighttable; the caller owns it and must close it.
        return db.query(LightTable.DB_TABLE, null, null, null, null, null, null);//back Cursor
    }

    public Cursor queryAllData(String tableName, String where, String[] field) { //查询所有数据
        return db.query(tableName, null, where, field, null, null, null);//back Cursor
    }

    public Cursor queryAllData(String tableName) { //查询所有数据
        return db.query(tableName, null, null, null, null, null, null);//back Cursor
    }


    public Cursor queryAllData(String[] columns) {
        return db.query(LightTable.DB_TABLE, columns, null, null, null, null, null);//back Cursor
    }

    /*
     *升级数据
     */
    public int upDataforTable(String tableName, ContentValues values, String where, String[] field) {
        return db.update(tableName, values, where, field);
    }

    private static class DBOpenHelper extends SQLiteOpenHelper {
        public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // mac is the primary key, so a second insert of the same MAC fails instead of adding a
            // row.
            db.execSQL(LIGHT_DB_CREATE);//SQL语句执行建表语句
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 更新数据库
            db.execSQL("DROP TABLE IF EXISTS " + LightTable.DB_TABLE);
            // Rebuilding after the drop means stored bulbs are lost whenever DB_VERSION rises.
            onCreate(db);
            Log.e(DB_ACTION, "Upgrade");
        }

        private static final String LIGHT_DB_CREATE =
                "CREATE TABLE " + LightTable.DB_TABLE + " (" +
                        LightTable.ID + " varchar primary key, " +
                        LightTable.LIGHT_NAME + " varchar , " +
                        LightTable.LIGHT_BIND_USER + " varchar , " +
                        LightTable.LIGHT_FAMILY + " integer" +
                        ");";
    }
}
