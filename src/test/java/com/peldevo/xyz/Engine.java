package com.peldevo.xyz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldevo.xyz.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The engine's side in the tests: starts the game activity and reads what native and Lua heard. */
final class Engine {

    static BaseActivity start() {
        return Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /** Runs the main looper (the UI and GL queues here) until the condition holds, 10 s at most. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What the stand-in with this tag logged, in order. */
    static List<String> heard(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What native got under this name, the JSON of each message, in order. */
    static List<String> allToNative(String name) {
        List<String> messages = new ArrayList<String>();
        for (String message : heard("AndroidNDKHelper")) {
            if (message.startsWith(name + " ")) {
                messages.add(message.substring(name.length() + 1));
            }
        }
        return messages;
    }

    /** The first message that native got under this name, as "name json", or null. */
    static String toNative(String name) {
        List<String> messages = allToNative(name);
        return messages.isEmpty() ? null : name + " " + messages.get(0);
    }
}
