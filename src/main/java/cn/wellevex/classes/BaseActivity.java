package cn.wellevex.classes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Base of every screen: its log tag, its context, and one progress dialog. showDialog and
 * hideDialog may be called from any thread; the dialog itself is always handled on the main thread.
 */
public class BaseActivity extends Activity {
    protected String tag = "BaseActivity";
    protected Context mContext;
    private ProgressDialog dialog;

    public void showDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = new ProgressDialog(BaseActivity.this);
                }
                dialog.setMessage(message);
                dialog.show();
            }
        });
    }

    public void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }
}
