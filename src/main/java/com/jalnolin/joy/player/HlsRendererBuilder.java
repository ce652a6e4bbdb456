package com.jalnolin.joy.player;

import android.content.Context;
import android.net.Uri;

/**
 * An HLS live stream (an .m3u8 playlist URL), requested with the app's user agent; MediaPlayer
 * reads it from its URL as it does a plain stream.
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
