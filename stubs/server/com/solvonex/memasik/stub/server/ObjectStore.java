package com.solvonex.memasik.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.solvonex.memasik.stub.server.MemasikServer.Failure;
import com.solvonex.memasik.stub.server.MemasikServer.Reply;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the S3 bucket that the app's file uploads (GIFs, videos) go to and of the image host
 * that serves them, for S3Storage's client while "memasik.server" is set: PUT /s3/{bucket}/{key}
 * (path-style PutObject) keeps the bytes under the key and answers their MD5 as the ETag, which the
 * client checks; GET /{key}, the link the app builds from the key, serves them back.
 */
final class ObjectStore implements HttpHandler {

    private final Map<String, Backend.Upload> objects = new HashMap<>();

    ObjectStore(MemasikServer server, HttpServer http) {
        http.createContext("/s3/", this);
        // Registered after the backend's routes, so it takes only the GETs that no route takes.
        server.open("GET", "/(.+)", c -> {
            Backend.Upload object = objects.get(c.param(0));
            if (object == null) throw new Failure(404, "not_found");
            return new Reply(200, object.bytes, object.type);
        });
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/", 4);
        if (!"PUT".equals(exchange.getRequestMethod()) || path.length < 4 || path[3].isEmpty()) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Backend.Upload object = new Backend.Upload();
        object.bytes = MemasikServer.read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        object.type = type == null ? "application/octet-stream" : type;
        objects.put(path[3], object);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(object.bytes);
            exchange.getResponseHeaders().set("ETag", String.format("\"%032x\"", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
