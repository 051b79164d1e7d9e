/*
 * One shared sender takes each message from writeData and queues it on a single worker thread, so
 * messages go out in call order and never on the caller's thread. On the worker, send opens the
 * socket on demand from the host and port resources, writes the line and flushes. close is called
 * on any I/O error and drops both the socket and the writer.
 */
package com.peldevo.xyz.base.socket;

import android.util.Log;

import com.bailing.cocos2dx.R;
import com.peldevo.xyz.BaseApplicatioin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the game's messages to the game server, one UTF-8 line each, on its own worker thread.
 * It connects on first use, and again after a failure.
 */
public class SocketManager {

    private static SocketManager instance = null;

    /**
     * Only this one thread runs send and close, so socket and writer are never touched by two
     * threads and need no locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Socket socket = null;
    private Writer writer = null;

    /**
     * Synchronized so that two first callers cannot build two instances, each with its own worker
     * thread.
     */
    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    public void writeData(final String text) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                send(text);
            }
        });
    }

    private void send(String text) {
        try {
            // A null writer means there is no open connection, both before the first message and
            // after close.
            if (writer == null) {
                BaseApplicatioin app = BaseApplicatioin.mPetsApplication;
                socket = new Socket(app.getString(R.string.game_server_host),
                        app.getResources().getInteger(R.integer.game_server_port));
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            writer.write(text + "\n");
            writer.flush();
        } catch (IOException e) {
            // The message that failed is dropped, not retried; the next writeData finds a null
            // writer and reconnects.
            Log.e("SocketManager", "writeData failed: " + e);
            close();
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        writer = null;
    }
}
