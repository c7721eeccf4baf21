/*
 * Web server mode (-W): serves tax number look-ups over HTTP on the JDK's HttpServer, whose own
 * thread keeps the program running after main returns.
 * GET /taxpayer?taxNumber=NNNNNNNN answers the taxpayer's data as JSON; GET /status answers the
 * version and start time.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The class keeps no state; each call of startServer binds a server of its own.
 */
public class WebServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServer.class);
    private static final String C_ERROR = "ERROR";

    /**
     * Backlog 0 takes the system default. No executor is set, so requests run one at a time on the
     * thread that start creates, and a slow NAV lookup delays all others.
     */
    public void startServer(final Integer port, final InvoiceReceiver app) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/taxpayer", exchange -> queryTaxpayer(exchange, app));
        server.createContext("/status", exchange -> sendJson(exchange, 200, new JSONObject().put("version", app.getVersion()).put("startTime", app.getStartTime())));
        server.start();
        LOGGER.info("WebServer listening on port {}", port);
    }

    private void queryTaxpayer(final HttpExchange exchange, final InvoiceReceiver app) throws IOException {
        String taxNumber = null;
        // getQuery returns the decoded query, so escapes such as %20 are already resolved. If
        // taxNumber appears twice the last one wins; if it is absent, null is passed on.
        final String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("taxNumber=")) taxNumber = param.substring("taxNumber=".length());
            }
        }
        try {
            final JSONObject taxPayerData = app.queryTaxNumber(taxNumber, 30000, 60000);
            // A null result answers 404 with the error JSON, as the test expects for 11111111.
            if (taxPayerData == null) {
                sendJson(exchange, 404, new JSONObject().put(InvoiceReceiver.C_ERR_FUNCCODE, C_ERROR).put(InvoiceReceiver.C_ERR_MESSAGE, "Not a valid taxpayer: " + taxNumber));
            } else {
                sendJson(exchange, 200, taxPayerData);
            }
        } catch (Exception e) {
            ExceptionLogger.log(LOGGER, e);
            sendJson(exchange, 500, new JSONObject().put(InvoiceReceiver.C_ERR_FUNCCODE, C_ERROR).put(InvoiceReceiver.C_ERR_MESSAGE, e.getMessage()));
        }
    }

    /**
     * Content-Length comes from the UTF-8 byte count, not the string length, so non-ASCII text in
     * the data is framed correctly.
     */
    private void sendJson(final HttpExchange exchange, final int status, final JSONObject json) throws IOException {
        final byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
