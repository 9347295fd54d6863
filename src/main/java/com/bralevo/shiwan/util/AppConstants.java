package com.bralevo.shiwan.util;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储上的目录，均以分隔符结尾
 */
public class AppConstants {

    private static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "shiwan" + File.separator;

    /**
     * 任务数据库目录
     */
    public static final String DB_DIR = APP_DIR + "db" + File.separator;

    /**
     * APK 下载目录
     */
    public static final String DOWNLOAD_DIR = APP_DIR + "download" + File.separator;
}
