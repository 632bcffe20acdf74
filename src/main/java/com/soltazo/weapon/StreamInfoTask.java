/*
 * doInBackground fetches the page, keeps what lies inside its body, splits that into seven fields
 * and fills a ShoutcastInfo; a failure instead sets status and returns null. onPostExecute then
 * hands the info, or streamUri with status, to the listener on the main thread.
 */
package com.soltazo.weapon;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's figures from its 7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackLoader.Listener listener;
    private String streamUri;
    private int status;

    /**
     * There is no TrackInfoCallback here: onPostExecute below replaces the base's, so callback is
     * never called.
     */
    public StreamInfoTask(TrackLoader.Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // The servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // Drops everything up to the last <body> and from the first </body>, in any case and
            // across lines; a page without these tags is left whole.
            String body = new String(page.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("(?is).*<body>", "").replaceAll("(?is)</body>.*", "");
            // A limit of 7 keeps commas in the title: 5,1,9,100,4,128,Song, Live gives the title
            // Song, Live.
            String[] fields = body.split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (IOException e) {
            // A malformed address, a failed connection or an HTTP error status all end here.
            status = -1;
        } catch (RuntimeException e) {
            // Fewer than seven fields, or a figure that isn't a number, ends here.
            status = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onTrackLoaded((ShoutcastInfo) result);
        } else {
            listener.onLoadError(streamUri, status);
        }
    }
}
