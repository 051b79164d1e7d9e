/*
 * Builds a JSON string of the external storage's total and available byte counts, both taken from
 * StatFs on the storage directory. An empty string comes back when storage is not mounted or the
 * JSON cannot be built, so callers must treat "" as no information.
 */
package com.peldevo.xyz.base;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

public class SDCardTool {

    /**
     * The external storage's total and available bytes as JSON, or "" when it is not mounted.
     */
    public static String getSDCardInfo(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        JSONObject info = new JSONObject();
        try {
            info.put("total", statFs.getTotalBytes());
            info.put("available", statFs.getAvailableBytes());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return info.toString();
    }
}
