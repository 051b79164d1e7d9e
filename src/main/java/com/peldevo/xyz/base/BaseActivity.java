/*
 * Game activity that, once created, joins the application's activity list and builds the web-view
 * and HTTP helpers that the native side calls. A key press goes to the web views first, and only
 * keys they leave unhandled reach the engine. On destroy it shuts down the HTTP helper and leaves
 * the list before the engine's own teardown.
 */
package com.peldevo.xyz.base;

import android.os.Bundle;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerLib;
import com.peldevo.xyz.BaseApplicatioin;
import com.peldevo.xyz.web.ZTHttpTools;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseActivity extends Cocos2dxActivity {

    // The game's native side reaches the web views and the HTTP tasks through these.
    public WebViewTools mWebViewTools = null;
    public ZTHttpTools mHttpTools = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplicatioin.addActivity(this);
        mWebViewTools = new WebViewTools(this);
        mHttpTools = new ZTHttpTools(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null check covers key events that arrive before onCreate has built the helper.
        if (mWebViewTools != null && mWebViewTools.onWebViewKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mHttpTools != null) {
            mHttpTools.destroy();
        }
        BaseApplicatioin.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Sends the named event to AppsFlyer with no event values.
     */
    public void register_appsflyer_event(String eventName) {
        AppsFlyerLib.getInstance().logEvent(this, eventName, null);
    }
}
