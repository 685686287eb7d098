/*
 * Looks up the app's storage and cache directory paths and keeps them in static fields;
 * getCacheDirectory triggers the lookup on first use.
 */
package com.soltavex.javana;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {

    private static boolean hasStorage  = false;
    private static boolean hasCache  = false;
    private static String storageDir = null;
    private static String cacheDir = null;

    public static void initDirectories(Context ctx){
        try {
            // getExternalFilesDir can return null, and the resulting NullPointerException falls
            // through to the shared external storage root.
            storageDir = ctx.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e){
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (ctx.getExternalCacheDir() != null) {
            cacheDir = ctx.getExternalCacheDir().getAbsolutePath();
        } else {
            // Without an external cache, a Cache folder under storageDir is used, and its path is
            // kept even when neither mkdir nor mkdirs creates it.
            File dir = new File(storageDir,"Cache");
            if(dir.mkdir()){
                cacheDir = dir.getAbsolutePath();
            }else{
                dir.mkdirs();
                cacheDir = dir.getAbsolutePath();
            }
        }
    }

    public static String getCacheDirectory(Context context){
        if(cacheDir == null){
            initDirectories(context);
        }
        return  cacheDir;
    }

}
