/*
 * Blocking HTTP helpers that return a whole response body as bytes: download does a GET and
 * postContent sends a form-encoded POST, and both read the reply through readResponse.
 */
package xtvapps.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class DownloadManager {
    private DownloadManager() {
    }

    public static byte[] download(String url) throws IOException {
        return readResponse((HttpURLConnection) new URL(url).openConnection());
    }

    public static byte[] postContent(String url, Map<String, String> headers, Map<String, String> data) throws IOException {
        // Builds key=value pairs joined by &, each side URL-encoded, in the map's iteration order;
        // for example a -> "x y" and b -> "1" gives a=x+y&b=1.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
        }
        // Caller headers are set first, so a Content-Type among them is overwritten by the form
        // type.
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        // Fixed-length mode sends the known body size instead of buffering or chunking the body.
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }
        return readResponse(conn);
    }

    private static byte[] readResponse(HttpURLConnection conn) throws IOException {
        try {
            // Any status of 400 or more becomes an IOException naming the code and URL; disconnect
            // runs on every path, and Utils.copyFile closes the response stream.
            int status = conn.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " from " + conn.getURL());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copyFile(conn.getInputStream(), out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
