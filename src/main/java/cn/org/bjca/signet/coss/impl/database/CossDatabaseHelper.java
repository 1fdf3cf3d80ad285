/*
 * Opens the signet_coss.db SQLite file through one shared helper instance and defines the
 * coss_userinfos table that the DAO uses. A fresh install creates the table directly. Upgrading
 * from a schema version below 4 rebuilds the table and keeps existing rows, marking them with
 * _ALGO_VERSION '1' while new rows default to '2'.
 */
package cn.org.bjca.signet.coss.impl.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CossDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade for databases created with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "signet_coss.db";

    private static CossDatabaseHelper instance;


    private CossDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 保证原有数据不被替换
     *
     * @param db
     */
    private void migrateTable(SQLiteDatabase db) {
        String temptable = "temp_coss_userinfos";
        // 检查旧表是否有数据
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM coss_userinfos", null);
        int rowCount = 0;
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        String createData = "CREATE TABLE  IF NOT EXISTS coss_userinfos(" +
                "_MSSP_ID TEXT PRIMARY KEY," +
                "_KEY_ID TEXT," +
                "_TOKEN TEXT," +
                "_SM2_SIGN_RANDOM TEXT," +
                "_SM2_SIGN_CERT TEXT," +
                "_USER_NAME TEXT," +
                "_USER_PHONE TEXT," +
                "_FINGER_IV TEXT," +
                "_FINGER_ENC_RESULT TEXT," +
                "_ALGO_VERSION TEXT DEFAULT '2')";


        // Old rows are kept by renaming the table, creating the new schema, copying the listed
        // columns with _ALGO_VERSION set to the literal '1', and dropping the temporary copy. Each
        // listed column must exist in the old table for the INSERT ... SELECT to succeed.
        if (rowCount > 0) {
            //有数据，则先修改旧表名称
            db.execSQL("ALTER TABLE coss_userinfos RENAME TO " + temptable);
            //然后创建新的表
            db.execSQL(createData);
            String dsql = "INSERT INTO coss_userinfos" +
                    " (_MSSP_ID,_KEY_ID,_TOKEN," +
                    "_SM2_SIGN_RANDOM,_SM2_SIGN_CERT,_USER_NAME"
                    + ",_USER_PHONE,_FINGER_IV,_FINGER_ENC_RESULT,_ALGO_VERSION)" +
                    " SELECT _MSSP_ID,_KEY_ID,_TOKEN," +
                    "_SM2_SIGN_RANDOM,_SM2_SIGN_CERT,_USER_NAME"
                    + ",_USER_PHONE,_FINGER_IV,_FINGER_ENC_RESULT,'" + "1" + "' FROM " + temptable;
            //把旧表的数据插入到新表
            db.execSQL(dsql);

            db.execSQL("DROP TABLE " + temptable);
        } else {
            // With no rows there is nothing to keep, so the table is dropped and recreated with
            // the current schema.
            db.execSQL("DROP TABLE coss_userinfos");
            db.execSQL(createData);
        }
    }

    public static synchronized CossDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CossDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //app共享
        db.execSQL("CREATE TABLE  IF NOT EXISTS coss_userinfos(" +
                "_MSSP_ID TEXT PRIMARY KEY," +
                "_KEY_ID TEXT," +
                "_TOKEN TEXT," +
                "_SM2_SIGN_RANDOM TEXT," +
                "_SM2_SIGN_CERT TEXT," +
                "_USER_NAME TEXT," +
                "_USER_PHONE TEXT," +
                "_FINGER_IV TEXT," +
                "_FINGER_ENC_RESULT TEXT," +
                "_ALGO_VERSION TEXT DEFAULT '2')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every lower old version runs the same migration, whatever its number.
        if (oldVersion < DATABASE_VERSION) {
            migrateTable(db);
        }
    }
}
