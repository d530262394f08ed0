package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK, which no registry here serves. It only lets the screens' calls
 * run: it records nothing and sends nothing.
 */
public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
