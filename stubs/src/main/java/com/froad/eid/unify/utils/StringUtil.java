// Stand-in for the string helper of the Froad eID SDK (com.froad.eid.unify.utils.StringUtil), a
// closed vendor library: only the two checks the app calls.
package com.froad.eid.unify.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
