package com.lorridex.ngitungcintaDJ;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
            // A malformed url throws MalformedURLException, an IOException, and so gives
            // TrackResult.empty().
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // The server answers clients that are not browsers with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResult.empty();
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = Playlist.readText(in);
            }
            // Only the text between the body tags is the status line
            String body = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
            return TrackResult.parse(body);
        } catch (IOException e) {
            return TrackResult.empty();
        } finally {
            // Runs on every path, including the early return for a non-200 answer.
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
