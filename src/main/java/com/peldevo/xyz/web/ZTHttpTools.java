/*
 * Runs a Cocos2d-x game's HTTP work on a pool of worker threads and reports results to native code
 * on the GL thread. addTask reads reqType from a request JSON object and queues one matching
 * routine: a GET download, a multipart upload, a fire-and-forget event, or a notice request that
 * may show a dialog. Downloads and uploads write responseCode, MemberBufferStr and ResponseData
 * back into the caller's own JSON object and post it through AndroidNDKHelper with runOnGLThread.
 * Resource downloads also post progress copies along the way. The pool and the activity are the
 * shared state, and destroy stops the pool from taking new work.
 */
package com.peldevo.xyz.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ZTHttpTools {
    public static final int RESULT_TYPE_REQUEST_SUCCSESS = 0;
    public static final int RESULT_TYPE_REQUEST_FAIL = 1;
    public static final int RESULT_TYPE_REQUEST_TIMEOUT = 2;

    /**
     * These reqType values are the only ones addTask dispatches; any other value gets no callback
     * at all.
     */
    public static final int kHttpRequestEvent = 5;
    public static final int kHttpRequestFileUpLoad = 4;
    public static final int kHttpRequestMemoryDownload = 3;

    public static final int kHttpRequestTxt = 6;

    public static final int kHttpRequestAreaCode = 7;

    /**
     * Core and maximum sizes are both 10, so the pool never grows past 10 threads. Up to 20 more
     * tasks wait in the queue. When the queue is full, DiscardOldestPolicy drops the oldest
     * waiting task, and that task's caller then never receives a response.
     */
    private static final int COUNT_HTTP_THREAD = 10;

    private static final int MAX_COUNT_HTTP_THREAD = 10;

    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * The context for both posting targets (runOnGLThread, runOnUiThread) and for the dialog
     * builder. Every callback path dereferences it.
     */
    private Cocos2dxActivity mActivity = null;

    public ZTHttpTools(Cocos2dxActivity activity) {
        this.mActivity = activity;

        // Both branches build the same pool. allowCoreThreadTimeOut needs API level 9, which is
        // above FROYO. On those versions idle core threads also exit after 60 s, so an idle pool
        // shrinks to zero threads.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            threadPoolExecutor = new ThreadPoolExecutor(COUNT_HTTP_THREAD, MAX_COUNT_HTTP_THREAD, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(MAX_COUNT_HTTP_THREAD * 2), new ThreadPoolExecutor.DiscardOldestPolicy());
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        } else {
            threadPoolExecutor = new ThreadPoolExecutor(COUNT_HTTP_THREAD, MAX_COUNT_HTTP_THREAD, 60, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(MAX_COUNT_HTTP_THREAD * 2), new ThreadPoolExecutor.DiscardOldestPolicy());
        }

    }

    public void install(Context context) {


    }

    public static void close() {

    }

    /**
     * Only parsing and dispatch run on the calling thread; the request itself runs on the pool. A
     * numeric reqType also works, because optString converts it. For example, put("reqType", 5)
     * reads back as "5", parses to 5 and matches kHttpRequestEvent. url is read for every type,
     * but the event path uses content instead.
     */
    public void addTask(final JSONObject theJsonData) {
        String reqType = theJsonData.optString("reqType");
        final String url = theJsonData.optString("url");
        // optString returns "" for a missing key, so a missing or non-numeric reqType throws
        // NumberFormatException on the calling thread.
        if (Integer.parseInt(reqType) == kHttpRequestMemoryDownload) {

            threadPoolExecutor.execute(new Runnable() {
                public void run() {
                    get(url, theJsonData);
                }
            });

        } else if (Integer.parseInt(reqType) == kHttpRequestFileUpLoad) {

            threadPoolExecutor.execute(new Runnable() {
                public void run() {
                    post(url, theJsonData);
                }
            });

        } else if (Integer.parseInt(reqType) == kHttpRequestEvent) {
            final String content = theJsonData.optString("content");

            threadPoolExecutor.execute(new Runnable() {
                public void run() {
                    postHttpAction(content);
                }
            });

        } else if (Integer.parseInt(reqType) == kHttpRequestTxt) {
            threadPoolExecutor.execute(new Runnable() {
                public void run() {
                    requestHttpUrl(url);
                }
            });
        } else if (Integer.parseInt(reqType) == kHttpRequestAreaCode) {
            threadPoolExecutor.execute(new Runnable() {
                public void run() {
                    requestHttpAreaCode(url);
                }
            });
        } else {
            System.out.println("Don't know what's the type of this !!!  Error !!!!!!!!!!!!!!!!");
        }


    }

    /**
     * 上传文件
     *
     * @param url
     * @param json
     */
    private void post(String url, JSONObject json) {
        // Both values are comma-separated lists of keys into the same JSON object. Each key's
        // value becomes one multipart part, as a string part for property names or as a file part
        // whose value is a path.
        String propertyNames = json.optString("postPropertyNames");
        String fileNames = json.optString("postFileNames");

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        MultipartEntity mpEntity = new MultipartEntity();

        try {
            String[] propertyNameArray = propertyNames.split(",");
            String[] fileNameArray = fileNames.split(",");
            String temString = "";
            // Empty names, such as the middle entry of "a,,b", are skipped. So are keys whose
            // value is missing or empty. With postPropertyNames "uid,token" and only uid set, the
            // request carries one string part.
            for (int i = 0; i < propertyNameArray.length; i++) {
                temString = propertyNameArray[i];
                if (temString.length() > 0) {
                    temString = json.optString(propertyNameArray[i]);
                    if (temString.length() > 0)
                        mpEntity.addPart(propertyNameArray[i], new StringBody(temString));
                }
            }

            for (int i = 0; i < fileNameArray.length; i++) {
                temString = fileNameArray[i];
                if (temString.length() > 0) {
                    temString = json.optString(fileNameArray[i]);
                    if (temString.length() > 0) {
                        // The path is used as given; it is only opened when the entity is written
                        // during execute. Any failure there lands in the catch below and reports
                        // 444.
                        File file = new File(temString);
                        mpEntity.addPart(fileNameArray[i], new FileBody(file));
                    }

                }
            }
            httpPost.setEntity(mpEntity);// multipart表单
            Log.v("req url", "" + httpPost.getRequestLine());

            // This call blocks the worker thread until the whole exchange completes.
            HttpResponse response = httpclient.execute(httpPost);

            int resCode = response.getStatusLine().getStatusCode();
            // Only a 200 response has its body read and returned in ResponseData. Other status
            // codes are passed through with a fixed failure text. MemberBufferStr is always empty
            // for uploads.
            if (resCode == HttpURLConnection.HTTP_OK) {
                // 获取返回数据
                String content = EntityUtils.toString(response.getEntity());

                sendResultWithCode(json, response.getStatusLine().getStatusCode(), "", content);
            } else {
                sendResultWithCode(json, response.getStatusLine().getStatusCode(), "", "failed to request . search this in HttpManager.java");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 444 is the local code used throughout for a request that threw rather than returning
            // a status. Native code receives it in the same responseCode field as real HTTP codes.
            sendResultWithCode(json, 444, "", "failed to request . search this in HttpManager.java");
        }
        // This sits after the try/catch, so the client's connections are released on both the
        // success and the failure path.
        httpclient.getConnectionManager().shutdown();
    }

    /**
     * Creates or overwrites the file at targetPath. The stream is closed even if the write throws.
     * The IOException then propagates, and get reports it as 444.
     */
    public void createFile(String targetPath, byte[] data) throws IOException {
        FileOutputStream outfile = new FileOutputStream(targetPath);
        try {
            outfile.write(data);
        } finally {
            outfile.close();
        }
    }

    /**
     * get方式 请求http资料
     *
     * @param url  地址
     * @param json json资料
     */
    private void get(String url, JSONObject json) {

        // Any non-empty value marks the request as a resource download. That choice decides both
        // whether progress is sent and which native message the result uses.
        String isResourceDownloader = json.optString("isResourceDownloader");
        // progress is only reported for resource downloads
        boolean needProgress = null != isResourceDownloader
                && isResourceDownloader.length() > 0;

        InputStream httpStream = null;
        HttpURLConnection con = null;

        try {

            con = (HttpURLConnection) new URL(url).openConnection();
            // A timeout in connect or read throws an IOException subclass, so it reports 444
            // through the catch below.
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);

            con.addRequestProperty("Accept-Encoding", "gzip");
            con.setDoInput(true);

            Log.v("HttpManagerl", "(max thread count = " + MAX_COUNT_HTTP_THREAD + ")begin connect url = " + url);
            con.connect();
            int resCode = con.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {

                // total is the header's length: -1 when absent, and the compressed length for
                // gzip. size counts bytes after decoding, so size can exceed total.
                int lengthOfFile = con.getContentLength();
                httpStream = con.getInputStream();

                if (httpStream != null) {
                    String contentEncoding = con.getHeaderField("Content-Encoding");
                    // Wraps the stream only when the server's Content-Encoding is exactly "gzip".
                    if (null != httpStream && null != contentEncoding && "gzip".equals(contentEncoding)) {
                        httpStream = new MultiMemberGZIPInputStream(httpStream);
                    }
                    byte each[] = new byte[1024];
                    int bytesRead = 0;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    int count = 0;
                    int progressCount = 0;

                    while ((bytesRead = httpStream.read(each)) != -1) {
                        count += bytesRead;
                        output.write(each, 0, bytesRead);

                        // A progress report goes out whenever more than 102400 bytes have arrived
                        // since the last one. With full 1024-byte reads, that happens after 101
                        // reads (103424 bytes); then count resets while progressCount keeps the
                        // running total. Bytes after the last report produce no progress message;
                        // the final result follows instead.
                        if (count > 1024 * 100 && needProgress) {
                            progressCount += count;
                            sendProgress(json, progressCount, lengthOfFile);
                            count = 0;
                        }
                    }
                    output.flush();
                    byte[] retData = output.toByteArray();
                    // The cast means a non-string localSavePath throws ClassCastException, which
                    // reports 444. With a path, the body goes to that file and MemberBufferStr
                    // stays empty. Without one, the body is Base64-encoded, and an empty body
                    // gives "".
                    String strLocalSavePath = (String) json.opt("localSavePath");
                    String strResult = "";
                    if (strLocalSavePath != null && strLocalSavePath.length() > 0) {
                        createFile(strLocalSavePath, retData);
                    } else if (retData.length > 0) {
                        // NO_PADDING drops the trailing '=', so 1 byte encodes to 2 chars and 3
                        // bytes to 4. NO_WRAP keeps the result on one line.
                        strResult = Base64
                                .encodeToString(retData, Base64.NO_PADDING | Base64.NO_WRAP);
                    }
                    sendResultWithCode(json, resCode, strResult, "");
                    flush();
                } else {
                    // A 200 response with no stream, or any non-200 code, is reported with both
                    // strings empty.
                    sendResultWithCode(json, resCode, "", "");
                }
            } else {
                sendResultWithCode(json, resCode, "", "");
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            sendResultWithCode(json, 444, "", "");
        } catch (IOException e) {
            e.printStackTrace();
            sendResultWithCode(json, 444, "", "");
        } catch (Exception e) {
            e.printStackTrace();
            sendResultWithCode(json, 444, "", "");
        } finally {

            // Runs on every path, so the stream and the connection are released even after an
            // exception or a 444 report.
            if (httpStream != null) {
                try {
                    httpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (con != null) {
                con.disconnect();
            }


        }
    }

    private static void flush() {
    }

    /**
     * Mutates the caller's JSONObject and posts that same object, not a copy, to the GL thread.
     * The caller should not keep writing to it after this call. The message name is chosen the
     * same way get chooses needProgress.
     */
    public void sendResultWithCode(final JSONObject json, final int code, final String MemberBufferStr, String ResponseData) {
        Log.v("ResourceDownloader", " sendResultWithCode ");
        try {
            json.put("responseCode", code);
            json.put("MemberBufferStr", MemberBufferStr);
            json.put("ResponseData", ResponseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String isResourceDownloaderValue = json.optString("isResourceDownloader");
        final boolean isResourceDownloader = null != isResourceDownloaderValue
                && isResourceDownloaderValue.length() > 0;

        mActivity.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                if (isResourceDownloader) {
                    Log.v("ResourceDownloader", " Start Send NDK ");
                    AndroidNDKHelper.SendMessageWithParameters("native_resourceDownloader_response", json);
                    Log.v("ResourceDownloader", " End Send NDK ");
                } else {
                    AndroidNDKHelper.SendMessageWithParameters("native_http_response", json);
                }
            }
        });
    }

    public void sendProgress(final JSONObject json, int size, int total) {
        // size and total are also written into the shared object. The final result message for
        // that download therefore still carries the values from the last progress report. If
        // copying fails, report stays the shared object itself.
        JSONObject report = json;
        try {
            // Each report posts its own copy, so native code sees the values of this report and
            // the GL thread never reads the object that this thread goes on writing.
            json.put("size", size);
            json.put("total", total);
            report = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject progress = report;

        mActivity.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Log.v("ResourceDownloader", " Start Send NDK ");
                AndroidNDKHelper.SendMessageWithParameters("native_resourceDownloader_progress", progress);
                Log.v("ResourceDownloader", " End Send NDK ");
            }
        });
    }

    /**
     * Already queued and running tasks still finish. With DiscardOldestPolicy, a task submitted
     * after shutdown is silently dropped instead of throwing, so later addTask calls do nothing.
     */
    public void destroy() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdown();
        }
    }

    /**
     * Sends one event: content is the event's URL with its query. The response code is only
     * logged, and nothing goes back to native code.
     */
    public void postHttpAction(String content) {

        Log.e("HttpManager", content);

        try {
            // Only the status code is read; the response body is never consumed. Failures go to
            // the log alone.
            HttpURLConnection conn = (HttpURLConnection) new URL(content).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();
            Log.e("HttpManager", "postHttpAction code = " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.e("HttpManager", "postHttpAction Exception = " + e.getMessage());
        }
    }

    /**
     * Each non-empty entry is resent as a reqType 5 event through addTask. For example, "e?a=1"
     * with key "k" becomes "e?a=1&runtime_key=k". An empty runtime_key sends nothing for any
     * entry. The append changes the caller's StringBuffer in place, so calling again with the same
     * list appends the key a second time.
     */
    public void postHttpAction(ArrayList<StringBuffer> list, String runtime_key) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                StringBuffer contentBuffer = list.get(i);
                if (contentBuffer != null && contentBuffer.length() > 0
                        && TextUtils.isEmpty(runtime_key) == false) {

                    contentBuffer = contentBuffer
                            .append("&runtime_key").append("=")
                            .append(runtime_key);

                    JSONObject json = new JSONObject();
                    try {
                        json.put("reqType", ZTHttpTools.kHttpRequestEvent);
                        json.put("content", contentBuffer.toString());
                        Log.e("HttpManager", "postHttpAction  补发  content = " + contentBuffer.toString());

                        addTask(json);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Runs for reqType 6 and sends nothing back to native code. Its only visible effect is an
     * optional dialog.
     */
    public void requestHttpUrl(String url) {

        Log.e("HttpManager", url);

        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            // optional default is GET
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();
            Log.e("HttpManager", "code = " + conn.getResponseCode());
            // Non-200 responses are logged and otherwise ignored.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                byte each[] = new byte[1024];
                int bytesRead = 0;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((bytesRead = is.read(each)) != -1) {
                    buffer.write(each, 0, bytesRead);
                }

                // toString() decodes the bytes with the platform default charset.
                String strRes = buffer.toString();

                is.close();
                buffer = null;

                if (!TextUtils.isEmpty(strRes)) {
                    Log.e("HttpManager", strRes);


                    try {
                        JSONObject object = new JSONObject(strRes);


                        // optInt gives 0 for a missing key and also converts a string "1", so only
                        // a value equal to 1 shows the dialog. A body that is not a JSON object
                        // throws JSONException, which is only printed.
                        int showAlert = object.optInt("show");

                        final String content = object.optString("notice");
                        final String tipsContent = object.optString("title");

                        if (showAlert == 1 && mActivity != null) {
                            // The dialog must be built on the UI thread, and this method runs on a
                            // pool thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlertDialog(content, tipsContent);
                                }
                            });

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e("HttpManager", "Exception = " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Runs for reqType 7 and follows exactly the same steps as requestHttpUrl: GET, read the body,
     * parse JSON, and show the dialog when show is 1.
     */
    public void requestHttpAreaCode(String url) {

        Log.e("HttpManager", url);

        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            // optional default is GET
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(60 * 1000);
            conn.connect();
            Log.e("HttpManager", "code = " + conn.getResponseCode());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                byte each[] = new byte[1024];
                int bytesRead = 0;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((bytesRead = is.read(each)) != -1) {
                    buffer.write(each, 0, bytesRead);
                }

                String strRes = buffer.toString();

                is.close();
                buffer = null;

                if (!TextUtils.isEmpty(strRes)) {
                    Log.e("HttpManager", strRes);


                    try {
                        JSONObject object = new JSONObject(strRes);


                        int showAlert = object.optInt("show");

                        final String content = object.optString("notice");
                        final String tipsContent = object.optString("title");

                        if (showAlert == 1 && mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAlertDialog(content, tipsContent);
                                }
                            });

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e("HttpManager", "Exception = " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * <p>
     * 弹出对话框
     *
     * @param content
     * @param tipsContent
     */
    public void showAlertDialog(String content, String tipsContent) {


        String title = "Tips";
        if (!TextUtils.isEmpty(tipsContent)) {
            title = tipsContent;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setTitle(title);
        b.setMessage(content);
        // Back presses and outside touches do not close the dialog; only the OK button dismisses
        // it.
        b.setCancelable(false);
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dg = b.create();
        dg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.e("HttpManager", "对话框显示了");
            }
        });
        dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e("HttpManager", "对话框消失了");
            }
        });
        dg.show();
    }

}
