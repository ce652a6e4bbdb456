package com.jalnolin.joy.configrations;

/**
 * Base URLs of the servers the app talks to, each ending in "/". The setting "melody.server"
 * (a system property) replaces every host with one server, each service under its own path,
 * e.g. http://127.0.0.1:8080/joy/; without it the production URLs are used.
 */
public enum Urls {
    JOY("https://api.joy.example/", "joy/"),
    IHEART("https://api.iheart.com/api/v1/", "iheart/"),
    SPOTIFY_ACCOUNTS("https://accounts.spotify.com/", "spotify-accounts/"),
    SPOTIFY_API("https://api.spotify.com/v1/", "spotify-api/");

    public static final String SERVER_SETTING = "melody.server";

    private final String productionUrl;
    private final String serverPath;

    Urls(String productionUrl, String serverPath) {
        this.productionUrl = productionUrl;
        this.serverPath = serverPath;
    }

    public String getUrl() {
        String server = System.getProperty(SERVER_SETTING);
        if (server == null || server.isEmpty()) {
            return productionUrl;
        }
        return (server.endsWith("/") ? server : server + "/") + serverPath;
    }
}
