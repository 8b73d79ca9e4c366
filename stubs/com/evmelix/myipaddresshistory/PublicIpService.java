/*
 * Stand-in for the public IP services that MainActivity asks (MainActivity.services), which can't
 * be reached here. It listens on the loopback address and answers every request, as those services
 * do, with the caller's address and a newline as plain text. The app reaches it through the JVM's
 * http.proxyHost and http.proxyPort settings, which OkHttp follows.
 */
package com.evmelix.myipaddresshistory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PublicIpService {

    private final HttpServer server;

    public PublicIpService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
