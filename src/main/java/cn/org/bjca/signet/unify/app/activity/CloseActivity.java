/*
 * Tracks registered activities in a static list so close() can finish them all together, along
 * with the Flutter boost screen.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;

import java.util.LinkedList;

public class  CloseActivity {
    private static LinkedList<Activity> acys=new LinkedList<>();
    public static void add(Activity activity){
        acys.add(activity);
    }
    public static void remove(Activity activity){
        acys.remove(activity);
    }
    public static void close(){
        // Polling drains the list, so no finished activity stays referenced.
        while (acys.size()!=0){
            Activity activity=acys.poll();
            if (null!=activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
        MyFlutterBoostActivity.close();
    }
}
