/*
 * STAND-IN for the version server behind VersionUpdate's VERSION_CHECK_URL, which can't be had
 * here. It listens at the address of the system property version.check.url and answers the query
 * ?package=&ver=&channel= from the release data in a folder: release.properties (package, version,
 * releaseDate) and the package files tiny.apk and full.apk, which it serves under /packages/. A
 * package it doesn't know gets version "0" with a message; unreadable release data gets a 500.
 */
package com.lanrinex.tdzmclient.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class VersionServer {
    private final HttpServer mServer;
    private final File mReleaseDir;
    private final String mPackageBase;

    public VersionServer(File releaseDir) throws IOException {
        mReleaseDir = releaseDir;
        URL url = new URL(System.getProperty("version.check.url"));
        mPackageBase = "http://" + url.getHost() + ":" + url.getPort() + "/packages/";
        // A backlog of 0 lets the system pick its default queue length.
        mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        mServer.createContext(url.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerQuery(exchange);
            }
        });
        mServer.createContext("/packages/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the last path segment is kept, so any path under /packages/ names a file
                // directly in the release folder.
                File file = new File(mReleaseDir, new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        mServer.stop(0);
    }

    private void answerQuery(HttpExchange exchange) throws IOException {
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(new File(mReleaseDir, "release.properties"))) {
            release.load(in);
        } catch (IOException e) {
            send(exchange, 500, "no release data".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String packageName = "";
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith("package=")) {
                packageName = URLDecoder.decode(pair.substring("package=".length()), "UTF-8");
            }
        }
        JSONObject answer = new JSONObject();
        try {
            if (packageName.equals(release.getProperty("package"))) {
                answer.put("version", release.getProperty("version"))
                        .put("releaseDate", release.getProperty("releaseDate"))
                        .put("tinyPackage", mPackageBase + "tiny.apk")
                        .put("fullPackage", mPackageBase + "full.apk");
            } else {
                answer.put("version", "0")
                        .put("releaseDate", "No release of " + packageName + " on this server.")
                        .put("tinyPackage", "")
                        .put("fullPackage", "");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
