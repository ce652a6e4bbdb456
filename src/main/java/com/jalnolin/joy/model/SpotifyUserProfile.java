package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a Spotify user profile with the id, product type, display name, email and images.
 * FirebaseHelper reads getEmail and getUserId to set the Spotify user properties.
 */
public class SpotifyUserProfile {
    /**
     * Holds the JSON "id" value; FirebaseHelper sends it as the spotify_username property.
     */
    @SerializedName("id")
    private String userId;
    @SerializedName("product")
    private String productType;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("email")
    private String email;
    private List<SpotifyImages> images;

    public String getUserId() {
        return userId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public List<SpotifyImages> getImages() {
        return images;
    }

    /**
     * The argument order (userId, displayName, email, images, productType) differs from the field
     * order, so callers must follow this signature.
     */
    public SpotifyUserProfile(String userId, String displayName, String email, List<SpotifyImages> images, String productType) {
        this.userId = userId;
        this.displayName = displayName;
        this.email = email;
        this.images = images;
        this.productType = productType;
    }
}
