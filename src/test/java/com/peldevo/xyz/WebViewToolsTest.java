/*
 * Robolectric tests of WebViewTools on a freshly started BaseActivity. The views the helper adds
 * are found as children of the last child of the content view. The tests drive the single web view
 * and the game views made per key, the home button, the back key, the danmu text, page-to-native
 * calls and the config switches. Each result is checked through the messages logged for native,
 * Lua and AppsFlyer. Many settings are static, so a test that changes one sets it back in a
 * finally block, and the @After hook turns the home button back on through reflection.
 */
package com.peldevo.xyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldevo.xyz.base.BaseActivity;
import com.peldevo.xyz.base.WebViewTools;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewToolsTest {

    /**
     * Prefix of each message Lua gets. Five fields follow, joined by |;, and in the order of
     * invokeLuaCallbackHandler's arguments; a null field is left empty.
     */
    private static final String LUA = "java_call_lua_webview_commu: ";
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private BaseActivity activity;
    private WebViewTools tools;

    @Before
    public void start() {
        // clicktime is static, so it is reset before each test starts a new activity.
        WebViewTools.clicktime = 0;
        activity = Engine.start();
        tools = activity.mWebViewTools;
    }

    @After
    public void showHomeButtonAgain() throws Exception {
        // showNativeHomeBtn is private and static, and page action 0 turns it off, so it is set
        // back through reflection after every test.
        Field showNativeHomeBtn = WebViewTools.class.getDeclaredField("showNativeHomeBtn");
        showNativeHomeBtn.setAccessible(true);
        showNativeHomeBtn.set(null, true);
    }

    private FrameLayout layer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The helper's layer is expected to be the last child added to the content view.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /** The layer's children of one kind, in order. */
    private <T extends View> List<T> children(Class<T> kind) {
        List<T> views = new ArrayList<T>();
        for (int i = 0; i < layer().getChildCount(); i++) {
            if (kind.isInstance(layer().getChildAt(i))) {
                views.add(kind.cast(layer().getChildAt(i)));
            }
        }
        return views;
    }

    private Button home() {
        // The home button is the first Button in the layer.
        return children(Button.class).get(0);
    }

    private List<WebView> webViews() {
        return children(WebView.class);
    }

    private WebView display(int key) {
        tools.displayWebViewEx(0, 0, 100, 100, key);
        // A newly shown web view is the last web view in the layer.
        return webViews().get(webViews().size() - 1);
    }

    private WebView displaySingle() {
        tools.displayWebViewEx(0, 0, 100, 100);
        return webViews().get(webViews().size() - 1);
    }

    /** Reports a certificate error on the view, says yes to the prompt, and gives what the handler was told. */
    private static List<String> answerSslPromptYes(WebView view) {
        final List<String> ssl = new ArrayList<>();
        // A null SslError is passed; the positive button is then pressed and the looper idled, so
        // the handler has been told the answer before the list is returned.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void proceed() { ssl.add("proceed"); }
            @Override public void cancel() { ssl.add("cancel"); }
        }, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ssl;
    }

    private static List<String> lua() {
        return Engine.heard("Cocos2dxLuaJavaBridge");
    }

    private static void after(long millis) {
        // Moves the main looper's clock on, running everything posted with a delay up to that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void homeButtonClosesTheCurrentGameView() {
        assertEquals("Home", home().getText().toString());
        // The home button exists from the start but stays hidden until a keyed game view is shown.
        assertEquals(View.GONE, home().getVisibility());
        WebView view = display(101);
        assertEquals(View.VISIBLE, home().getVisibility());

        home().performClick();
        assertEquals(View.GONE, home().getVisibility());
        assertEquals(-1, layer().indexOfChild(view));
        // Closing through the home button removes the view and sends native NtfHFiveWebClose with
        // an empty JSON object.
        assertEquals("NtfHFiveWebClose {}", Engine.toNative("NtfHFiveWebClose"));
    }

    @Test
    public void singleWebViewLoadsWithHeadersAndShowsProgress() {
        WebView view = displaySingle();
        ShadowWebView shadow = shadowOf(view);
        // Loading a URL adds the X-Requested-With header and shows a progress dialog, which
        // onPageFinished dismisses.
        tools.updateWebViewExURL("https://pay.example/a");
        assertEquals("https://pay.example/a", shadow.getLastLoadedUrl());
        assertEquals("com.india.rummytime", shadow.getLastAdditionalHttpHeaders().get("X-Requested-With"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadow.getWebViewClient().onPageFinished(view, "https://pay.example/a");
        assertFalse(progress.isShowing());

        WebViewClient client = shadow.getWebViewClient();
        // Even after the positive answer, the handler is told cancel and nothing else.
        assertEquals(Arrays.asList("cancel"), answerSslPromptYes(view));

        // Both links are taken over, but only the https one is then loaded in the same view, so
        // the last URL changes for it alone.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:100"));
        assertEquals("https://pay.example/a", shadow.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://pay.example/b"));
        assertEquals("https://pay.example/b", shadow.getLastLoadedUrl());

        tools.updateWebViewExContent("<p>paid</p>");
        assertEquals("<p>paid</p>", shadow.getLastLoadDataWithBaseURL().data);
        // loadLocalUrl maps help to the help archive in the app's assets.
        tools.loadLocalUrl("help");
        assertEquals("file:///android_asset/webCache/zjh_help.webarchive", shadow.getLastLoadedUrl());
        tools.setWebViewExVisible(false);
        assertEquals(View.INVISIBLE, view.getVisibility());
        tools.clearWebCache();
        assertTrue(shadow.wasClearCacheCalled());
        tools.removeWebViewEx();
        assertEquals(-1, layer().indexOfChild(view));
        assertTrue(shadow.wasDestroyCalled());
        // After removeWebViewEx there is no single view, so a new URL loads nowhere and the last
        // loaded URL is still the help page.
        tools.updateWebViewExURL("https://pay.example/c");
        assertEquals("file:///android_asset/webCache/zjh_help.webarchive", shadow.getLastLoadedUrl());
    }

    @Test
    public void gameViewIsMadeOncePerKeyAndTellsLuaWhatItLoads() throws Exception {
        WebView view = display(301);
        // Showing the same key again returns the same view instead of adding a second one.
        assertEquals(view, display(301));
        assertEquals(1, webViews().size());
        assertNotNull(shadowOf(view).getJavascriptInterface("callNative"));

        // With game ID 12 set, loading a game URL logs two AppsFlyer events, one carrying the ID
        // and one for all games, and Lua later hears onwebviewinit for key 301.
        WebViewTools.setH5GameShowGameID(12);
        final String url = "https://h5.example/tigergameslot/index.html";
        tools.updateWebViewExURL(url, 301);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals(Arrays.asList("H5-Game-Web-Start-12 null", "H5-Game-Web-Start-All null"),
                Engine.heard("AppsFlyerLib"));
        Engine.until(() -> lua().contains(LUA + "301|;,tggame|;,webviewlife|;,onwebviewinit|;," + url));

        // The test expects content sent with key 399, which has no view of its own, to land in the
        // view of key 301, the only game view.
        tools.updateWebViewExContent("<b>game</b>", 399);
        assertEquals("<b>game</b>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(Arrays.asList("cancel"), answerSslPromptYes(view));
        tools.setWebViewExVisible(false, 301);
        assertEquals(View.INVISIBLE, view.getVisibility());
        tools.removeWebViewEx(301);
        assertEquals(-1, layer().indexOfChild(view));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void gameViewLinksAskLuaAndConsoleLinesMarkTheGameLoaded() throws Exception {
        WebView view = display(302);
        tools.updateWebViewExURL("https://h5.example/tigergameslot/", 302);
        // A link inside a game view is kept from loading and is sent to Lua as a jscall that
        // carries the link.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://h5.example/next"));
        assertTrue(lua().contains(LUA + "302|;,tggame|;,jscall|;,https://h5.example/next|;,"));

        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        ConsoleMessage loadScene = new ConsoleMessage("LoadScene", "game.js", 3, ConsoleMessage.MessageLevel.LOG);
        // The first LoadScene console line does not mark the game as loaded; the second does, and
        // it also logs the finished event for all games.
        chrome.onConsoleMessage(loadScene);
        assertFalse(WebViewTools.getCurLoadH5GameSuc());
        chrome.onConsoleMessage(loadScene);
        assertTrue(WebViewTools.getCurLoadH5GameSuc());
        assertTrue(Engine.heard("AppsFlyerLib").contains("H5-Game-web-Finished-All null"));
        Engine.until(() -> lua().contains(
                LUA + "302|;,tggame|;,consolelog|;,consolelog://messageLevel=LOG&line=3&sourceid=game.js|;,LoadScene"));

        // Loading a new game URL clears the loaded flag, and for this page a single
        // gameLoadingEnded line sets it again.
        tools.updateWebViewExURL("https://h5.example/poker/", 302);
        assertFalse(WebViewTools.getCurLoadH5GameSuc());
        chrome.onConsoleMessage(new ConsoleMessage("gameLoadingEnded", "game.js", 9, ConsoleMessage.MessageLevel.LOG));
        assertTrue(WebViewTools.getCurLoadH5GameSuc());
    }

    @Test
    public void backKeyGoesBackInTheViewsOrClosesTheGameView() {
        WebView game = display(401);
        shadowOf(game).setCanGoBack(true);
        // If the game view can go back, the back key goes back in it. If it cannot, the key is
        // still consumed, and WebBrowser_Close reaches native only once the clock has moved on by
        // 100 ms.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(game).getGoBackInvocations());
        shadowOf(game).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertNull(Engine.toNative("WebBrowser_Close"));
        after(100);
        assertEquals("WebBrowser_Close null", Engine.toNative("WebBrowser_Close"));

        WebView single = displaySingle();
        tools.updateWebViewExURL("https://pay.example/");
        shadowOf(single).setCanGoBack(true);
        // For the single view, the first back press only dismisses the progress dialog that the
        // load showed; the next press goes back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shadowOf(single).getGoBackInvocations());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals(1, shadowOf(single).getGoBackInvocations());
    }

    @Test
    public void danmuShowsEachTextForItsLifeInTurnUntilStopped() {
        display(501);
        // The danmu text is the layer's second TextView, because the home Button is also a
        // TextView and comes first.
        TextView danmu = children(TextView.class).get(1);
        // Each entry shows for its life in seconds, in turn, and the list repeats: one at 0 s, two
        // from 1 s to 3 s, then one again at 3 s.
        WebViewTools.setAndroidDanmDataStr("[{\"text\":\"one\",\"life\":1},{\"text\":\"two\",\"life\":2}]");
        WebViewTools.startAndroidDanmu();
        assertEquals("one", danmu.getText().toString());
        assertEquals(View.VISIBLE, danmu.getVisibility());
        after(1000);
        assertEquals("two", danmu.getText().toString());
        after(1000);
        assertEquals("two", danmu.getText().toString());
        after(1000);
        assertEquals("one", danmu.getText().toString());

        // Stopping hides the text and leaves the last entry in place; five more seconds change
        // nothing.
        WebViewTools.stopAndroidDanmu();
        after(5000);
        assertEquals(View.GONE, danmu.getVisibility());
        assertEquals("one", danmu.getText().toString());
    }

    private WebViewTools.jsCallNativeInterface page(WebView view) {
        return (WebViewTools.jsCallNativeInterface) shadowOf(view).getJavascriptInterface("callNative");
    }

    @Test
    public void pageCloseActionReachesNativeAndLuaOnceInTwoSeconds() throws Exception {
        WebView view = display(601);
        // Action 5 closes the game view at once: the home button hides, the view leaves the layer,
        // the layer goes invisible, and native hears NtfHFiveWebClose.
        page(view).evaluateJsToNative("{\"action\":5}");
        assertEquals(View.GONE, home().getVisibility());
        assertEquals(-1, layer().indexOfChild(view));
        assertEquals(View.INVISIBLE, layer().getVisibility());
        assertEquals("NtfHFiveWebClose {}", Engine.toNative("NtfHFiveWebClose"));

        // The second action comes within two seconds of the first and is not passed on; only the
        // first action's JSON reaches Lua, and only after a post.
        page(view).evaluateJsToNative("{\"action\":3}");
        Engine.until(() -> !lua().isEmpty());
        assertEquals(Arrays.asList(LUA + "|;,tggame|;,html_to_java_to_lua|;,|;,{\"action\":5}"), lua());
    }

    @Test
    public void pageActionZeroHidesTheHomeButtonForGood() {
        WebView view = display(602);
        // After action 0, showing the layer again leaves the home button hidden, and Lua hears
        // nothing.
        page(view).evaluateJsToNative("{\"action\":0}");
        assertEquals(View.GONE, home().getVisibility());
        WebViewTools.showLayoutVisible(1);
        assertEquals(View.VISIBLE, layer().getVisibility());
        assertEquals(View.GONE, home().getVisibility());
        after(10);
        assertTrue(lua().isEmpty());
    }

    @Test
    public void nativeReachesThePageAndGetsScriptValuesBack() throws Exception {
        WebView view = display(603);
        // The text goes inside double quotes as it stands, so its single quote is left as is.
        WebViewTools.evaluateNativeToJS("it's");
        assertEquals("javascript:evaluateNativeToJS(\"it's\")", shadowOf(view).getLastLoadedUrl());
        WebViewTools.showLayoutVisible(0);
        assertEquals(View.INVISIBLE, layer().getVisibility());
        // Showing the layer again also calls the page function with an empty single-quoted
        // argument.
        WebViewTools.showLayoutVisible(1);
        assertEquals(View.VISIBLE, layer().getVisibility());
        assertEquals("javascript:evaluateNativeToJS('')", shadowOf(view).getLastLoadedUrl());

        // The script runs asynchronously. The call returns a fixed text at once, and the value
        // reaches Lua later as a cmdcallback that names the notify name.
        assertEquals("success,wait notify", WebViewTools.invokeJsInWebview("603", "game.score()", "score"));
        assertEquals("game.score()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        Engine.until(() -> lua().contains(LUA + "603|;,tggame|;,cmdcallback|;,cmdcall://notifyname=score|;,42"));
        WebViewTools.refreshWebview("603");
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // Mode 2 removes the view and hides both the layer and the home button, and the button
        // ends INVISIBLE rather than GONE.
        WebViewTools.showLayoutVisible(2);
        assertEquals(-1, layer().indexOfChild(view));
        assertEquals(View.INVISIBLE, layer().getVisibility());
        assertEquals(View.INVISIBLE, home().getVisibility());
    }

    @Test
    public void luaHandlerIsReleasedWhenReplacedAndOnlyJsCallsGoAtOnce() throws Exception {
        WebViewTools.setLuaCallbackHandler(7);
        // Replacing handler 7 with 8 releases 7. A jscall message reaches Lua at once, while a
        // consolelog message only arrives after a post, as the third message.
        WebViewTools.setLuaCallbackHandler(8);
        try {
            WebViewTools.invokeLuaCallbackHandler("1", "slot", "jscall", "u", null);
            WebViewTools.invokeLuaCallbackHandler(null, null, "consolelog", null, "m");
            assertEquals(Arrays.asList("release 7", "function 8: 1|;,slot|;,jscall|;,u|;,"), lua());
            Engine.until(() -> lua().size() == 3);
            assertEquals("function 8: |;,|;,consolelog|;,|;,m", lua().get(2));
        } finally {
            // Setting 0 in finally keeps handler 8 from carrying over into later tests.
            WebViewTools.setLuaCallbackHandler(0);
        }
        WebViewTools.setGameWebViewConfigKeyValue("gameId", "12");
        assertEquals("12", WebViewTools.getGameWebViewConfigKeyValue("gameId"));
        // createGameWebConfig starts a fresh config, so the gameId set just before is gone.
        WebViewTools.createGameWebConfig("tggame");
        assertNull(WebViewTools.getGameWebViewConfigKeyValue("gameId"));
    }

    @Test
    public void hallViewAnswersWhetherItCanJoinAGame() {
        WebViewTools.setNeedRecordWebViewHall(1);
        try {
            WebView hall = display(801);
            // With hall recording on, the answer is 0 until the script's value comes back, then 2
            // for true and 1 for false; a newly shown hall view starts again at 0.
            assertEquals(0, WebViewTools.getCurWebVSupportJoinHallGame("canJoin()"));
            assertEquals("canJoin()", shadowOf(hall).getLastEvaluatedJavascript());
            shadowOf(hall).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
            assertEquals(2, WebViewTools.getCurWebVSupportJoinHallGame("canJoin()"));

            WebView nextHall = display(802);
            assertEquals(0, WebViewTools.getCurWebVSupportJoinHallGame("canJoin()"));
            shadowOf(nextHall).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            assertEquals(1, WebViewTools.getCurWebVSupportJoinHallGame("canJoin()"));
        } finally {
            WebViewTools.setNeedRecordWebViewHall(0);
        }
    }

    @Test
    public void closeButtonAndCacheSettingsApplyToNewGameViews() {
        // These settings apply to views made after them: position 1 puts the home button at the
        // top right, and cache type 1 turns the cache off.
        WebViewTools.showWebClosePositionBtn(1);
        WebViewTools.setWebCacheType(1);
        try {
            WebView view = display(803);
            assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) home().getLayoutParams()).gravity);
            assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
            WebViewTools.showWebCloseBtn(0);
            // start() builds a new activity and helper, so the close-button setting is checked on
            // a fresh layer.
            start();
            display(804);
            assertEquals(View.GONE, home().getVisibility());
        } finally {
            WebViewTools.showWebClosePositionBtn(2);
            WebViewTools.setWebCacheType(2);
            WebViewTools.showWebCloseBtn(1);
        }
    }

    @Test
    public void linkConfigGivesTheRequestedWithHeader() throws Exception {
        // lanjie, domain and packagename are read back, and the package name becomes the
        // X-Requested-With header when a page on the listed domain is loaded.
        tools.setZFuHfivelianjieconfig(
                new JSONObject("{\"lanjie\":1,\"domain\":[\"pay.example\"],\"packagename\":\"com.example.pay\"}"));
        assertEquals(1, tools.getZfHfiveLanjieType());
        assertEquals("pay.example", tools.getZfHfivelianjieDomain().getString(0));
        WebView view = displaySingle();
        tools.updateWebViewExURL("https://pay.example/");
        assertEquals("com.example.pay", shadowOf(view).getLastAdditionalHttpHeaders().get("X-Requested-With"));
    }

    private static WebResourceRequest request(final String url) {
        // Only getUrl matters to the interception checks; the other methods return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    @Test
    public void loadingBackgroundComesFromAssetsButNotForTheLobby() throws Exception {
        WebView view = display(1001);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A loading_bg image on another host is answered as JPEG from the loading_bg.jpg asset.
        // The lobby host, and any host once the local-file setting is 0, get null, so the normal
        // network load goes ahead.
        WebResourceResponse image = client.shouldInterceptRequest(view, request("https://cdn.example/loading_bg_2.jpg"));
        assertEquals("image/jpeg", image.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/loading_bg.jpg")), image.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(view, request("https://main.lobby.example/loading_bg.jpg")));
        WebViewTools.setH5gameoad_local_file(0);
        try {
            assertNull(client.shouldInterceptRequest(view, request("https://cdn.example/loading_bg.jpg")));
        } finally {
            WebViewTools.setH5gameoad_local_file(1);
        }
    }

    @Test
    public void storageInfoReachesLuaOnlyWhenMountedAndCleaningClearsTheCaches() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // While storage is unmounted, Lua hears nothing.
        WebViewTools.querySDCardInfo();
        after(10);
        assertTrue(lua().isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 blocks, 40 of them available, at the 4096-byte block size that the expected numbers
        // imply, give 409600 bytes in total and 163840 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        WebViewTools.querySDCardInfo();
        final String info = LUA + "|;,tggame|;,query_scard_info|;,|;,{\"total\":409600,\"available\":163840}";
        Engine.until(() -> lua().contains(info));

        File cached = new File(activity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("https://h5.example", "session=1");
        // Cleaning deletes the files in the cache folder and removes the cookies, and the storage
        // info is then sent to Lua again as its second message.
        WebViewTools.cleanWebViewCache();
        Engine.until(() -> lua().size() == 2);
        assertEquals(info, lua().get(1));
        assertFalse(cached.exists());
        assertNull(CookieManager.getInstance().getCookie("https://h5.example"));
    }
}
