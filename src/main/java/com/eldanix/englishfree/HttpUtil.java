package com.eldanix.englishfree;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public final class HttpUtil {
    private HttpUtil() {
    }

    /**
     * Opens a GET connection whose response is 2xx.
     *
     * @param headers extra request headers, may be null
     * @throws IOException when it can't connect or the response isn't 2xx
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader,
                                                   Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // getResponseCode sends the request, so every header and timeout must be set before it.
        int code = connection.getResponseCode();
        // Anything outside 200..299 disconnects and throws; the message then starts with, for
        // example, "HTTP 404".
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
        }
        return connection;
    }

    /**
     * @return true when the response's media type is one of types, case ignored
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Drops parameters, so "text/html; charset=utf-8" compares as "text/html".
        String mediaType = contentType.split(";")[0].trim();
        for (Object type : types) {
            // String.valueOf lets entries of the raw collection that are not Strings compare by
            // their text.
            if (mediaType.equalsIgnoreCase(String.valueOf(type).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to dest, reporting progress through the task. An aborted or failed
     * transfer leaves no file.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, DownloadTask task) throws IOException {
        // Is -1 when the server sends no length; progress passes it on unchanged.
        long total = connection.getContentLengthLong();
        long done = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            // The abort flag is checked before each read, so an abort takes effect before the next
            // buffer is read.
            while (!task.aborted && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                task.reportProgress(done, total);
            }
            // A loop that ended on abort counts as incomplete, yet the method returns normally
            // without throwing.
            complete = !task.aborted;
        } finally {
            // Disconnects on every path. Any incomplete transfer, aborted or failed, deletes the
            // partial file, and exceptions still propagate.
            connection.disconnect();
            if (!complete) {
                dest.delete();
            }
        }
    }
}
