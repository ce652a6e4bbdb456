/*
 * Lists the intent sources by their lowercase keys; getIntentSource maps a string to its constant
 * ignoring case, returning null for null, empty or unknown input.
 */
package com.jalnolin.joy.player;

import android.text.TextUtils;

public enum IntentSource
{
    ACTION("action"),
    IHEART("iheart"),
    SPOTIFY("spotify"),
    PODCAST("podcast"),
    API("api"),
    NEWS("news"),
    YOUTUBE("youtube"),
    PREMIUM("premium"),
    MESSAGE("message");

    String intent;

    IntentSource(String intent)
    {
        this.intent = intent;
    }

    public static IntentSource getIntentSource(String source)
    {
        if (!TextUtils.isEmpty(source))
        {
            for (IntentSource intentSource : IntentSource.values())
            {
                // Case is ignored, so "IHeart" gives IHEART.
                if (intentSource.intent.equalsIgnoreCase(source))
                {
                    return intentSource;
                }
            }

            return null;
        }

        return null;
    }
}
