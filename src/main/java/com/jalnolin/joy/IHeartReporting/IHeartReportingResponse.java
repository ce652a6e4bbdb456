/*
 * Gson fills this plain holder from the JSON that the iHeart reporting call returns. Every field
 * is a String, so numeric values such as the skip counts arrive as text. The caller converts them
 * itself; iHeartReporting parses hourSkipsRemaining into an int.
 */
package com.jalnolin.joy.IHeartReporting;

import com.google.gson.annotations.SerializedName;

public class IHeartReportingResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("duration")
    private String duration;

    /**
     * Filled from the JSON key "ando_id", which does not match the Java field name.
     */
    @SerializedName("ando_id")
    private String andoId;

    @SerializedName("hourSkipsRemaining")
    private String hourSkipsRemaining;


    public String getAndoId() {
        return andoId;
    }

    public String getHourSkipsRemaining() {
        return hourSkipsRemaining;
    }

    public void setHourSkipsRemaining(String hourSkipsRemaining) {
        this.hourSkipsRemaining = hourSkipsRemaining;
    }

    public String getDaySkipsRemaining() {
        return daySkipsRemaining;
    }

    public void setDaySkipsRemaining(String daySkipsRemaining) {
        this.daySkipsRemaining = daySkipsRemaining;
    }

    /**
     * Gson binds fields by annotation, not by their place in the class, so this field can sit
     * after the accessors.
     */
    @SerializedName("daySkipsRemaining")
    private String daySkipsRemaining;

    public String getDuration() {
        return duration;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setAndoId(String andoId) {
        this.andoId = andoId;
    }

    public String getStatus() {
        return status;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


}
