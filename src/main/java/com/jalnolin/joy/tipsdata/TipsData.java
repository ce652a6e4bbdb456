/*
 * Holds the in-app help text as one HTML-formatted string constant. It covers touch gestures,
 * sample voice requests, teaching nicknames, use on the watch and enabling Hey Siri. The class has
 * no behaviour: callers read the constant directly. Whatever displays the text must interpret HTML
 * for the headings, colors and line breaks to appear.
 */
package com.jalnolin.joy.tipsdata;

/**
 * Only a static constant lives here, so the class never needs an instance.
 */
public class TipsData {
    /**
     * The text is built from concatenated literals that are all compile-time constants, so the
     * compiler folds them into one string with no runtime cost. Each section starts with an h3
     * heading wrapped in a green font tag. The two spellings of the color differ only in letter
     * case, which HTML treats as the same color. Each entry is a title line followed by its
     * description, separated by br tags, with two br tags between entries. Spoken requests sit in
     * escaped Java double quotes, while single quotes mark names inside the text.
     */
    public static final String TIPS_DATA = "<h3 > <font color='#6BB644' >Touch Gestures</font></h3>" +
            "Swipe Left/Right<br/>" +
            "Next/previous song<br/><br/>" +
            "Tap & Hold Anywhere<br/>" +
            "Listen for new request -<br/>" +
            "tap anywhere to stop<br/><br/>" +
            "Double Tap Image<br/>" +
            "Pause/resume playback<br/><br/>" +
            "<h3><font color='#6bb644'>Example Requests</font></h3>" +
            "\"Play Chandelier\"<br/>" +
            "Plays a popular song " +
            "named Chandelier<br/><br/>" +
            "\"Play Sky by Coldplay\"<br/>" +
            "Plays the song with the word \"Sky\" by Coldplay<br/><br/>" +
            "\"Play some Ariana Grande\"<br/>" +
            "Plays a random song by Ariana Grande<br/><br/>" +
            "\"Play my Happy playlist\"<br/>" +
            "Plays a song from Spotify playlist named 'Happy'<br/><br/>" +
            "\"Play X&Y album\"<br/>" +
            "Plays the full X&Y album by Coldplay<br/><br/>" +
            "\"Play Yellow from album\"<br/>" +
            "Plays the song Yellow by Coldplay then rest of album<br/><br/>" +
            "\"Play yoga playlist\"<br/>" +
            "Plays a popular playlist for yoga by another user<br/><br/>" +
            "\"Learn to play my jam\"<br/>" +
            "Lets you type the song you want and remembers it for 'my jam'<br/><br/>" +
            "\"Watch Blank Space\"<br/>" +
            "Plays the music video in YouTube<br/><br/>" +
            "\"Play Hello in Spotify Connect\"<br/>" +
            "Plays the song Hello over selected Spotify Connect device in Spotify App.<br/><br/>" +
            "\"Play some Jazz\"<br/>" +
            "Plays popular Jazz songs<br/><br/>" +
            "\"Previous/next track\"<br/>" +
            "Play previous/next track<br/><br/>" +
            "\"Pause/continue\"<br/>" +
            "Pause/resume playback<br/><br/>" +
            "\"Repeat/cancel repeat\"<br/>" +
            "Turn track repeat on/off<br/><br/>" +
            "\"Shuffle/don't shuffle\"<br/>" +
            "Turn shuffle on/off <br/><br/>" +
            "<h3><font color='#6bb644'>Teaching Joy</font></h3>" +
            "Hard to pronounce songs?<br/>" +
            "Say \"Learn to play [nickname]\" then type in the actual name. " +
            "Joy will play the right song next time. You can create a playlist with a simpler name." +
            "<br/><br/><h3><font color='#6bb644'>Joy on Apple Watch</font></h3>" +
            "You can make requests and control playback from Joy app on Apple Watch.<br/><br/>Selecting playlist<br/>Tap the Music icon in Watch app to browse your playlists.<br/><br/>" +
            "Switching songs<br/>Tap the Tracks icon in Watch app to switch songs from current playlist.<br/><br/>" +
            "Using Glances<br/>Use default Now Playing glance for quick controls. Tap the song title for voice requests and more." +
            "<br/><br/>Note: YouTube songs only play when Joy is open on the iPhone." +
            "<br/><br/><h3><font color='#6bb644'>Enable \"Hey Siri\"</font></h3>Go to the main Settings app. Select 'General',<br/>then 'Siri' and enable 'Allow Hey Siri'.<br/>" +
            "Note: Hey Siri only works when connected<br/>to power. Works great with car charger, by<br/>the bed, in the kitchen, etc.";
}
