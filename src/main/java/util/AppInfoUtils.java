/*
 * Small helpers reached through the shared INSTANCE. Version lookup and dp conversion read from
 * MyApplication.instance, so that field must be set before they are called.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.flash.small.game.MyApplication;

/**
 * 系统与应用信息
 */
public final class AppInfoUtils {
    public static final AppInfoUtils INSTANCE = new AppInfoUtils();

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        Context context = MyApplication.instance;
        try {
            // A missing package gives an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 用浏览器打开网页
    public void openWebPage(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public int dp(int value) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(value * MyApplication.instance.getResources().getDisplayMetrics().density);
    }
}
