package com.jalnolin.joy.model;

import com.google.gson.annotations.SerializedName;

public class Score {
    @SerializedName("from_watch")
    private final String fromWatch;
    private final String geoPosition;
    @SerializedName("input_port")
    private final String inputPort;
    @SerializedName("output_port")
    private final String outputPort;
    private final String timestamp;
    private final String udid;

    /**
     * The argument order (fromWatch, outputPort, inputPort, udid, timestamp, geoPosition) differs
     * from the field order. Because every argument is a String, two swapped arguments still
     * compile and are stored in the wrong fields.
     */
    public Score(String fromWatch, String outputPort, String inputPort, String udid, String timestamp, String geoPosition) {
        this.fromWatch = fromWatch;
        this.outputPort = outputPort;
        this.inputPort = inputPort;
        this.udid = udid;
        this.timestamp = timestamp;
        this.geoPosition = geoPosition;
    }

    public String getFromWatch() {
        return fromWatch;
    }

    public String getGeoPosition() {
        return geoPosition;
    }

    public String getInputPort() {
        return inputPort;
    }

    public String getOutputPort() {
        return outputPort;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUdid() {
        return udid;
    }
}
