/*
 * Hosts HTML5 pages over a Cocos2d-x activity by stacking WebViews in one full-screen FrameLayout,
 * and relays traffic between page JavaScript, the native side and Lua scripts. One unkeyed WebView
 * (m_webView) serves plain pages with a progress dialog. Keyed WebViews in m_webviewMap serve
 * games: their navigations, console output and lifecycle events go to Lua through
 * invokeLuaCallbackHandler(), and their pages call back through the callNative bridge. Most state
 * is static, so the most recently constructed instance owns the layout, close button and activity
 * that the static entry points use. View work is posted to the UI thread and Lua calls to the GL
 * thread, except jscall navigations, which reach Lua synchronously so that its answer can decide
 * whether the WebView loads the URL.
 */
package com.peldevo.xyz.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bailing.cocos2dx.R;
import com.easyndk.classes.AndroidNDKHelper;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods work on the activity given to the constructor; static methods reach the same
 * views through static fields, so the ones that touch views or the activity assume an instance has
 * been constructed.
 */
public class WebViewTools {

    private static final String TAG = "WebViewTools";
    /**
     * Activity that owns the layout; used for view creation and for posting work to the UI and GL
     * threads.
     */
    private BaseActivity mAppActivity = null;
    /**
     * Full-screen container for every WebView, the close button and the danmu text; static, so
     * each new instance replaces it for all callers.
     */
    private static FrameLayout m_webLayout = null;
    /**
     * Key of the most recently created keyed WebView; the back-key handler treats 0 as none, and
     * updateWebViewExContent() falls back to it.
     */
    private int m_webViewKey = 0;
    /**
     * Native home button shared by all keyed WebViews; hidden until a keyed WebView is displayed
     * with close type 1.
     */
    private static Button m_closebtn;
    /**
     * Keyed WebViews by the integer key the caller chose; entries are added in displayWebViewEx(x,
     * y, w, h, key) and dropped in removeWebViewEx(key).
     */
    private static SparseArray<WebView> m_webviewMap = new SparseArray<WebView>();

    /**
     * Cache policy read while a WebView is set up: 1 selects LOAD_NO_CACHE, any other value, the
     * default 2 included, selects LOAD_DEFAULT.
     */
    public static int nWebCacheMode = 2;
    //h5 strgame resourcemngpath
    private static String m_staticH5gamePath = "";
    //webview close control button type
    private static int m_nStaticWebCloseType = 1; // 0 -- close 1 - open
    private static String m_supportApkCacheContent = "";
    private static String m_snotSupportCacheContent = "";
    /**
     * 1 lets getNewResponse() substitute bundled assets for matching requests; any other value
     * only logs.
     */
    private static int m_load_local_file = 1;
    private static String m_sLoadingLogo = "";
    private WebView m_webView = null;
    /**
     * Game id appended to the names of the start and finished events.
     */
    private static int m_nShowGameID = 0;
    /**
     * Count of console lines containing LoadScene since the last keyed URL load; reaching 2 marks
     * the game as loaded.
     */
    private static int m_nCurLoadSceneCount = 0;
    /**
     * URL last loaded into a keyed WebView; decides whether console lines are counted as game
     * progress.
     */
    private static String m_sCurShowGameUrl = "";
    /**
     * Instance returned by getInstance(); the static danmu wrappers do nothing while it is null.
     */
    private static WebViewTools m_webviewtoolsinstance = null;

    /**
     * Same activity as mAppActivity, kept static for the static entry points.
     */
    private static BaseActivity mStaticAppActivity = null;

    /**
     * Current game settings; its m_gameType is the second field of every message sent to Lua.
     */
    private static GameWebviewConfig m_gameWebviewConfig = new GameWebviewConfig();
    //nCurH5HallLoadStatus -- 0nohall 1hall-nosupport 2-hallsupported
    private static int m_nCurH5HallLoadStatus = 0;
    /**
     * While 1, each keyed WebView created next becomes the hall WebView.
     */
    private static int m_nCurRecordWebViewHall = 0;
    /**
     * Registered Lua function reference; 0 means none, and messages then go to the global Lua
     * function instead.
     */
    private static int m_nLuaCallbackHandler = 0;

    /**
     * Keyed WebView recorded as the hall page; queried by getCurWebVSupportJoinHallGame().
     */
    private static WebView m_webViewHall = null;
    /**
     * Most recently created keyed WebView; the home button, action 5 and showLayoutVisible() act
     * on it.
     */
    private static WebView m_currentWebview = null;
    /**
     * Close button placement: 1 puts it top-right, any other value top-left rotated.
     */
    private static int m_nWebViewCloseScreenType = 2;
    /**
     * Set once a game page reports it has loaded; cleared when a keyed URL load starts.
     */
    private static boolean m_curLoadH5GameSuc = false;

    /**
     * Cleared by page action 0; once false the home button is no longer shown, and nothing in this
     * class sets it back.
     */
    private static boolean showNativeHomeBtn = true;
    /**
     * Time in milliseconds of the last accepted bridge call; calls within 2000 ms of it are
     * dropped.
     */
    public static long clicktime = 0;


    /**
     * Progress dialog for the unkeyed WebView, created on first use and reused.
     */
    private ProgressDialog mWebViewProgressDialog = null;

    /**
     * Headers sent with URLs loaded by the unkeyed WebView and its popups.
     */
    private Map<String, String> extraHeaders = new HashMap<String, String>();

    /**
     * Private copy of the config given to setZFuHfivelianjieconfig(); null until one parses.
     */
    private JSONObject m_pHfiveWebConfig = null;

    /**
     * Danmu entries as a JSON array text, parsed afresh on each step.
     */
    private static String m_webViewDanMuJsonStr = "";

    /**
     * Text view that shows one danmu entry at a time; rebuilt by initdanmustr().
     */
    private TextView m_danmuText = null;

    /**
     * Index of the next danmu entry; wraps to 0 past the end.
     */
    private int m_danmuRunIdx = 0;

    /**
     * When true, nextDanmu() stops showing entries and the chain ends.
     */
    private boolean m_stopDanmu = false;

    private static FrameLayout.LayoutParams mlinearParams = null;

