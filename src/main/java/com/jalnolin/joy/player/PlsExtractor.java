/*
 * Downloads a PLS playlist and returns its first stream URL. Each line containing "http:" is cut
 * to start at that scheme. The result is an empty string when reading fails or no line matches.
 */
package com.jalnolin.joy.player;

import com.jalnolin.joy.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PlsExtractor {

    private static final String TAG = PlayerManager.class.getSimpleName();

    public static String getStreamUrl(String playlistUrl) {
        URL url;
        ArrayList<String> streamUrls = new ArrayList<>();
        try {
            url = new URL(playlistUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                // Only plain "http:" is matched; lines holding just an "https:" address are
                // skipped. For a line "File1=" followed by an http URL, the URL part alone is
                // kept.
                if (line.contains("http:")){
                    streamUrls.add(line.substring(line.indexOf("http:")));
                }
            }

            in.close();
            Log.d(TAG, "Loaded PLS: " + streamUrls);
        } catch (IOException e) {
            Log.e(TAG, "getStreamUrl error", e);
            // I/O failure is reported as an empty string rather than an exception, so callers must
            // check for empty.
            return "";
        }

        return !streamUrls.isEmpty() ? streamUrls.get(0) : "";
    }
}
