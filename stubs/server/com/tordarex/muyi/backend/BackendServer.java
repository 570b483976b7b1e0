/* Stand-in for the app's backend server (can't be had), for tests and the start command: on
 * 127.0.0.1 it serves the files under root (GET) and takes the upload form (POST, multipart),
 * saving each file part under root/uploads/<file name> and answering
 * {"Code":0,"Msg":"上传成功","Data":{"Url":"<where the file is now served>"}}. */
package com.tordarex.muyi.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final File root;
    private final HttpServer server;

    private BackendServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        upload(exchange);
                    } else {
                        serve(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static BackendServer start(File root) throws IOException {
        return new BackendServer(root);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    /** Saves the file parts of a multipart/form-data body; the text fields are not kept. */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String saved = null;
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = FILE_NAME.matcher(part.substring(0, headersEnd));
            if (!name.find()) {
                continue;
            }
            String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // The content ends with the CRLF that comes before the next boundary.
            String content = part.substring(headersEnd + 4, part.length() - 2);
            File dir = new File(root, "uploads");
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                out.write(content.getBytes(StandardCharsets.ISO_8859_1));
            } finally {
                out.close();
            }
            saved = fileName;
        }
        String json = saved == null
                ? "{\"Code\":1,\"Msg\":\"没有文件\"}"
                : "{\"Code\":0,\"Msg\":\"上传成功\",\"Data\":{\"Url\":\"" + url() + "/uploads/" + saved + "\"}}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
