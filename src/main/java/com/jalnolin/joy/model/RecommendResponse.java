/*
 * Holds a response id together with its list of recommendations, both fixed at construction; the
 * list reference is stored as passed, not copied.
 */
package com.jalnolin.joy.model;

import java.util.List;

public class RecommendResponse {
    private final String id;
    private final List<Recommendation> recommendations;

    public RecommendResponse(String id, List<Recommendation> recommendations) {
        this.id = id;
        this.recommendations = recommendations;
    }

    public String getId() {
        return id;
    }

    public List<Recommendation> getRecommendations() {
        return recommendations;
    }
}
