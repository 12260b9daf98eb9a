/*
 * Sends GET or form-encoded POST requests over HttpURLConnection and returns the response body as
 * text; both public methods open a new connection and pass it to read, which checks the status,
 * collects the body and disconnects.
 */
package es.ralbetia.opentv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequest {

    public String sendGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return read(connection);
    }

    public String sendPost(String url, String urlParameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        // The parameters go out as given, so callers must have URL-encoded them already; an
        // unescaped & or = would split or merge fields.
        out.write(urlParameters.getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    //Devuelve el cuerpo de la respuesta sin el salto de línea final.
    private String read(HttpURLConnection connection) throws IOException {
        try {
            // Any status but 200, other 2xx codes included, becomes an IOException carrying the
            // code, and the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // trim drops leading as well as trailing whitespace and control characters.
            return body.toString("UTF-8").trim();
        } finally {
            // Runs on error too, so the connection is released even when the status check throws.
            connection.disconnect();
        }
    }
}
