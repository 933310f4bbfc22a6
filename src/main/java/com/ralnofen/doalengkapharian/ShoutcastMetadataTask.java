/*
 * Fetches a live stream's Shoutcast statistics page and parses it into StreamMetadata.
 * doInBackground builds the page URL from the stream's host, reads the whole body over HTTP, and
 * hands it to parse. Any network failure, including a timeout, becomes none(), and so does a body
 * that does not fit the seven-field layout, so the caller always gets an answer.
 */
package com.ralnofen.doalengkapharian;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast server's /7.html page of a live stream. Its body holds seven
 * comma-separated fields: current listeners, status, peak, max, unique listeners, bitrate and the
 * song title, which may itself hold commas.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        try {
            URL url = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast serves the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each timeout is 10 seconds. A timeout throws a SocketTimeoutException, which is an
            // IOException, so a silent server yields none().
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The body is decoded as UTF-8 only after it has been fully read.
                return parse(out.toString("UTF-8"));
            } finally {
                // disconnect runs even when reading or parsing throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.none();
        }
    }

    /**
     * Returns none() for a page without the seven fields or with a field that is not a number.
     */
    static StreamMetadata parse(String html) {
        // Tags are stripped before splitting. For example, "<html><body>5,1,10,50,4,128,Live
        // Song</body></html>" becomes "5,1,10,50,4,128,Live Song".
        String body = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves every comma after the sixth inside the title. For example,
        // "1,1,2,3,1,64,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.none();
        }
        StreamMetadata metadata = new StreamMetadata();
        // A single non-numeric field makes the whole result none(), so callers never see
        // half-filled counts.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
