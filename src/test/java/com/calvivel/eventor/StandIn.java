package com.calvivel.eventor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads documents straight from the stand-in Sync Gateway, to see what the app pushed.
 */
public class StandIn {

    /**
     * The document's JSON, or null when the server has no such document.
     */
    public static String document(String id) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://sync.example:4984/production/" + id).openConnection();
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("mobileUser:SYNC_GATEWAY_PASSWORD".getBytes(StandardCharsets.UTF_8)));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
