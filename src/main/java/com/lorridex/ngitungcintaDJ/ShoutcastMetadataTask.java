package com.lorridex.ngitungcintaDJ;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, 7.html on the stream's host and port, and
 * reads the line in its body into a TrackResult; TrackResult.empty() when there is none.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, TrackResult> {
    public interface Listener {
        void onShoutcastMetadata(TrackResult result);
    }

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // The server answers clients that are not browsers with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResult.empty();
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            // Only the text between the body tags is the status line
            String body = new String(page.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
            return TrackResult.parse(body);
        } catch (IOException e) {
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onShoutcastMetadata(result);
    }
}
