/*
 * Stand-in for the bridge to the game's C++ side (the engine is not part of this project):
 * each message is logged (tag "AndroidNDKHelper") with its name and its JSON.
 */
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {

    public static void SendMessageWithParameters(String methodToCall, JSONObject methodParams) {
        Log.i("AndroidNDKHelper", methodToCall + " " + methodParams);
    }
}
