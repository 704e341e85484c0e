/*
 * Stand-in for the remote frame server (https://frames.example/waterfallframes/) that
 * FrameFactory's frames 5-13 come from. It serves the placeholder frames in
 * stubs/frameserver/frames/ (waterfall5.jpg .. waterfall13.jpg; 800x480, 10-12 at 480x800)
 * on 127.0.0.1. The app finds it through the system property frames.base
 * (default http://127.0.0.1:8765/).
 *
 * Run from the project root:  java stubs/frameserver/FrameServer.java [port] [framesDir]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FrameServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File dir = new File(args.length > 1 ? args[1] : "stubs/frameserver/frames");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(dir, name);
                if (!name.matches("waterfall\\d+\\.jpg") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("FrameServer on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
    }
}
