/*
 * Holds one process-wide cached pool: no core threads, an unbounded maximum, idle threads dropped
 * after 60 seconds, and a SynchronousQueue that holds no tasks, so each submission either reuses
 * an idle thread or starts a new one.
 */
package cn.org.bjca.signet.unify.app.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtils {
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS, new SynchronousQueue<>());


    public static ThreadPoolExecutor getThreadPool(){
        return threadPoolExecutor;
    }

}
