package com.MelroLio.LesBrownMotivationalApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page of a live stream's server (the SHOUTcast "7.html" page at the server's
 * root). Its body is one line of comma-separated values: current listeners, stream status, peak
 * listeners, listener limit, unique listeners, bitrate and the song playing now.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(OnDownloadFinishedListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        try {
            // Resolving "/7.html" against the stream URL replaces the whole path, so a stream at
            // host:8000/stream gives host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // the server sends the page only to browsers; others get the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 seconds each, so a dead server ends the task instead of hanging it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return DownloadResult.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                InputStream in = connection.getInputStream();
                // Reading stops once 8192 bytes are buffered, so a server sending the stream
                // instead cannot fill memory. At most 8191 + 1024 = 9215 bytes are kept.
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return DownloadResult.empty();
        }
    }

    /**
     * Throws NumberFormatException when a field is not a number.
     */
    static DownloadResult parse(String page) {
        // Removes everything up to the body tag and from </body> on, in any case and across lines;
        // a page without these tags is kept whole.
        String body = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
        // The limit of 7 keeps commas in the song: "5,1,9,100,7,128,A, B" gives the description
        // "A, B".
        String[] values = body.split(",", 7);
        // The six numbers are required, but the song may be missing.
        if (values.length < 6) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(values[0].trim());
        result.online = Integer.parseInt(values[1].trim());
        result.peakListeners = Integer.parseInt(values[2].trim());
        result.maxListeners = Integer.parseInt(values[3].trim());
        result.uniqueListeners = Integer.parseInt(values[4].trim());
        result.bitrate = Integer.parseInt(values[5].trim());
        result.description = values.length > 6 ? values[6].trim() : "";
        return result;
    }
}