   /**
    * Must run on the UI thread, since it creates views and attaches them to the activity; it
    * overwrites the static activity, layout, button and instance fields, so the newest instance
    * serves all static calls.
    */
   public WebViewTools(final BaseActivity activity){
       mAppActivity = activity;
      m_webLayout = new FrameLayout(mAppActivity);
      mStaticAppActivity = activity;
      m_webviewtoolsinstance = this;
      // The layout sits above the activity's existing content and fills it, so a child with
      // gravity 0 and margins lands at those pixel offsets from the top-left corner.
      mAppActivity.addContentView(m_webLayout,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      //init button
      m_closebtn = new Button(mAppActivity);
      m_closebtn.setBackgroundResource(R.drawable.home);
      m_closebtn.setText("Home");
      m_closebtn.setTextColor(Color.WHITE);
      m_closebtn.setVisibility(View.GONE);
      m_closebtn.setScaleX(0.75f);
      m_closebtn.setScaleY(0.75f);
      FrameLayout.LayoutParams param2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      // Placement follows m_nWebViewCloseScreenType at construction: 1 puts the button top-right,
      // unrotated and pulled up 15 px; any other value, default 2, puts it top-left, rotated -90
      // degrees and pulled left 10 px.
      if(m_nWebViewCloseScreenType == 1)
      {
          param2.gravity = Gravity.RIGHT | Gravity.TOP;
          param2.setMargins(0,-15,0,0);
          m_closebtn.setRotation(0);
      }
      else {
          param2.gravity =  Gravity.LEFT | Gravity.TOP;
          param2.setMargins(-10,0,0,0);
          m_closebtn.setRotation(-90);
      }
      m_webLayout.addView(m_closebtn, param2);
      m_closebtn.requestLayout();  

      // The click removes only the current keyed WebView from the layout; it stays in m_webviewMap
      // and is not destroyed, so removeWebViewEx(key) is still needed to free it.
      m_closebtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              System.out.println(" clcik btn  send msg to C++");
              if (m_closebtn != null) 
              {
                  m_closebtn.setVisibility(View.GONE);
                  if(m_currentWebview != null)
                  {
                      m_webLayout.removeView(m_currentWebview);
                      m_currentWebview = null;
                  }
                  // The native side hears NtfHFiveWebClose with an empty JSON object as its
                  // parameters.
                  AndroidNDKHelper.SendMessageWithParameters("NtfHFiveWebClose", new JSONObject());
              }
          }
      });

       // Sent with every URL the unkeyed WebView loads through loadUrl(url, extraHeaders);
       // setZFuHfivelianjieconfig() replaces the value with the configured package name.
       extraHeaders.put("X-Requested-With", "com.india.rummytime");


  }

    /**
     * Loads the bundled asset webCache/zjh_help.webarchive into the unkeyed WebView on the UI
     * thread; nothing happens before displayWebViewEx() has created that view.
     */
    public void loadLocalUrl(final String url){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (m_webView != null) {
                     m_webView.loadUrl("file:///android_asset/webCache/zjh_help.webarchive");

                }
            }
        });

    }

    /**
     * Creates a new unkeyed WebView at the pixel rectangle (x, y, width, height) and stores it in
     * m_webView; setup runs later on the UI thread, so the view does not exist yet when this
     * returns, and an earlier m_webView is not removed by this call.
     */
    public void displayWebViewEx(final  int x,final int y,final int width,final int height){
        System.out.println("QuickPay:displayWebViewEx:nokey");
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView = new WebView(mAppActivity);
                if(m_webView == null)
                    return;

                m_webView.getSettings().setDefaultTextEncodingName("UTF-8");
                m_webLayout.addView(m_webView);

                // The parent FrameLayout gives the view FrameLayout.LayoutParams when it is added,
                // so the cast holds; gravity 0 makes the margins absolute offsets, e.g. x=100,
                // y=40 puts the top-left corner 100 px right and 40 px down.
                FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams)m_webView.getLayoutParams();
                if(linearParams == null)
                    return;
                linearParams.gravity  = 0;
                linearParams.leftMargin = x;
                linearParams.topMargin = y;
                linearParams.width = width;
                linearParams.height = height;
                m_webView.setLayoutParams(linearParams);
                m_webView.setHorizontalScrollBarEnabled(false);

                m_webView.setBackgroundColor(Color.TRANSPARENT);
                if (getWebCacheType() == 1) {
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    m_webView.getSettings().setAppCacheEnabled(false);
                    System.out.println(" webview ..cache 1 - a");
                } else {
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    m_webView.getSettings().setAppCacheEnabled(true);
                    System.out.println(" webview ..cache 2 - a");
                }

                m_webView.getSettings().setJavaScriptEnabled(true);

                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setAllowFileAccess(true);
                m_webView.getSettings().setDomStorageEnabled(true);

                m_webView.getSettings().setUseWideViewPort(true);
                m_webView.getSettings().setLoadWithOverviewMode(true);

                m_webView.getSettings().setSupportZoom(false);
                m_webView.getSettings().setBuiltInZoomControls(false);

                m_webView.getSettings().setAllowFileAccess(true);

                // Multiple-window support sends window.open and target=_blank links to
                // onCreateWindow() below instead of replacing the current page.
                m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                m_webView.getSettings().setSupportMultipleWindows(true);
                m_webView.getSettings().setLoadsImagesAutomatically(true);
                m_webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

                // This branch sets the cache mode last, so the result is LOAD_NO_CACHE when the
                // cache type is 1 and LOAD_DEFAULT otherwise, overriding LOAD_CACHE_ELSE_NETWORK
                // above.
                if (getWebCacheType() == 1) {
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    System.out.println(" webview ..cache 1 - b");
                } else {
                    m_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    m_webView.getSettings().setAppCacheEnabled(true);
                    System.out.println(" webview ..cache 2 - b");
                }

                // init params
                  m_webView.getSettings().setDomStorageEnabled(true);
                  m_webView.getSettings().setAllowFileAccess(true);
                  // App cache ends enabled whatever the cache type, since this line runs after
                  // both branches.
                  m_webView.getSettings().setAppCacheEnabled(true);

                // Each page start shows the shared progress dialog and each finish removes it, so
                // the dialog follows the unkeyed WebView's loads.
                m_webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView webView, String s) {
                        super.onPageFinished(webView,s);
                        removeProgress();
                        System.out.println(" webview  load show url finish"+ s);
                    }

                    @Override
                    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                        super.onPageStarted(webView,url,bitmap);
                        showProgress("Loading...");
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // URLs containing tel: are not loaded, yet returning true still keeps
                        // WebView from handling them; every other URL is loaded again by hand so
                        // extraHeaders go with it.
                        if(url.indexOf("tel:") < 0)
                        {
                            view.loadUrl(url,extraHeaders);
                        }
                        System.out.println(" shouldOverrideUrlLoading>>>2url="+url);
                        return true;
                    }



                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // On API 24 and later WebView calls this overload rather than the String
                        // one, so there every URL, tel: included, is loaded again with
                        // extraHeaders.
                        String url = request.getUrl().toString();
                        System.out.println("Debug3 -url" + url);
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }


                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url_str) {
                        System.out.println(("Debug -url_str" + url_str));
                        // The String overload passes a null request, and getNewResponse() returns
                        // null for that, so on this path every request falls through to the
                        // default handling.
                        WebResourceResponse newResponse = getNewResponse(url_str, null);
                        if (newResponse == null) {
                            return super.shouldInterceptRequest(view, url_str);
                        }
                        return newResponse;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                                      WebResourceRequest request) {

                        String url_str = request.getUrl().toString();

                        // A non-null response replaces the network fetch, e.g. a matching
                        // loading_bg .jpg URL is answered from the bundled asset.
                        WebResourceResponse newResponse = getNewResponse(url_str, request);
                        if (newResponse == null) {
                            return super.shouldInterceptRequest(view, url_str);
                        }
                        return newResponse;
                    }

                    //tell the user of ssl errors; the load is cancelled whatever the answer
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                            if(error != null)
                            {
                                System.out.println("error111 "+ error.toString());
                            }


                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setMessage("ERRO DE  SSL, CONTINUA A VISITAR?");
                            builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    handler.cancel();
                                }
                            });
                            builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    handler.cancel();
                                }
                            });
                            builder.create().show();
                    }

                });

                m_webView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog,
                                                  boolean isUserGesture, Message resultMsg) {
                        System.out.println(" setWebChromeClient 1");
                        // The popup WebView is nested inside the page's WebView rather than the
                        // shared layout, and its own client loads each link with extraHeaders.
                        WebView webView = new WebView(mAppActivity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setSupportMultipleWindows(true);
                        view.addView(webView);
                        // The new WebView must be handed over through the transport and the
                        // message sent back before WebView can finish opening the window;
                        // returning true confirms a window was created.
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(webView);
                        resultMsg.sendToTarget();

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view,
                                                                    String url) {
                                view.loadUrl(url, extraHeaders);
                                return true;
                            }
                        });
                        return true;
                    }
                });
            }
        });

    }

    /**
     * Shows or creates the WebView for objKey inside the shared layout. A key already in
     * m_webviewMap keeps its view and settings, but the close button, danmu text, JS bridge and
     * both clients are set again on each call; a new view gets the pixel rectangle, cache policy
     * and, when recording is on, the hall role.
     */
    public void displayWebViewEx(final int x, final int y, final int width, final int height, final int objKey){
        System.out.println("QuickPay: displayWebViewEx - runthread");
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout may have been hidden by showLayoutVisible() or by the JS bridge, so
                // displaying any keyed WebView shows it again.
                if (m_webLayout != null) {
                    m_webLayout.setVisibility(View.VISIBLE);
                }
                WebView tempwebview = m_webviewMap.get(objKey);
                if (tempwebview == null) {
                    tempwebview = new WebView(mAppActivity);
                    // The view id is the current time in milliseconds narrowed to int, so its
                    // value wraps and can be negative.
                    tempwebview.setId((int) System.currentTimeMillis());
                    // Becomes the key used by the back-key handler and the content fallback.
                    m_webViewKey = objKey;
                    m_webviewMap.put(objKey, tempwebview);
                    tempwebview.getSettings().setDefaultTextEncodingName("UTF-8");
                    m_currentWebview = tempwebview;
                    // Recording a new hall resets the support status to 0, so
                    // getCurWebVSupportJoinHallGame() queries the new page.
                    if (m_nCurRecordWebViewHall == 1) {
                        m_webViewHall = tempwebview;
                        m_nCurH5HallLoadStatus = 0;
                    }
                    m_webLayout.addView(tempwebview);

                    FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) tempwebview.getLayoutParams();
                    // Without layout params the task stops here, before the JS bridge and both
                    // clients are attached.
                    if (linearParams == null)
                        return;
                    linearParams.gravity = 0;
                    linearParams.leftMargin = x;
                    linearParams.topMargin = y;
                    linearParams.width = width;
                    linearParams.height = height;
                    mlinearParams = linearParams;
                    tempwebview.setLayoutParams(linearParams);
                    tempwebview.setHorizontalScrollBarEnabled(false);

                    tempwebview.setBackgroundColor(Color.TRANSPARENT);
                    if (getWebCacheType() == 1) {
                        tempwebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        System.out.println(" webview ..cache 1 - c");
                    } else {
                        tempwebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        tempwebview.getSettings().setAppCacheEnabled(true);
                        System.out.println(" webview ..cache 2 - c");
                    }
                    tempwebview.getSettings().setAppCacheEnabled(false);

                    tempwebview.getSettings().setJavaScriptEnabled(true);

                    tempwebview.getSettings().setJavaScriptEnabled(true);
                    tempwebview.getSettings().setAllowFileAccess(true);
                    tempwebview.getSettings().setDomStorageEnabled(true);

                    tempwebview.getSettings().setUseWideViewPort(true);
                    tempwebview.getSettings().setLoadWithOverviewMode(true);

                    tempwebview.getSettings().setSupportZoom(true);
                    tempwebview.getSettings().setBuiltInZoomControls(true);

                    tempwebview.getSettings().setAllowFileAccess(true);

                    tempwebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    tempwebview.getSettings().setSupportMultipleWindows(true);
                    tempwebview.getSettings().setLoadsImagesAutomatically(true);
                    tempwebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                    // As in the unkeyed view, this last branch fixes the cache mode; zoom is
                    // enabled here, unlike in the unkeyed WebView.
                    if (getWebCacheType() == 1) {
                        tempwebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                        System.out.println(" webview ..cache 1 - d");
                    } else {
                        tempwebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        tempwebview.getSettings().setAppCacheEnabled(true);
                        System.out.println(" webview ..cache 2 - d");
                    }

                    // init params
                    tempwebview.getSettings().setDomStorageEnabled(true);
                    tempwebview.getSettings().setAllowFileAccess(true);
                    tempwebview.getSettings().setAppCacheEnabled(true);
                    System.out.println("QuickPay:displayWebViewEx setalert x= " + x + "   y = " + y + "  width = "
                            + width + "   height = " + height);
                }

                // The close button and danmu text are only set up when close type is 1; the button
                // stays hidden after a page sent action 0, because showNativeHomeBtn is then
                // false.
                if (m_closebtn != null && m_nStaticWebCloseType == 1) {
                    m_closebtn.bringToFront();
                    if (showNativeHomeBtn) {
                        m_closebtn.setVisibility(View.VISIBLE);
                    }
                    tryChangeCloseButtonPosition();
                    // The danmu TextView is rebuilt and added after the WebView, so it is drawn
                    // above it.
                    initdanmustr();
                }

                // Page scripts reach jsCallNativeInterface as window.callNative, e.g.
                // callNative.evaluateJsToNative('{"action":5}').
                tempwebview.addJavascriptInterface(new jsCallNativeInterface(), "callNative");
                tempwebview.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // URLs holding this marker string return early here and in
                        // onPageStarted(), so they get no toast or log.
                        if (url.contains("bailingCloseWebview"))
                            return;
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (url.contains("bailingCloseWebview"))
                            return;
                        // indexOf() > 0 needs the host text after the first character, which any
                        // full URL satisfies; a match shows a short Loading toast.
                        if (url.indexOf("loading.gateway.example") > 0) {
                            Toast.makeText(mAppActivity, "Loading\u2026\u2026", Toast.LENGTH_SHORT).show();
                        }
                        System.out.println("QuickPay:pageStart");
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (invokeLuaCallbackHandler("" + objKey, m_gameWebviewConfig.m_gameType, "jscall", url, "") == 1
                                && !url.contains("javanative://game")) {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        if (invokeLuaCallbackHandler("" + objKey, m_gameWebviewConfig.m_gameType, "jscall", uri.toString(), "") == 1
                                && !uri.toString().contains("javanative://game")) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                        return true;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url_str) {
                        System.out.println(("Debug -url_str" + url_str));
                        WebResourceResponse newResponse = getNewResponse(url_str, null);
                        if (newResponse == null) {
                            return super.shouldInterceptRequest(view, url_str);
                        }
                        return newResponse;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                                      WebResourceRequest request) {
                        String url_str = request.getUrl().toString();

                        WebResourceResponse newResponse = getNewResponse(url_str, request);
                        if (newResponse == null) {
                            return super.shouldInterceptRequest(view, url_str);
                        }
                        return newResponse;
                    }

                    //tell the user of ssl errors; the load is cancelled whatever the answer
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        if(error != null)
                        {
                            System.out.println("error111 "+ error.toString());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage("ERRO DE  SSL, CONTINUA A VISITAR?");
                        builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                handler.cancel();
                            }
                        });
                        builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                handler.cancel();
                            }
                        });
                        builder.create().show();
                    }
                });

                tempwebview.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onCreateWindow(WebView view, boolean isDialog,
                                                  boolean isUserGesture, Message resultMsg) {
                        System.out.println(" setWebChromeClient 2");
                        // Popup links also go to Lua; when Lua returns anything but 1 the popup
                        // loads the URL itself, without extraHeaders, whereas the main keyed view
                        // leaves such URLs unloaded.
                        WebView webView = new WebView(mAppActivity);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setSupportMultipleWindows(true);
                        view.addView(webView);
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(webView);
                        resultMsg.sendToTarget();

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view,
                                                                    String url) {
                                if (invokeLuaCallbackHandler("" + objKey, m_gameWebviewConfig.m_gameType, "jscall", url, "") == 1) {
                                    return super.shouldOverrideUrlLoading(view, url);
                                }
                                view.loadUrl(url);
                                return true;
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Every console line is forwarded to Lua on the GL thread as a consolelog
                        // message, after the load-progress checks below.
                        String strMessage = consoleMessage.message();
                        String strLevel = consoleMessage.messageLevel().toString();
                        String strLine = "" + consoleMessage.lineNumber();
                        String strSourceId = consoleMessage.sourceId();
                        // For URLs counted as games, the second console line containing LoadScene
                        // marks the game as loaded: the count goes 1, then 2, which fires both
                        // finished events and resets the count to 0, so a later pair fires them
                        // again.
                        if (getCurShowH5Game(m_sCurShowGameUrl)) {
                            if (strMessage != null && strMessage.contains("LoadScene")) {
                                m_nCurLoadSceneCount = m_nCurLoadSceneCount + 1;
                            }
                            if (m_nCurLoadSceneCount >= 2) {
                                mAppActivity.register_appsflyer_event("H5-Game-web-Finished-" + m_nShowGameID);
                                mAppActivity.register_appsflyer_event("H5-Game-web-Finished-All");
                                m_nCurLoadSceneCount = 0;
                                m_curLoadH5GameSuc = true;
                            }
                        }
                        // A gameLoadingEnded line sets the success flag for any page, counted as a
                        // game or not.
                        if (!TextUtils.isEmpty(strMessage) && strMessage.contains("gameLoadingEnded")) {
                            m_curLoadH5GameSuc = true;
                        }
                        String strUrl = "consolelog://messageLevel=" + strLevel + "&line=" + strLine + "&sourceid=" + strSourceId;
                        invokeLuaCallbackHandler("" + objKey, m_gameWebviewConfig.m_gameType, "consolelog", strUrl, strMessage);
                        return super.onConsoleMessage(consoleMessage);
                    }

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        Log.e("WebViewTools", "onReceivedTitle => title = " + title);
                        super.onReceivedTitle(view, title);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                    }
                });
            }
        });
    }

    /**
     * Loads a URL into the keyed WebView on the UI thread; an unknown key does nothing, and the
     * Lua lifecycle notice is only sent for a known key.
     */
    public void updateWebViewExURL(final String url,final int objKey)
    {
        System.out.println("QuickPay:updateWebViewExURL funciton= " + url);

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("QuickPay:updateWebViewExURL url 1= " + url);
                WebView tempwebview = m_webviewMap.get(objKey);
                if (tempwebview != null) {
                    System.out.println("QuickPay:updateWebViewExURL funciton begin= " + url);
                    // A new load clears the LoadScene count and success flag, so
                    // getCurLoadH5GameSuc() reports false until the new page signals it has
                    // loaded.
                    m_sCurShowGameUrl = url;
                    m_nCurLoadSceneCount = 0;
                    m_curLoadH5GameSuc = false;
                    // Loaded without extraHeaders, unlike the unkeyed view.
                    tempwebview.loadUrl(url);
                    // Start events fire only for game URLs, e.g. with game id 12 the names are
                    // H5-Game-Web-Start-12 and H5-Game-Web-Start-All.
                    if(getCurShowH5Game(url)) {
                        if(mAppActivity != null)
                        {
                            mAppActivity.register_appsflyer_event("H5-Game-Web-Start-"+m_nShowGameID);
                            mAppActivity.register_appsflyer_event("H5-Game-Web-Start-All");
                        }
                    }
                    // Lua hears webviewlife with onwebviewinit as the url field and the URL as
                    // data; not being a jscall, it is queued on the GL thread.
                    invokeLuaCallbackHandler("" + objKey, m_gameWebviewConfig.m_gameType, "webviewlife", "onwebviewinit", url);
                }
            }
        });
    }

    /**
     * Empty URLs are ignored; the progress dialog appears only while the WebView is visible, and
     * onPageFinished() removes it.
     */
    public void updateWebViewExURL(final String url) {
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                System.out.println("updateWebViewExURL url 2= " + url);
                if (m_webView != null && url.length() > 0) {
                    if(m_webView.getVisibility() == View.VISIBLE)
                      showProgress("Loading...");

                    m_webView.loadUrl(url, extraHeaders);
                }
            }
        });
    }


    /**
     * Detaches the view before destroying it, since a destroyed WebView must no longer be in the
     * view hierarchy; m_webView is cleared, so later unkeyed calls do nothing until
     * displayWebViewEx() runs again.
     */
    public void removeWebViewEx(){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("removeWebViewEx ======");

                if(m_webView != null) {
                    if(m_webLayout != null){
                      m_webLayout.removeView(m_webView);
                    }

                    m_webView.destroy();
                    m_webView.clearFocus();
                    m_webView = null;
                }
            }
        });
    }

    /**
     * Static wrappers let native code drive the danmu without holding an instance; they do nothing
     * before the constructor has run.
     */
    public static void startAndroidDanmu(){

        if(WebViewTools.getInstance() != null) {
            WebViewTools.getInstance().startDanmu();
        }
    }

    public static void stopAndroidDanmu(){
        if(WebViewTools.getInstance() != null) {
            WebViewTools.getInstance().stopDanMu();
        }
    }

    /**
     * The JSON is kept only once an instance exists; since getDanmuData() parses it on every step,
     * new data takes effect with the next entry shown.
     */
    public static void setAndroidDanmDataStr(String strJson){
        System.out.println(" strJson="+strJson);
        if(WebViewTools.getInstance() != null) {
            m_webViewDanMuJsonStr = strJson;
        }
    }

    /**
     * Reapplies the constructor's placement with the current m_nWebViewCloseScreenType, except
     * that the top margin for type 1 is -13 px here against -15 px there; it edits the button's
     * existing params object in place and runs inside displayWebViewEx()'s UI task.
     */
    public void tryChangeCloseButtonPosition(){
        FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams)m_closebtn.getLayoutParams();
        if(m_nWebViewCloseScreenType == 1)
        {
            param2.gravity = Gravity.RIGHT | Gravity.TOP;
            param2.setMargins(0,-13,0,0);
            m_closebtn.setRotation(0);
        }
        else {
            param2.gravity =  Gravity.LEFT | Gravity.TOP;
            param2.setMargins(-10,0,0,0);
            m_closebtn.setRotation(-90);
        }
    }
    /**
     * Replaces any previous danmu TextView with a new one: white, 15 sp, centred at the top 50 px
     * down, and added last so it sits above the WebViews already in the layout.
     */
    public void initdanmustr(){
            if(m_danmuText != null)
            {
                m_webLayout.removeView(m_danmuText);
                m_danmuText = null;
            }
            if(m_danmuText == null) {
                m_danmuText = new TextView(mAppActivity);
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                param.gravity = Gravity.CENTER | Gravity.TOP;
                param.setMargins(0,50, 0, 0);
                m_danmuText.setTextColor(Color.WHITE);
                m_webLayout.addView(m_danmuText, param);
                m_danmuText.setTextSize(15);
            }
    }

    /**
     * Shows one entry and chains the next: nextDanmu() runs after showSeconds seconds on the UI
     * thread, where this Handler is created. The life field is read as a long, so e.g. 3 waits
     * 3000 ms.
     */
    public void todoshowDanmu(final String str,final float showSeconds){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(m_danmuText != null) {


                    m_danmuText.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           nextDanmu();
                        }
                    }, (int) showSeconds * 1000);

                    m_danmuText.setText(str);
                }
            }
        });
    }
    /**
     * Returns the most recently constructed instance, or null before any.
     */
    public static WebViewTools getInstance(){
        return m_webviewtoolsinstance;
    }

    /**
     * Needs at least two characters, the length of "[]", before parsing; an empty string or bad
     * JSON yields null, which the callers treat as no entries.
     */
    public JSONArray getDanmuData(){
        String danmuJson = WebViewTools.m_webViewDanMuJsonStr;
        JSONArray array = null;
        try {
            if (danmuJson.length() >= 2) {
                array = new JSONArray(danmuJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Clears the stop flag and shows the entry at the current index, which then schedules the
     * following ones.
     */
    public void startDanmu(){
        System.out.println("startDanmu");
        m_stopDanmu = false;
        nextDanmu();
    }

    /**
     * Sets the index to the entry count, e.g. 4 for 4 entries, so the next nextDanmu() wraps to 0;
     * the flag ends the chain at its next step.
     */
    public void stopDanMu(){
        m_stopDanmu = true;
        JSONArray tempData = getDanmuData();
        m_danmuRunIdx = tempData != null ? tempData.length() : 0;
        if(m_danmuText != null) {
            m_danmuText.setVisibility(View.GONE);
        }
    }
    /**
     * Shows the entry at m_danmuRunIdx, wrapping to 0 past the end, then advances the index even
     * when nothing was shown. Each entry is an object with text and life fields, so with 3 entries
     * the order runs 0, 1, 2, 0 and so on.
     */
    public void nextDanmu(){
        JSONObject obj = null;
        String str = "";
        JSONArray tempData = getDanmuData();
        try {
            System.out.println(" m_danmuRunIdx = "+m_danmuRunIdx);
            if(tempData != null) {
                if (m_danmuRunIdx >= tempData.length())
                    m_danmuRunIdx = 0;
                if (m_danmuRunIdx < tempData.length() && !m_stopDanmu) {
                    obj = tempData.getJSONObject(m_danmuRunIdx);
                    str = obj.optString("text");
                    todoshowDanmu(str, obj.optLong("life"));
                }else{
                    System.out.println(" m_danmuRunIdx = stop "+m_stopDanmu);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        m_danmuRunIdx = m_danmuRunIdx + 1;
    }

    /**
     * The field initializer runs on the caller's thread when this Runnable is built; run() falls
     * back to the m_webViewKey view, and only when neither exists to the unkeyed m_webView.
     * Content goes in with a null base URL, so relative links in it have nothing to resolve
     * against.
     */
    public void updateWebViewExContent(final String content,final int objKey){
        mAppActivity.runOnUiThread(new Runnable() {
            WebView webview = m_webviewMap.get(objKey);

            @Override
            public void run() {
                Log.d("webviewContent", content);
                if(webview == null)
                    webview = m_webviewMap.get(m_webViewKey);

                // Empty content is skipped for keyed views but still loaded into the unkeyed
                // fallback.
                if(webview != null && content.length() > 0)
                    webview.loadDataWithBaseURL(null,content,"text/html", "UTF-8", null);
                else if(webview == null && m_webView != null) {
                    m_webView.loadDataWithBaseURL(null,content,"text/html", "UTF-8", null);
                }
            }
        });
    }

    /**
     * Loads HTML text into the unkeyed WebView; empty content or no view does nothing.
     */
    public void updateWebViewExContent( final String content){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("webviewContent", content);

                if(m_webView != null && content.length() > 0) {
                    m_webView.loadDataWithBaseURL(null,content,"text/html", "UTF-8", null);
                }
            }
        });
    }

    /**
     * Hiding uses INVISIBLE, which keeps the view's space in the layout, and also closes the
     * progress dialog.
     */
    public void setWebViewExVisible(final boolean bVisible){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("webViewSetVisible",String.valueOf(bVisible));
                System.out.println("setWebViewExVisible   bVisible = " + bVisible);
                if(m_webView != null){
                    int visibility = View.INVISIBLE;
                    if(bVisible){
                        visibility = View.VISIBLE;
                    }else{
                        removeProgress();
                    }

                    m_webView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Unknown keys are ignored; unlike the unkeyed variant this leaves the progress dialog alone.
     */
    public void setWebViewExVisible(final boolean bVisible, final int objKey){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("webViewSetVisible",String.valueOf(bVisible));
                System.out.println("setWebViewExVisible   bVisible = " + bVisible);
                WebView webView = m_webviewMap.get(objKey);
                if(webView != null){
                    int visibility = View.INVISIBLE;
                    if(bVisible){
                        visibility = View.VISIBLE;
                    }
                    System.out.println("setWebViewExVisible   visibility = " + visibility);
                    webView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Detaches, destroys and forgets the view for objKey; m_currentWebview, m_webViewHall and
     * m_webViewKey keep their values.
     */
    public void removeWebViewEx(final int objKey){
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("removeWebViewEx ======");

                WebView webView = m_webviewMap.get(objKey);
                if(webView != null) {
                    if(m_webLayout != null){
                        m_webLayout.removeView(webView);
                    }
                    webView.destroy();
                    webView.clearFocus();
                    m_webviewMap.remove(objKey);

                }
            }
        });
    }

    /**
     * Returns true when the key was consumed. A visible unkeyed WebView takes every key: a back
     * press first dismisses a showing progress dialog, later ones step back through history.
     * Otherwise back goes to the last created keyed view, which steps back while history exists
     * and, at its first page, has WebBrowser_Close sent to the native side after 100 ms on the GL
     * thread.
     */
    public boolean onWebViewKeyDown(final int keyCode)
    {
        if(m_webView != null)
        {
            System.out.println("WebView visible: " + m_webView.getVisibility());
            if(m_webView.getVisibility() == View.VISIBLE )
            {
                if(mWebViewProgressDialog != null && mWebViewProgressDialog.isShowing())
                    mWebViewProgressDialog.dismiss();
                else
                {
                    if(m_webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK)
                      m_webView.goBack();
                }

                return true;
            }
        }

        // 0 is read as no keyed WebView created yet.
        if(m_webViewKey != 0) {
            WebView tempwebview = m_webviewMap.get(m_webViewKey);
            if (tempwebview != null && tempwebview.getVisibility() == View.VISIBLE && tempwebview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
                tempwebview.goBack();
                return true;
            }
            else if(tempwebview != null && keyCode == KeyEvent.KEYCODE_BACK) {
                // The Handler binds to the calling thread's Looper, so this must be called on a
                // thread that has one, such as the UI thread delivering key events.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                AndroidNDKHelper.SendMessageWithParameters("WebBrowser_Close", null);
                            }
                        });
                    }
                }, 100);
                return true;
            }
        }
        // False lets the activity handle the key, e.g. back with no visible WebView.
        return false;
    }

    /**
     * Returns a replacement response, or null to let WebView fetch normally. Lobby URLs are never
     * replaced, a null request from the String overload returns null, and otherwise
     * getLocalCache() is asked only when m_load_local_file is 1.
     */
    private WebResourceResponse getNewResponse(String url, WebResourceRequest request) {
        if (url.contains("https://main.lobby.example")
                || url.contains("mirror.lobby.example") ) {
            // 如果是联机平台的, 就不走拦截
            return null;

        } else {
            if (request == null) {
                return null;
            }
             if(m_load_local_file == 1)
             {
                 WebResourceResponse res = getLocalCache(url);
                 if (res != null)
                     return res;
             }else
             {
                 System.out.println(" m_load_local_file == 0 !");
             }
        }
        return null;
    }


    /**
     * Keeps a copy made by serialising and parsing the config, so later edits to the caller's
     * object are not seen. A null config becomes the text null, which fails to parse, so the
     * previous copy stays. The X-Requested-With header then takes the held packagename, or an
     * empty string when no config is held.
     */
    public void setZFuHfivelianjieconfig(JSONObject pHfiveWebConfig) {

        System.out.println("Debug0 setZFuHfivelianjieconfig");
        if(pHfiveWebConfig != null) {
            System.out.println("Debug0 ZFuHfivelianjieconfig" + pHfiveWebConfig);
            System.out.println("Debug0 ZFuHfivelianjieconfig length" + pHfiveWebConfig.length());
        }

        try {
            m_pHfiveWebConfig = new JSONObject(String.valueOf(pHfiveWebConfig));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(extraHeaders != null) {
            extraHeaders.put("X-Requested-With", getZfHfivelianjiePackageName());
            System.out.println("Debug extraHeaders = " + extraHeaders.toString());
        }
    }

    /**
     * optInt gives 0 for a missing or non-numeric lanjie value, the same as holding no config.
     */
    public int getZfHfiveLanjieType() {

        if (m_pHfiveWebConfig != null) {
            return m_pHfiveWebConfig.optInt("lanjie");
        }
        return 0;
    }

    /**
     * optJSONArray returns null when domain is missing or not an array.
     */
    public JSONArray getZfHfivelianjieDomain() {
        if (m_pHfiveWebConfig != null) {
            return m_pHfiveWebConfig.optJSONArray("domain");
        }
         return null;
    }

    /**
     * optString returns an empty string for a missing key, so a held config without packagename
     * gives "".
     */
    public String getZfHfivelianjiePackageName() {
        if (m_pHfiveWebConfig != null) {
            String strPackageName = m_pHfiveWebConfig.optString("packagename");
            if(strPackageName != null) {
                System.out.println("Debug strPackageName=" + strPackageName);
                return strPackageName;
            }
        }
        return "";
    }

    /**
     * Creates the dialog once, cancelable with back, and reuses it; a call while it shows only
     * updates the message. It is called from UI-thread tasks and WebViewClient callbacks.
     */
    public void showProgress(String strInfo){


        if(mWebViewProgressDialog == null) {
            mWebViewProgressDialog = new ProgressDialog(mAppActivity, 0);
            mWebViewProgressDialog.setCancelable(true);
        }
        if(mWebViewProgressDialog.isShowing())
        {
            mWebViewProgressDialog.setMessage(strInfo);
        }
        else
        {
            mWebViewProgressDialog.setMessage(strInfo);
            mWebViewProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog if it is showing; does nothing before showProgress() has created it.
     */
    public void removeProgress(){
        if(mWebViewProgressDialog == null)
            return;

        if(mWebViewProgressDialog.isShowing())
        {
            mWebViewProgressDialog.dismiss();
        }
    }

    /**
     * Only WebViews created afterwards see the change, since the mode is read during setup; the
     * result is always true.
     */
    public static boolean setWebCacheType(int nType){
          nWebCacheMode = nType;
          return true;
    }

    public static int getWebCacheType(){
          return nWebCacheMode;
    }

    /**
     * Clears cache, history and form data through the unkeyed WebView; does nothing when that view
     * does not exist, and clearCache(true) also removes the cache files on disk.
     */
    public void clearWebCache(){
        if(m_webView != null){
            m_webView.clearCache(true);
            m_webView.clearHistory();
            m_webView.clearFormData();
        }
    }

    /**
     * Serves the bundled asset loading_bg.jpg for .jpg URLs containing loading_bg or the fixed id
     * string below; && binds tighter than ||, so each name must come with .jpg. If the asset
     * cannot be opened the error is logged and null is returned, leaving the request to the
     * network.
     */
    public  WebResourceResponse getLocalCache(String url){

        WebResourceResponse response = null;

        if(url.contains(".jpg"))
        {
            Log.e("Slot", url);
        }
        if( url.contains("loading_bg") && url.contains(".jpg") || url.contains("9cadd220-d565-4909-890d-65edae9967e0") && url.contains(".jpg") )
        {
            try {
                InputStream inputStream = mAppActivity.getAssets().open("loading_bg.jpg");
                response = new WebResourceResponse("image/jpeg", "UTF-8", inputStream);
                return response;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void setH5cachePath(String strPath){
        m_staticH5gamePath = strPath;
        Log.d("webview","set H5 path  "+ strPath);
    }

    /**
     * Read each time a keyed WebView is displayed: 1 shows the home button there, 0 leaves it
     * hidden.
     */
    public static void showWebCloseBtn(int nType){

        m_nStaticWebCloseType = nType;
        Log.d("webview","showWebCloseBtnh  "+ nType);
    }

    /**
     * 1 places the button top-right and unrotated, any other value top-left and rotated; it
     * applies from the next keyed display through tryChangeCloseButtonPosition().
     */
    public static void showWebClosePositionBtn(int nShowPosition){

        m_nWebViewCloseScreenType = nShowPosition;
        Log.d("webview","showWebClosePositionBtn  "+ nShowPosition);
    }

    /**
     * A null value is ignored and the previous content kept; the same holds for the two setters
     * below.
     */
    public static void setH5GamesupportApkCacheContent(String strContent){
        if(strContent != null) {
            m_supportApkCacheContent = strContent;
            Log.d("webview", "setH5GamesupportApkCacheContent  "+ strContent);
        }
    }

    public static void setnotSupportCacheContent(String strContent){
        if(strContent != null) {
            m_snotSupportCacheContent = strContent;
            Log.d("webview", "setnotSupportCacheContent  "+ strContent);
        }
    }

    public static void seth5gameloadinglogo(String strpath){
        if(strpath != null) {
            m_sLoadingLogo = strpath;
            Log.d("webview", "seth5gameloadinglogo  "+ strpath);
        }
    }

    /**
     * 1 lets getNewResponse() substitute bundled assets; any other value only logs on each
     * request.
     */
    public static void setH5gameoad_local_file(int nLoadType){
        m_load_local_file = nLoadType;
        Log.d("webview", "setH5gameoad_local_file  "+ nLoadType);
    }

    /**
     * The id is appended to event names, e.g. 12 gives H5-Game-Web-Start-12 and
     * H5-Game-web-Finished-12.
     */
    public static void setH5GameShowGameID(int nGameID){
        m_nShowGameID = nGameID;
        Log.d("webview", "setH5GameShowGameID  "+ m_nShowGameID);
    }

    public static int getH5GameShowGameID(){
        return m_nShowGameID;
    }

    /**
     * A URL counts as a game when it contains tigergameslot; only such URLs get the start and
     * finished events and the LoadScene count.
     */
    public static boolean getCurShowH5Game(String strUrl){
        Log.e("WebViewTools", strUrl);
        if(strUrl != null && strUrl.contains("tigergameslot"))
        {
            return true;
        }
        return  false;
    }

    /**
     * True after two LoadScene console lines or a gameLoadingEnded line since the last keyed URL
     * load.
     */
    public static boolean getCurLoadH5GameSuc(){
        return m_curLoadH5GameSuc;
    }

    /**
     * Asks the hall page to evaluate the given script asynchronously and returns the status known
     * now, so the first call returns 0 and callers poll. Once the callback has run, the result
     * text true gives 2 and any other text, e.g. false or null, gives 1. A non-zero status sends
     * no new query until a new hall WebView resets it.
     */
    public static int getCurWebVSupportJoinHallGame(final String strJsCallfinal)
    {
        System.out.println(" strJsCall = "+strJsCallfinal);

        if(m_webViewHall != null && m_nCurH5HallLoadStatus == 0)

        {
            mStaticAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_webViewHall.evaluateJavascript(strJsCallfinal, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            System.out.println("getCurWebVSupportJoinHallGame.." + value);
                            if (value.equals("true")) {
                                m_nCurH5HallLoadStatus = 2;
                            } else {
                                m_nCurH5HallLoadStatus = 1;
                            }
                        }
                    });

                }
            });
        }
        return  m_nCurH5HallLoadStatus;
    }


    /**
     * While 1, the next keyed WebViews created become the hall WebView; the flag stays set until
     * changed here.
     */
    public static void setNeedRecordWebViewHall(int nType){
        m_nCurRecordWebViewHall = nType;
        Log.d("webview", "setNeedRecordWebViewHall  "+ m_nCurRecordWebViewHall);
    }

    /**
     * Replaces the whole config, dropping earlier key values; the game type becomes the second
     * field of every Lua message.
     */
    public static void createGameWebConfig(String strGameType){

        Log.e("WebViewTools", "createGameWebConfig  gameType= " + strGameType);
        m_gameWebviewConfig = new GameWebviewConfig();
        m_gameWebviewConfig.m_gameType = strGameType;
    }

    /**
     * Stores or overwrites the value for strKey; any exception is logged and the map left as it
     * was.
     */
    public static void setGameWebViewConfigKeyValue(String strKey, String strValue){

        try {
            Log.e("WebViewTools", "setGameWebViewConfigKeyValue  paramKey= " + strKey + "  paramValue = " + strValue);
            m_gameWebviewConfig.m_config.put(strKey, strValue);
        } catch (Exception e) {
            Log.e("WebViewTools", "getGameWebViewConfigKeyValue failed for : " + strKey);
        }
    }

    /**
     * A missing key returns null from the map; the empty string is only returned if the lookup
     * throws.
     */
    public static String getGameWebViewConfigKeyValue(String strKey){
        try {
            return m_gameWebviewConfig.m_config.get(strKey);
        } catch (Exception e) {
            Log.e("WebViewTools", "getGameWebViewConfigKeyValue failed for : " + strKey);
        }
        return "";
    }

    /**
     * Releases the previously held Lua function reference before keeping the new one, so each
     * reference is released once; errors from the release are ignored, and 0 sends later calls to
     * the global Lua function.
     */
    public static void setLuaCallbackHandler(int luaCallbackHandler){
        Log.e("WebViewTools", "setLuaCallbackHandler : luaCallbackHandler = " + luaCallbackHandler);
        if(m_nLuaCallbackHandler != 0){
            try {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(m_nLuaCallbackHandler);
            }catch (Exception e){
            }
        }
        m_nLuaCallbackHandler = luaCallbackHandler;
    }

    public static int invokeLuaCallbackHandler(String strSingleID,String strGameType,String strType,String strUrl, String strResData){
        int ret = -1;
        if(strSingleID == null)
            strSingleID = "";
        if(strGameType == null)
            strGameType = "";
        if(strType == null)
            strType = "";
        if (strUrl == null)
            strUrl = "";
        if(strResData == null)
            strResData = "";
        final String sendStr = strSingleID + "|;," +  strGameType + "|;," + strType + "|;," + strUrl + "|;," + strResData;

        if(strType.equals("jscall")) {
            if(m_nLuaCallbackHandler != 0) {
                ret = Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_nLuaCallbackHandler, sendStr);
                Log.d(TAG, "invokeLuaCallbackHandler: ret = " + ret);
            }
            else
            {
               ret = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("java_call_lua_webview_commu", sendStr);
                Log.d(TAG, "invokeLuaCallbackHandler: ret = " + ret);
            }
        }
        else{
            // The handler is read inside the GL task, so one registered in the meantime receives
            // the message.
            mStaticAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if(m_nLuaCallbackHandler != 0) {
                        int ret = Cocos2dxLuaJavaBridge.callLuaFunctionWithString(m_nLuaCallbackHandler, sendStr);
                        Log.d(TAG, "invokeLuaCallbackHandler: ret = " + ret);
                    }
                    else
                    {
                        int ret = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("java_call_lua_webview_commu", sendStr);
                        Log.d(TAG, "invokeLuaCallbackHandler: ret = " + ret);
                    }
                }
            });
        }
        return ret;
    }

    public static String invokeJsInWebview(final String webviewIdStr, final String jsString, final String callbackNotifyName){
        Log.e("invokeJsInWebview", "invokeJsInWebview");

        final int finalObjKey = Integer.parseInt(webviewIdStr);
        mStaticAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView tempwebview = m_webviewMap.get(finalObjKey);
                if (tempwebview != null) {
                    tempwebview.evaluateJavascript(jsString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            String javaJS_ret = value;
                            if (javaJS_ret == null) {
                                javaJS_ret = "";
                            }
                            invokeLuaCallbackHandler(webviewIdStr, m_gameWebviewConfig.m_gameType, "cmdcallback", "cmdcall://notifyname=" + callbackNotifyName, javaJS_ret);
                        }
                    });
                }
            }
        });
        return "success,wait notify";
    }



    /**
     * Reloads the keyed WebView on the UI thread; an unknown id or no activity does nothing, and a
     * non-numeric id throws NumberFormatException.
     */
    public static void refreshWebview(final  String webviewIdStr){
        int nObjKey = Integer.parseInt(webviewIdStr);
        Log.e("Webviewtools", "webviewIdStr = " + webviewIdStr);
        final WebView webView = m_webviewMap.get(nObjKey);

        if(webView == null)
            return;

        if(mStaticAppActivity == null)
            return;

        mStaticAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    /**
     * 0 hides the layout. 2 removes the current WebView from the layout, where it stays in the map
     * and in m_currentWebview, hides the layout only when such a view was present, and hides the
     * button. Any other value shows the layout, the button unless suppressed, and the current
     * WebView, then calls the page's evaluateNativeToJS with an empty string.
     */
    public static void showLayoutVisible(final int visible)
    {
        Log.e("WebViewTools", "showLayoutVisible  visible = " +visible);
        mStaticAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webLayout != null) {
                    if (visible == 0) {
                        m_webLayout.setVisibility(View.INVISIBLE);
                    }
                    else if(visible == 2){
                        if(m_currentWebview != null)
                        {
                            m_webLayout.removeView(m_currentWebview);

                            m_webLayout.setVisibility(View.INVISIBLE);
                        }
                        if(m_closebtn != null)
                            m_closebtn.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        m_webLayout.setVisibility(View.VISIBLE);
                        if (m_closebtn != null && showNativeHomeBtn) {
                            m_closebtn.setVisibility(View.VISIBLE);
                        }
                        if(m_currentWebview != null)
                        {
                            m_currentWebview.setVisibility(View.VISIBLE);
                            m_currentWebview.requestLayout();
                            m_currentWebview.invalidate();
                            m_currentWebview.loadUrl("javascript:evaluateNativeToJS('" + "" + "')");
                        }
                    }
                }
            }
        });
    }


    public static void evaluateNativeToJS(final String msg)
    {
        mStaticAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns msg into a quoted JS string literal, e.g. a"b becomes
                // "a\"b", so quotes and backslashes stay inside the argument; nothing happens
                // without a current WebView.
                if(m_currentWebview != null) {
                    // pass the message as a quoted JS string literal
                    m_currentWebview.loadUrl("javascript:evaluateNativeToJS(" + JSONObject.quote(msg) + ")");
                }
            }
        });
    }

    /**
     * Forwards the SDCardTool info text to Lua as query_scard_info, queued on the GL thread; empty
     * info sends nothing.
     */
    public static void querySDCardInfo(){

       String sSdcardInfos = SDCardTool.getSDCardInfo(mStaticAppActivity.getBaseContext());
        if(!TextUtils.isEmpty(sSdcardInfos)){
            invokeLuaCallbackHandler("", m_gameWebviewConfig.m_gameType, "query_scard_info", "", sSdcardInfos);
       }
    }

    /**
     * Clears web storage, two WebView databases and all cookies on the calling thread, then on the
     * UI thread clears the HTTP cache, deletes the app cache directory and reports SD card info to
     * Lua.
     */
    public static void cleanWebViewCache()
    {
        WebStorage.getInstance().deleteAllData();
        mStaticAppActivity.deleteDatabase("webview.db");
        mStaticAppActivity.deleteDatabase("webviewCache.db");


        // From API 22 cookie removal goes through CookieManager and flush(); older releases wrap
        // it in CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(mStaticAppActivity.getBaseContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        mStaticAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clearCache(true) clears the cache shared by all of the app's WebViews, so a
                // temporary view is enough and is destroyed straight after.
                WebView webView = new WebView(mStaticAppActivity.getBaseContext());
                webView.clearCache(true);
                webView.destroy();

                deleteFile(mStaticAppActivity.getCacheDir().getAbsoluteFile());

                String sSdcardInfos = SDCardTool.getSDCardInfo(mStaticAppActivity.getBaseContext());
                if(!TextUtils.isEmpty(sSdcardInfos)){
                    invokeLuaCallbackHandler("", m_gameWebviewConfig.m_gameType, "query_scard_info", "", sSdcardInfos);
                }
            }
        });

    }

    /**
     * Deletes depth-first, since a directory can only be removed once it is empty; results of
     * delete() are ignored, so anything that cannot be removed stays without notice.
     */
    public static void deleteFile(File file) {

        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        }
    }
    /**
     * An inner class, so each bridge object reaches the owning instance's activity; WebView calls
     * its methods on a background thread, hence the posts to the UI and GL threads.
     */
    public class jsCallNativeInterface
    {
        @JavascriptInterface
        public void evaluateJsToNative(String object)
        {
            Log.e("WebViewTools", object);
            // Calls within 2000 ms of the last accepted one are dropped, e.g. a second tap 800 ms
            // later is ignored; clicktime is static, so the window spans all WebViews.
            if (System.currentTimeMillis() - clicktime < 2000L) {
                Log.e("WebViewTools", "click so quickly");
                return;
            }
            clicktime = System.currentTimeMillis();

            JSONObject detailObject;
            try
            {
                detailObject = new JSONObject(object);
                // A JSON object with an integer action is expected; bad JSON or a missing action
                // is logged, and the call still hides the layout and reaches Lua below.
                int nType = detailObject.getInt("action");
                // Action 0 hides the home button, stops later displays from showing it, and
                // returns without hiding the layout or telling Lua.
                if(nType == 0)
                {
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(m_closebtn != null)
                            {
                                m_closebtn.setVisibility(View.GONE);
                            }
                            showNativeHomeBtn = false;
                        }
                    });
                    return;
                }else if(nType == 5)
                {
                    // Action 5 closes the current WebView like the home button; the native notice
                    // is sent from this thread, and the layout hiding and Lua forwarding below
                    // still follow.
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(m_closebtn != null)
                            {
                                m_closebtn.setVisibility(View.GONE);
                            }
                            if(m_currentWebview != null)
                            {
                                m_webLayout.removeView(m_currentWebview);
                                m_currentWebview = null;
                            }
                        }
                    });
                    AndroidNDKHelper.SendMessageWithParameters("NtfHFiveWebClose", new JSONObject());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every action but 0 hides the whole layout.
            mAppActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(m_webLayout != null)
                    {
                        m_webLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // The page's raw JSON goes to Lua with empty id and url fields, e.g.
            // |;,tggame|;,html_to_java_to_lua|;,|;,{"action":3}, always through the global Lua
            // function rather than a registered handler.
            final String sendStr = "|;," + m_gameWebviewConfig.m_gameType + "|;," + "html_to_java_to_lua" + "|;," + "" + "|;," + object;
            mAppActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    int ret = Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("java_call_lua_webview_commu", sendStr);
                    Log.d(TAG, "invokeLuaCallbackHandler: ret = " + ret);
                }
            });
        }

        @JavascriptInterface
        public void evaluateNativeToJS(){
        }

    }



    /**
     * Per-game settings, replaced as a whole by createGameWebConfig(); m_config holds free-form
     * string pairs and m_gameType is tggame until set.
     */
    public   static class GameWebviewConfig{
        public Map<String,String> m_config = new HashMap<>();
        public String m_gameType = "tggame";
    }
}
