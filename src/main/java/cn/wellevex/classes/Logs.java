/*
 * Writes an exception to the error log; a null message prints as "null".
 */
package cn.wellevex.classes;

import android.util.Log;

public class Logs {
    public static void addLog(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
