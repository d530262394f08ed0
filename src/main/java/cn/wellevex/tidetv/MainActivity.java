/*
 * Splash screen that shows the main layout, then after a 2000 ms delay opens TideActivity and
 * finishes itself, so Back does not return here.
 */
package cn.wellevex.tidetv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.wellevex.classes.BaseActivity;

public class MainActivity extends BaseActivity {
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tag = "MainActivity";
        mContext=this;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // start Activity
                try {
                    Intent it = new Intent(mContext, TideActivity.class);
                    startActivity(it);
                    finish();
                } catch (Exception e) {

                }
            }
        };
        handler.postDelayed(runnable, 2000);

    }

    @Override
    protected void onDestroy() {
        // A null token clears every pending callback, so leaving before two seconds cancels the
        // delayed launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


}
