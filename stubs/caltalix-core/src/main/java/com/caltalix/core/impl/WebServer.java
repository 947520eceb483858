// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.impl;

import com.caltalix.core.webserver.api.HTTPService;
import com.caltalix.core.webserver.api.HTTPServiceResource;
import com.caltalix.core.webserver.api.JSONServiceGET;
import com.caltalix.core.webserver.api.JSONServicePOST;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Serves every registered {@link HTTPService} under the longest "path" that prefixes the request.
 */
class WebServer {

    private final BundleContext context;
    private final HttpServer server;

    WebServer(BundleContext context) throws IOException {
        this.context = context;
        String port = context.getProperty("caltalix.http.port");
        server = HttpServer.create(new InetSocketAddress(port == null ? 8080 : Integer.parseInt(port)), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            ServiceReference<HTTPService> match = null;
            String matchPath = "";
            for (ServiceReference<HTTPService> reference : context.getServiceReferences(HTTPService.class, "(path=*)")) {
                String servicePath = (String) reference.getProperty("path");
                if (path.startsWith(servicePath) && servicePath.length() > matchPath.length()) {
                    match = reference;
                    matchPath = servicePath;
                }
            }
            if (match == null) {
                send(exchange, 404, "text/plain", "no service at " + path);
            } else if ("true".equals(match.getProperty("auth")) && !authorized(exchange)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"caltalix\"");
                send(exchange, 401, "text/plain", "credentials required");
            } else {
                HTTPService service = context.getService(match);
                try {
                    serve(exchange, service, path.substring(matchPath.length()).replaceFirst("^/", ""));
                } finally {
                    context.ungetService(match);
                }
            }
        } catch (Exception e) {
            Activator.log(LogService.LOG_WARNING, exchange.getRequestMethod() + " " + path + " failed: " + e);
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private void serve(HttpExchange exchange, HTTPService service, String uri) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        if (service instanceof HTTPServiceResource) {
            String localPath = ((HTTPServiceResource) service).getLocalPath();
            Bundle bundle = context.getBundle(Long.parseLong(localPath.substring("bundle".length())));
            URL entry = bundle == null ? null : bundle.getEntry("/" + (uri.isEmpty() ? "index.html" : uri));
            if (entry == null) {
                send(exchange, 404, "text/plain", "no entry " + uri + " in " + localPath);
                return;
            }
            try (InputStream in = entry.openStream()) {
                send(exchange, 200, URLConnection.guessContentTypeFromName(entry.getPath()), in.readAllBytes());
            }
        } else if (method.equals("GET") && service instanceof JSONServiceGET) {
            send(exchange, 200, "application/json", String.valueOf(((JSONServiceGET) service).get(params, uri)));
        } else if (method.equals("POST") && service instanceof JSONServicePOST) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", String.valueOf(((JSONServicePOST<?>) service).post(body, params, uri)));
        } else {
            send(exchange, 405, "text/plain", method + " not served");
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String user = context.getProperty("caltalix.user");
        String credentials = user + ":" + context.getProperty("caltalix.password");
        return user != null && ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
