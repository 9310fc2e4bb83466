/*
 * Lets tests talk to the Sync Gateway over its REST interface. Each request goes through open,
 * which adds Basic authentication. read drains the reply and also makes the request complete.
 * document reads one document, and addDocuments posts a batch through _bulk_docs.
 */
package com.calvivel.eventor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

/**
 * Reads documents straight from the stand-in Sync Gateway, to see what the app pushed, and adds
 * documents there, as the event's organisers do.
 */
public class StandIn {

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://sync.example:4984/production/" + path).openConnection();
        // The header value is "Basic " followed by the Base64 of user and password joined by a
        // colon, as HTTP Basic authentication requires.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("mobileUser:SYNC_GATEWAY_PASSWORD".getBytes(StandardCharsets.UTF_8)));
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // For an error status, getInputStream throws an IOException, which the public methods turn
        // into an IllegalStateException.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The document's JSON, or null when the server has no such document.
     */
    public static String document(String id) {
        try {
            HttpURLConnection connection = open(id);
            // The status is checked first, so a missing document gives null instead of the
            // exception that getInputStream would throw for 404.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            return read(connection);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds that many new documents of the type, in the channel, at once.
     */
    public static void addDocuments(int count, String type, String channel) {
        String document = String.format("{\"type\":\"%s\",\"channels\":[\"%s\"]}", type, channel);
        // For example, a count of 2 gives {"docs":[d,d]} with two identical documents, and a count
        // of 0 gives {"docs":[]}.
        String body = "{\"docs\":[" + String.join(",", Collections.nCopies(count, document)) + "]}";
        try {
            HttpURLConnection connection = open("_bulk_docs");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // setDoOutput must come before getOutputStream, which sends the body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The reply is read only so that the POST completes and an error status becomes an
            // exception.
            read(connection);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
