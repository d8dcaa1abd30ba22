/*
 * Shows a short toast using the application context, so no activity is needed.
 */
package util;

import android.widget.Toast;

import app.flash.small.game.MyApplication;

public final class ToastUtils {

    public static void show(String msg) {
        Toast.makeText(MyApplication.instance, msg, Toast.LENGTH_SHORT).show();
    }
}
