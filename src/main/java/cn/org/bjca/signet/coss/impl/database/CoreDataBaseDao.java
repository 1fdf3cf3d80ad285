/*
 * Stores and reads per-user signing data in a local SQLite table through one process-wide DAO
 * instance. Rows are looked up first in the shared coss_userinfos table by the composite key
 * mssp_id + "||" + appId, then by the bare mssp_id, and last in a per-app table named
 * coss_userinfos followed by the app id. Selected key and random columns are encrypted with
 * CryptoUtil on write and decrypted on read. Each public method pairs getWritableDatabase with
 * closeDatabase. The shared open counter keeps the connection open across nested calls, such as
 * getInfo running inside localHasRecord.
 */
package cn.org.bjca.signet.coss.impl.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.org.bjca.signet.coss.impl.bean.protocol.CertPolicy;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossAppPolicy;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.JsonUtil2;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreDataBaseDao {


    private CossDatabaseHelper databaseHelper;

    /**
     * Counts outstanding getWritableDatabase calls. The connection is opened when the count goes
     * from 0 to 1 and closed when closeDatabase brings it back to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    private Context context;

    private SQLiteDatabase database;

    //需要加密存储字段
    private List encKeyList = Arrays.asList("_KEY_ID",
            "_RSA_SIGN_RANDOM", "_RSA_AUTH_RANDOM",
            "_SM2_SIGN_RANDOM", "_SM2_AUTH_RANDOM");

    /**
     * An update to any of these certificate columns also clears _FINGER_ENC_RESULT and _FINGER_IV
     * in updateInfo.
     */
    private List allCertKeyList = Arrays.asList("_RSA_SIGN_CERT","_RSA_AUTH_CERT","_SM2_SIGN_CERT",
            "_SM2_AUTH_CERT");

    /**
     * Lazily created singleton. The Context passed to the first getDaoInstance call is the one
     * kept.
     */
    private static CoreDataBaseDao dataBaseDao;

    private CoreDataBaseDao(Context context) {
        databaseHelper = CossDatabaseHelper.getInstance(context);
        this.context = context;
    }


    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public synchronized static CoreDataBaseDao getDaoInstance(Context context) {
        if (dataBaseDao == null) {
            dataBaseDao = new CoreDataBaseDao(context);
        }
        return dataBaseDao;
    }


    /**
     * Only the first of a run of nested calls asks the helper for the database. Later calls return
     * the same handle until the counter drops back to 0.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {

            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    //判断是否有数据存在
    public static boolean HaveData(SQLiteDatabase db, String tableName) {
        //记录数据表是否存在
        boolean haveTable = false;
        //记录数据表内是否有数据
        boolean haveData = false;
        //判断数据表是否存在
        Cursor cursor = db.rawQuery(
                "select name from sqlite_master where type='table' ", null);
        // Walks every table name in sqlite_master and sets haveTable on an exact, case-sensitive
        // match, so a missing per-app table yields false without being queried.
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            if (name.equals(tableName)) {
                haveTable = true;
            }
        }
        cursor.close();
        if (haveTable) {
            Cursor cur = db.query(tableName, null, null, null, null, null, null);
            //若果数据表存在，查看是否有数据，如果有则直接跳出循环，数据表存在且有数据
            while (cur.getCount() > 0) {
                haveData = true;
                break;
            }
            cur.close();
        }
        return haveData;
    }


    /**
     * 查询是否有跟用户相关的数据
     *
     * @param mssd_id
     * @return false 代表 需要重新申请密钥以及证书  true 代表有密钥/证书 可直接使用密码保护签名能力
     */
    public boolean localHasRecord(String mssd_id,String mAppId) {
        // Missing ids or a missing APP_POLICY preference return false before the database is
        // opened, so no closeDatabase call is owed.
        if (TextUtils.isEmpty(mssd_id) || TextUtils.isEmpty(mAppId)) {
            return false;
        }
        boolean hasRecord = false;
        String app_policy = PreferenceUtil.getString(context, "APP_POLICY", "");
        if(TextUtils.isEmpty(app_policy)){
            return  false;
        }
        // Each CertPolicy selects one required certificate column. An algo policy containing SM2
        // picks an SM2 column, otherwise RSA; a sign type equal to AUTH (ignoring case) picks the
        // AUTH column, otherwise SIGN.
        CossAppPolicy cossAppPolicy = JsonUtil2.fromJson(app_policy, CossAppPolicy.class);
        List<CertPolicy> certPolicys = cossAppPolicy.getCertPolicys();
        SQLiteDatabase db = getWritableDatabase();
        //先查询共享表
        if(HaveData(db,"coss_userinfos")){
            Cursor c = db.query("coss_userinfos", new String[]{"_MSSP_ID"}, null, null,
                    null, null, null);
            // The row's own _MSSP_ID is not read; each pass repeats the same check for mssd_id, so
            // hasRecord ends true only when every required certificate column is non-empty. An
            // empty table leaves hasRecord false.
            while (c.moveToNext()){
                hasRecord = false;
                Set<String> certArrays = new LinkedHashSet<>();
                for (CertPolicy certPolicy : certPolicys) {
                    boolean isSm2 = certPolicy.getAlgoPolicy().contains("SM2");
                    boolean isAuth = certPolicy.getSignType().equalsIgnoreCase("AUTH");
                    String certToCheck = "_RSA_SIGN_CERT";
                    if (isSm2) {
                        if (isAuth) {
                            certToCheck = "_SM2_AUTH_CERT";
                        } else {
                            certToCheck = "_SM2_SIGN_CERT";
                        }
                    } else {
                        if (isAuth) {
                            certToCheck = "_RSA_AUTH_CERT";
                        } else {
                            certToCheck = "_RSA_SIGN_CERT";
                        }
                    }
                    // The LinkedHashSet drops duplicates, so two RSA SIGN policies require
                    // _RSA_SIGN_CERT only once. For example, policies (SM2, auth) and (RSA, SIGN)
                    // give the set {_SM2_AUTH_CERT, _RSA_SIGN_CERT}.
                    certArrays.add(certToCheck);
                }

                // With an empty policy list the set is empty, so any row makes hasRecord true.
                // getInfo runs while this method holds the database, so its closeDatabase only
                // drops the counter back to 1 and the handle stays open.
                hasRecord = true;
                for (String certToCheck : certArrays) {
                    if(TextUtils.isEmpty(getInfo(mssd_id, mAppId, certToCheck))){
                        hasRecord = false;
                        break;
                    }
                }
            }
            c.close();
        }

        if(!hasRecord){
            // The per-app table is consulted only when the shared table gave no complete record.
            // For app id A1 its name is coss_userinfosA1.
            if(HaveData(db,"coss_userinfos" + mAppId)){


                Cursor c = db.query("coss_userinfos" + mAppId, new String[]{"_MSSP_ID"}, null, null,
                        null, null, null);
                while (c.moveToNext()){
                    hasRecord = false;
                    Set<String> certArrays = new LinkedHashSet<>();
                    for (CertPolicy certPolicy : certPolicys) {
                        boolean isSm2 = certPolicy.getAlgoPolicy().contains("SM2");
                        boolean isAuth = certPolicy.getSignType().equalsIgnoreCase("AUTH");
                        String certToCheck = "_RSA_SIGN_CERT";
                        if (isSm2) {
                            if (isAuth) {
                                certToCheck = "_SM2_AUTH_CERT";
                            } else {
                                certToCheck = "_SM2_SIGN_CERT";
                            }
                        } else {
                            if (isAuth) {
                                certToCheck = "_RSA_AUTH_CERT";
                            } else {
                                certToCheck = "_RSA_SIGN_CERT";
                            }
                        }
                        certArrays.add(certToCheck);
                    }

                    hasRecord = true;
                    for (String certToCheck : certArrays) {
                        if(TextUtils.isEmpty(getInfo(mssd_id, mAppId, certToCheck))){
                            hasRecord = false;
                            break;
                        }
                    }
                }
                c.close();
            }
        }

        // Balances the getWritableDatabase call made above.
        closeDatabase();
        return hasRecord;
    }


    /**
     * 获取本地用户列表，key 为 MSSP_ID，value 为用户名
     *
     * @param context
     * @param mAppId
     * @return
     */
    public HashMap<String,String> getUserList(Context context,String mAppId) {
         // Maps each _MSSP_ID to its _USER_NAME. Because this is a HashMap, an id found in both
         // tables keeps the per-app entry, which is written last.
         HashMap<String,String> userList = new HashMap<>();

        SQLiteDatabase db = getWritableDatabase();
        // Every shared-table row is listed whether or not its certificates are present. The stored
        // _MSSP_ID value is passed to getInfo unchanged.
        Cursor c = db.query("coss_userinfos", new String[]{"_MSSP_ID"}, null, null,
                null, null, null);
        while (c.moveToNext()){

            String dbMsspid = c.getString(c.getColumnIndex("_MSSP_ID"));
            userList.put(dbMsspid,getInfo(dbMsspid, mAppId, "_USER_NAME"));
        }
        c.close();
        if(HaveData(db,"coss_userinfos"+mAppId)){


                Cursor appCursor = db.query("coss_userinfos" + mAppId, new String[]{"_MSSP_ID"}, null, null,
                        null, null, null);
                while (appCursor.moveToNext()) {

                    String dbMsspid = appCursor.getString(appCursor.getColumnIndex("_MSSP_ID"));
                    // APP_POLICY is read and parsed again for each per-app row. Per-app users are
                    // listed only when every certificate column their policies require is
                    // non-empty, using the same mapping as localHasRecord.
                    String app_policy = PreferenceUtil.getString(context, "APP_POLICY", "");
                    CossAppPolicy cossAppPolicy = JsonUtil2.fromJson(app_policy, CossAppPolicy.class);
                    List<CertPolicy> certPolicys = cossAppPolicy.getCertPolicys();
                    boolean hasCerts = false;
                    Set<String> certArrays = new LinkedHashSet<>();
                    for (CertPolicy certPolicy : certPolicys) {
                        boolean isSm2 = certPolicy.getAlgoPolicy().contains("SM2");
                        boolean isAuth = certPolicy.getSignType().equalsIgnoreCase("AUTH");
                        String certToCheck = "_RSA_SIGN_CERT";
                        if (isSm2) {
                            if (isAuth) {
                                certToCheck = "_SM2_AUTH_CERT";
                            } else {
                                certToCheck = "_SM2_SIGN_CERT";
                            }
                        } else {
                            if (isAuth) {
                                certToCheck = "_RSA_AUTH_CERT";
                            } else {
                                certToCheck = "_RSA_SIGN_CERT";
                            }
                        }
                        certArrays.add(certToCheck);
                    }

                    hasCerts = true;
                    for (String certToCheck : certArrays) {
                        if (TextUtils.isEmpty(getInfo(dbMsspid, mAppId, certToCheck))) {
                            hasCerts = false;
                            break;
                        }
                    }
                    if (hasCerts) {
                        userList.put(dbMsspid, getInfo(dbMsspid, mAppId, "_USER_NAME"));
                    }
                }
                appCursor.close();


        }

        closeDatabase();
        return userList;
    }


    /**
     * 根据需要获取的字段名称返回数据
     *
     * @param mssp_id
     * @param columnName 需要获取的字段
     * @return
     */
    public String getInfo(String mssp_id, String mAppId, String columnName) {

        // Any empty argument returns "" without touching the database or the open counter.
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mssp_id) || TextUtils.isEmpty(columnName)) {
            return "";
        }

        String info = "";
        boolean encrypted = false;
        SQLiteDatabase db = getWritableDatabase();
        // Both cursors are opened up front. For mssp_id u1 and app a, the first uses the key u1||a
        // and the second the bare key u1.
        Cursor cursor = db.query("coss_userinfos", new String[]{columnName}, "_MSSP_ID =?", new String[]
                {mssp_id + "||" + mAppId}, null, null, null);
        Cursor bareKeyCursor = db.query("coss_userinfos", new String[]{columnName}, "_MSSP_ID =?", new String[]
                {mssp_id}, null, null, null);
        // cursor is reassigned with a fresh bare-key query when only the bare key matches. When
        // nothing matches and the per-app table is empty, cursor stays the empty composite-key
        // cursor and "" is returned.
        if (cursor.getCount() == 0 && bareKeyCursor.getCount() != 0) {
            cursor.close();
            cursor = db.query("coss_userinfos", new String[]{columnName}, "_MSSP_ID =?", new String[]
                    {mssp_id}, null, null, null);
        } else if (cursor.getCount() == 0 && bareKeyCursor.getCount() == 0) {
            // The per-app table is queried only if HaveData finds it with rows, and there the key
            // is always the bare mssp_id.
            if (HaveData(db, "coss_userinfos" + mAppId)) {
                cursor.close();
                cursor = db.query(
                        "coss_userinfos" + mAppId,
                        new String[]{columnName},
                        "_MSSP_ID =?",
                        new String[]{mssp_id},
                        null, null, null);
            }
        }

        try {

            if (cursor.moveToFirst()) {
                info = cursor.getString(cursor.getColumnIndex(columnName));
                // Only columns listed in encKeyList are decrypted. An empty or null stored value
                // is returned without calling CryptoUtil.
                encrypted = encKeyList.contains(columnName);
                if (!TextUtils.isEmpty(info) && encrypted) {
                    info = CryptoUtil.decrypt(context, info);
                }
            }
        } catch (Exception e) {
            throw new CossException(e.getMessage());
        } finally {
            cursor.close();
            bareKeyCursor.close();
            closeDatabase();
            // 出错时不向外抛出，返回已读取的值
            return info;
        }
    }

    /**
     * 该方法只用于插入校验
     *
     * @param mssp_id
     * @param mAppId
     * @param columnName
     * @return
     */
    public String getInfoForInsert(String mssp_id, String mAppId, String columnName) {

        // Unlike getInfo, only the composite key in the shared table is checked, so bare-key and
        // per-app rows are never seen here.
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mssp_id) || TextUtils.isEmpty(columnName)) {
            return "";
        }

        String info = "";
        boolean encrypted = false;
        Cursor cursor = getWritableDatabase().query("coss_userinfos", new String[]{columnName}, "_MSSP_ID =?", new String[]
                {mssp_id + "||" + mAppId}, null, null, null);
        try {

            if (cursor.moveToFirst()) {
                info = cursor.getString(cursor.getColumnIndex(columnName));
                encrypted = encKeyList.contains(columnName);
                if (!TextUtils.isEmpty(info) && encrypted) {
                    info = CryptoUtil.decrypt(context, info);
                }
            }
        } catch (Exception e) {
            throw new CossException(e.getMessage());
        } finally {
            cursor.close();
            closeDatabase();
            // 出错时不向外抛出，返回已读取的值
            return info;
        }
    }

    /**
     * 删除用户记录
     *
     * @param mssp_id
     * @param mAppId
     */
    public synchronized void delete(String mssp_id, String mAppId) throws CossException {
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mssp_id)) {
            return;
        }
        String sql = null;
        String deleteId = null;
        Cursor cursor = null;
        Cursor bareKeyCursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query("coss_userinfos", null,
                    "_MSSP_ID =?", new String[]{mssp_id + "||" + mAppId}, null, null, null);
            bareKeyCursor = db.query("coss_userinfos", null,
                    "_MSSP_ID =?", new String[]{mssp_id}, null, null, null);
            // At most one location is deleted from: the first that matches among the composite key
            // in the shared table, the bare key in the shared table, and the per-app table. If
            // none match, sql stays null and no statement runs.
            if (cursor.getCount() != 0) {
                sql = "DELETE FROM coss_userinfos WHERE _MSSP_ID=?";
                deleteId = mssp_id + "||" + mAppId;


            } else if (cursor.getCount() == 0 && bareKeyCursor.getCount() != 0) {

                sql = "DELETE FROM coss_userinfos WHERE _MSSP_ID=?";
                deleteId = mssp_id;


            } else if (cursor.getCount() == 0 && bareKeyCursor.getCount() == 0) {
                if (HaveData(db, "coss_userinfos" + mAppId)) {

                    sql = "DELETE FROM coss_userinfos" + mAppId + " WHERE _MSSP_ID=?";
                    deleteId = mssp_id;
                }
            }
            if (!TextUtils.isEmpty(sql)) {
                db.execSQL(sql, new Object[]{deleteId});
            }

        } catch (Exception e) {
            throw new CossException(e.getMessage());
        } finally {
            cursor.close();
            bareKeyCursor.close();
            closeDatabase();
        }
    }

    /**
     * 插入 字段
     *
     * @param mssp_id
     * @param mAppId
     */
    public synchronized void insertMsspIDAndAppid(String mssp_id, String mAppId) throws CossException {
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mssp_id)) {
            return;
        }
        //没有记录则去添加
        if (!TextUtils.isEmpty(getInfoForInsert(mssp_id, mAppId, "_TOKEN"))) {
            return;
        }
        try {
            // REPLACE on the primary key removes any existing row with this composite key before
            // inserting. A row whose _TOKEN was empty therefore comes back with only _MSSP_ID set
            // and its other columns null or default.
            getWritableDatabase().execSQL("REPLACE INTO coss_userinfos ( _MSSP_ID) values(?)",
                    new Object[]{mssp_id + "||" + mAppId});
        } catch (Exception e) {

            throw new CossException(e.getMessage());
        } finally {
            closeDatabase();
        }
    }

    /**
     * 更新 字段
     *
     * @param mssp_id
     * @param columnName 需要更新的字段
     * @param value      更新值
     */
    public synchronized void updateInfo(String mssp_id, String mAppId, String columnName, String value) throws CossException {

        Cursor cursor = null;
        Cursor bareKeyCursor = null;
        try {
            // Values for encKeyList columns are encrypted before the lookup, so the stored text is
            // the CryptoUtil output that getInfo later decrypts.
            if (encKeyList.contains(columnName)) {
                value = CryptoUtil.encrypt(context, value);
            }
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query("coss_userinfos", null,
                    "_MSSP_ID =?", new String[]{mssp_id + "||" + mAppId}, null, null, null);
            bareKeyCursor = db.query("coss_userinfos", null,
                    "_MSSP_ID =?", new String[]{mssp_id}, null, null, null);
            String tableName = "coss_userinfos";
            // A composite row in the shared table means the composite key is used there, and a
            // bare-only row keeps the bare key there. If neither exists, the per-app table is used
            // when it has data; otherwise the UPDATE runs on the shared table and matches no row.
            if (cursor.getCount() != 0) {
                mssp_id = mssp_id + "||" + mAppId;

            } else if (cursor.getCount() == 0 && bareKeyCursor.getCount() == 0) {
                if (HaveData(db, "coss_userinfos" + mAppId)) {
                    tableName = "coss_userinfos" + mAppId;
                }
            }
            // columnName is spliced into the SQL text, so it must name an existing column of the
            // chosen table. Only the value and the key are bound.
            String sql = "UPDATE " + tableName + " SET " + columnName + " = ?  WHERE _MSSP_ID = ? ";
            db.execSQL(sql, new Object[]{value, mssp_id});
            // 证书变更后清空指纹相关数据
            if (allCertKeyList.contains(columnName)) {
                if(!TextUtils.isEmpty("_FINGER_ENC_RESULT")){
                    // These recursive calls open the database again through the counter, so the
                    // outer connection stays open. They run with mssp_id already set to the key
                    // chosen above.
                    updateInfo(mssp_id, mAppId, "_FINGER_ENC_RESULT", "");
                }
                if(!TextUtils.isEmpty("_FINGER_IV")) {
                    updateInfo(mssp_id, mAppId, "_FINGER_IV", "");
                }
            }


        } catch (Exception e) {
            throw new CossException(e.getMessage());
        } finally {
            cursor.close();
            bareKeyCursor.close();
            closeDatabase();
        }
    }

    public synchronized void closeDatabase() {
        // Must be called once per getWritableDatabase. The handle is closed only when the last
        // outstanding open is released.
        if (mOpenCounter.decrementAndGet() == 0) {

            database.close();
        }
    }

}
