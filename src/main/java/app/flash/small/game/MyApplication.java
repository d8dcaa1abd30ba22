package app.flash.small.game;

import android.annotation.SuppressLint;

import com.tencent.mmkv.MMKV;

import o5.a_2;

public class MyApplication extends a_2 {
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
