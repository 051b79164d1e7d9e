/*
 * Robolectric tests of the HTTP task queue that BaseActivity exposes as mHttpTools. Each test adds
 * a JSON task whose reqType picks the job: 3 downloads, 4 uploads, 5 sends an event GET, and 6 and
 * 7 open dialogs; an unknown type such as 9 is expected to do nothing. The test then waits for the
 * reply native receives. A local game server serves files written to a temporary folder and
 * records the request lines it gets. serve starts a second server for answers that need a chosen
 * status code or content encoding.
 */
package com.peldevo.xyz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.peldevo.xyz.base.BaseActivity;
import com.peldevo.xyz.web.MultiMemberGZIPInputStream;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpToolsTest {

    /**
     * Name under which download and upload results reach native.
     */
    private static final String HTTP_REPLY = "native_http_response";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameServer server;
    private HttpServer ownServer = null;
    /**
     * Accept-Encoding header of the last request the test's own server received; it is read after
     * the reply has arrived.
     */
    private String acceptEncoding = null;
    private String base;
    private BaseActivity activity;

    @Before
    public void start() throws Exception {
        // The download tests write files into the temporary folder and fetch them from this server
        // under base plus the file name.
        server = new GameServer(0, 0, folder.getRoot());
        base = "http://127.0.0.1:" + server.getHttpPort() + "/";
        activity = Engine.start();
    }

    @After
    public void stop() throws IOException {
        server.stop();
        // Only tests that called serve have a second server to stop.
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    /** A server of the test's own, for the answers that the stand-in server does not give. */
    private String serve(final int code, final byte[] body, final String encoding) throws IOException {
        // Bound to loopback on port 0, so the system picks a free port, which is read back to
        // build the URL.
        ownServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ownServer.createContext("/", exchange -> {
            acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            // The request body is read in full before the answer is sent, so an upload's body is
            // consumed first.
            exchange.getRequestBody().readAllBytes();
            if (encoding != null) {
                exchange.getResponseHeaders().add("Content-Encoding", encoding);
            }
            // The declared length is the body's length, so the client receives exactly these bytes
            // and then the end of the stream.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ownServer.start();
        return "http://127.0.0.1:" + ownServer.getAddress().getPort() + "/";
    }

    /**
     * Each call makes one complete gzip member; two calls written one after the other give a body
     * of several members.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private static JSONObject task(String reqType, String url) throws JSONException {
        return new JSONObject().put("reqType", reqType).put("url", url);
    }

    /** Adds the task and waits for native's next reply of this name. */
    private JSONObject send(final String reply, JSONObject task) throws Exception {
        // Counting the replies first lets the wait spot the new one even when earlier tasks left
        // replies under the same name; the new reply sits at index before.
        final int before = Engine.allToNative(reply).size();
        activity.mHttpTools.addTask(task);
        Engine.until(() -> Engine.allToNative(reply).size() > before);
        return new JSONObject(Engine.allToNative(reply).get(before));
    }

    @Test
    public void downloadAsksForGzipAndReadsEveryMember() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two gzip members back to back. The expected buffer covers both, so a reader that stopped
        // after the first member would fail.
        body.write(gzip("hello "));
        body.write(gzip("world"));
        String url = serve(200, body.toByteArray(), "gzip");

        JSONObject reply = send(HTTP_REPLY, task("3", url));
        // The download must ask for gzip in its Accept-Encoding header.
        assertEquals("gzip", acceptEncoding);
        assertEquals(200, reply.getInt("responseCode"));
        assertEquals("aGVsbG8gd29ybGQ", reply.getString("MemberBufferStr"));
    }

    @Test
    public void gzipMembersAreReadThroughWhenTheNextOneArrivesLate() throws Exception {
        // SequenceInputStream ends each read at the end of its current stream. When the first
        // member ends, the bytes of the next one have not yet come in, and the stream must still
        // read on into them.
        SequenceInputStream network = new SequenceInputStream(
                new ByteArrayInputStream(gzip("hello ")), new ByteArrayInputStream(gzip("world")));
        assertEquals("hello world", new String(new MultiMemberGZIPInputStream(network).readAllBytes(), "UTF-8"));
    }

    @Test
    public void downloadIsSavedToTheLocalPathInsteadOfSentBack() throws Exception {
        Files.write(new File(folder.getRoot(), "level.bin").toPath(), new byte[] {1, 2, 3});
        File saved = new File(folder.getRoot(), "saved.bin");

        // With localSavePath set, the bytes go to that file and the reply's buffer is empty.
        JSONObject reply = send(HTTP_REPLY, task("3", base + "level.bin").put("localSavePath", saved.getPath()));
        assertEquals(200, reply.getInt("responseCode"));
        assertEquals("", reply.getString("MemberBufferStr"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadPassesOtherCodesThroughAndFailsAs444() throws Exception {
        // A 404 passes through as the response code. Port 1 refuses the connection, and that
        // failure is reported as 444.
        assertEquals(404, send(HTTP_REPLY, task("3", base + "missing.bin")).getInt("responseCode"));
        assertEquals(444, send(HTTP_REPLY, task("3", "http://127.0.0.1:1/level.bin")).getInt("responseCode"));
    }

    @Test
    public void resourceDownloadReportsProgressAndRepliesUnderItsOwnName() throws Exception {
        // The file holds 300000 zero bytes. Exactly two progress messages are expected, the first
        // giving a total of 300000, and the reply comes under the resource downloader's own name,
        // with nothing under HTTP_REPLY.
        Files.write(new File(folder.getRoot(), "pack.zip").toPath(), new byte[300000]);

        JSONObject reply = send("native_resourceDownloader_response",
                task("3", base + "pack.zip").put("isResourceDownloader", "1"));
        assertEquals(200, reply.getInt("responseCode"));
        List<String> progress = Engine.allToNative("native_resourceDownloader_progress");
        assertEquals(2, progress.size());
        assertEquals(300000, new JSONObject(progress.get(0)).getInt("total"));
        assertTrue(Engine.allToNative(HTTP_REPLY).isEmpty());
    }

    @Test
    public void uploadSendsTheFieldsAndFilesThatAreNamed() throws Exception {
        File avatar = folder.newFile("avatar.png");
        Files.write(avatar.toPath(), "PNGDATA".getBytes("UTF-8"));
        // postPropertyNames lists the fields to send, with a trailing comma. nick has an empty
        // value and is expected to be left out. postFileNames names the task key whose value is
        // the file's path.
        JSONObject task = task("4", base + "upload").put("postPropertyNames", "uid,nick,").put("uid", "7")
                .put("nick", "").put("postFileNames", "avatar").put("avatar", avatar.getPath());

        JSONObject reply = send(HTTP_REPLY, task);
        assertEquals(200, reply.getInt("responseCode"));
        // The test expects the server's reply to contain the multipart body it received, so it
        // shows which parts went out.
        String received = reply.getString("ResponseData");
        assertTrue(received, received.contains("name=\"uid\"") && received.contains("filename=\"avatar.png\"")
                && received.contains("PNGDATA"));
        assertFalse(received.contains("name=\"nick\""));
        assertTrue(server.received.contains("POST /upload"));
    }

    @Test
    public void uploadPassesOtherCodesThroughAndFailsAs444() throws Exception {
        // The test's own server answers 503 and that code passes through; an unreachable port
        // again gives 444, even for a task with no fields.
        String url = serve(503, "busy".getBytes("UTF-8"), null);
        JSONObject reply = send(HTTP_REPLY, task("4", url).put("postPropertyNames", "uid").put("uid", "7"));
        assertEquals(503, reply.getInt("responseCode"));
        assertEquals(444, send(HTTP_REPLY, task("4", "http://127.0.0.1:1/upload")).getInt("responseCode"));
    }

    @Test
    public void eventsAreSentAndResentOnlyWithARuntimeKey() throws Exception {
        // reqType 5 takes its URL from content, sends it as a GET, and gives native no reply.
        activity.mHttpTools.addTask(new JSONObject().put("reqType", "5").put("content", base + "event?id=1"));
        ArrayList<StringBuffer> unsent = new ArrayList<StringBuffer>(
                Arrays.asList(new StringBuffer(base + "event?id=2"), new StringBuffer()));
        // With an empty runtime key nothing is resent. With k9, each non-empty entry is sent with
        // runtime_key appended, and the empty buffer sends nothing.
        activity.mHttpTools.postHttpAction(unsent, "");
        activity.mHttpTools.postHttpAction(unsent, "k9");

        Engine.until(() -> server.received.size() == 2);
        // The extra wait would let a stray third request show up. A set is compared because the
        // two requests may arrive in either order.
        Thread.sleep(200);
        assertEquals(new HashSet<String>(Arrays.asList("GET /event?id=1", "GET /event?id=2&runtime_key=k9")),
                new HashSet<String>(server.received));
        assertTrue(Engine.allToNative(HTTP_REPLY).isEmpty());
    }

    @Test
    public void noticeAndAreaCodeOpenADialogOnlyWhenShowIsOne() throws Exception {
        // show 0 opens no dialog; show 1 opens a dialog that cannot be cancelled, using the file's
        // title and notice.
        Files.write(new File(folder.getRoot(), "quiet.json").toPath(), "{\"show\":0,\"notice\":\"no\"}".getBytes());
        Files.write(new File(folder.getRoot(), "notice.json").toPath(),
                "{\"show\":1,\"title\":\"News\",\"notice\":\"Back at 2\"}".getBytes());
        Files.write(new File(folder.getRoot(), "area.json").toPath(), "{\"show\":1,\"notice\":\"+91\"}".getBytes());

        activity.mHttpTools.addTask(task("6", base + "quiet.json"));
        activity.mHttpTools.addTask(task("6", base + "notice.json"));
        Engine.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && server.received.size() == 2);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(notice).getTitle());
        assertEquals("Back at 2", shadowOf(notice).getMessage());
        assertFalse(shadowOf(notice).isCancelable());
        // Pressing the positive button must dismiss the notice before the area-code task runs.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.until(() -> !notice.isShowing());

        // reqType 7 opens a dialog titled Tips. Two dialogs were shown in all, which proves
        // quiet.json showed none.
        activity.mHttpTools.addTask(task("7", base + "area.json"));
        Engine.until(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertEquals("Tips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void closedGameTakesNoTasksAndUnknownTasksSendNothing() throws Exception {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity closing = controller.get();
        // An unknown reqType is queued while the activity lives; after destroy, the activity has
        // left the list and a download is added. Neither task may reach the server or native.
        closing.mHttpTools.addTask(task("9", base + "unknown"));
        controller.destroy();
        assertFalse(BaseApplicatioin.mActivityList.contains(closing));
        closing.mHttpTools.addTask(task("3", base + "late.bin"));

        // Sleeping and then idling the looper once gives any queued work time to show up before
        // the checks.
        Thread.sleep(300);
        Engine.until(() -> true);
        assertTrue(server.received.isEmpty());
        assertNull(Engine.toNative(HTTP_REPLY));
    }
}
