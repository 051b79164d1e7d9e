package com.peldevo.xyz;

import com.peldevo.xyz.base.BaseActivity;

import gameserver.GameServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric, with the stubs/ game server: Android makes BaseApplicatioin
 * from the manifest and opens BaseActivity; this class then does what the game's Lua and C++ side
 * would, and prints what native and the game server got. Run: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void run() throws Exception {
        final GameServer server = new GameServer(39510, 0, new File("src/main/assets"));
        BaseActivity activity = Engine.start();
        String page = "http://127.0.0.1:" + server.getHttpPort() + "/webCache/zjh_help.webarchive";

        activity.mWebViewTools.displayWebViewEx(0, 0, 1280, 720, 1);
        activity.mWebViewTools.updateWebViewExURL(page, 1);
        activity.mHttpTools.addTask(new JSONObject().put("reqType", "3").put("url", page));
        BaseApplicatioin.mPetsApplication.requestWork("{\"cmd\":\"hello\"}");

        Engine.until(() -> Engine.toNative("native_http_response") != null && server.received.size() >= 2);
        for (String tag : new String[] {"AndroidNDKHelper", "Cocos2dxLuaJavaBridge"}) {
            for (String message : Engine.heard(tag)) {
                System.out.println(tag + " got: " + message);
            }
        }
        server.stop();
    }
}
