/*
 * Keeps the application object in a static field and initializes MMKV key-value storage once when
 * the process starts.
 */
package app.flash.small.game;

import android.annotation.SuppressLint;

import com.tencent.mmkv.MMKV;

import io.flutter.app.FlutterApplication;

public class MyApplication extends FlutterApplication {
    @SuppressLint("StaticFieldLeak")
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //初始化MMKV
        MMKV.initialize(this);


    }

}
