/*
 * Stand-in for the game's server (not part of this project), listening on this machine only.
 * Over TCP it prints each line that it gets (SocketManager's messages); over HTTP it serves the
 * files of one folder for GET and answers a POST with the body that it received. What it gets is
 * also kept in order, for the program's start and its tests.
 * Alone: java -cp target/classes gameserver.GameServer SOCKET_PORT HTTP_PORT FOLDER
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    public final List<String> received = new CopyOnWriteArrayList<String>();
    private final ServerSocket socketServer;
    private final HttpServer httpServer;
    private final File folder;

    public GameServer(int socketPort, int httpPort, File folder) throws IOException {
        this.folder = folder;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(loopback, socketPort));
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        httpServer.start();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = socketServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readLines(client);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // stop() closed the server socket
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        socketServer.close();
    }

    private void keep(String what) {
        System.out.println("game server got: " + what);
        received.add(what);
    }

    private void readLines(Socket client) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                keep("socket " + line);
            }
        } catch (IOException e) {
            System.out.println("game server: connection lost " + e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        keep(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body = new byte[0];
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = exchange.getRequestBody().readAllBytes();
        } else {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("game server: socket " + args[0] + ", http " + args[1] + ", files " + args[2]);
    }
}
