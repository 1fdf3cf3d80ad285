/*
 * Builds a version-3 signet_coss.db by hand, with one row keyed by the user id, "||" and the app
 * id, then opens it through CoreDataBaseDao so its upgrade runs. The row's name and certificate
 * must survive the upgrade. The row must also read back "1" in _ALGO_VERSION, a column the old
 * schema did not have.
 */
package cn.org.bjca.signet.coss.impl.database;

import android.database.sqlite.SQLiteDatabase;

import cn.org.bjca.signet.coss.CossTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CoreDataBaseDaoTest extends CossTestBase {

    @Test
    public void upgradeFromVersion3KeepsRowsAsAlgorithmVersion1() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("signet_coss.db"), null);
        old.execSQL("CREATE TABLE coss_userinfos(_MSSP_ID TEXT PRIMARY KEY, _KEY_ID TEXT, _TOKEN TEXT,"
                + " _SM2_SIGN_RANDOM TEXT, _SM2_SIGN_CERT TEXT, _USER_NAME TEXT, _USER_PHONE TEXT,"
                + " _FINGER_IV TEXT, _FINGER_ENC_RESULT TEXT)");
        old.execSQL("INSERT INTO coss_userinfos(_MSSP_ID, _SM2_SIGN_CERT, _USER_NAME) VALUES(?, ?, ?)",
                new Object[]{"U3||" + APP_ID, "CERT3", "周八"});
        old.setVersion(3);
        old.close();

        CoreDataBaseDao dao = CoreDataBaseDao.getDaoInstance(context);

        assertEquals("周八", dao.getInfo("U3", APP_ID, "_USER_NAME"));
        assertEquals("CERT3", dao.getInfo("U3", APP_ID, "_SM2_SIGN_CERT"));
        assertEquals("1", dao.getInfo("U3", APP_ID, "_ALGO_VERSION"));
    }
}
