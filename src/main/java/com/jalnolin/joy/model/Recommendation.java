package com.jalnolin.joy.model;

/**
 * Immutable recommendation made of a command, an image, a label, a raw intent string and the Score
 * tied to it; all fields are final and set only by the constructor.
 */
public class Recommendation {
    private final String command;
    private final String image;
    private final String label;
    private final String intent;
    private final Score score;

    /**
     * Arguments are in the same order as the fields, and all are stored without checks.
     */
    public Recommendation(String command, String image, String label, String intent, Score score) {
        this.command = command;
        this.image = image;
        this.label = label;
        this.intent = intent;
        this.score = score;
    }

    public String getCommand() {
        return command;
    }

    public String getImage() {
        return image;
    }

    public String getIntent() {
        return intent;
    }

    public String getLabel() {
        return label;
    }

    public Score getScore() {
        return score;
    }
}
