package com.jalnolin.joy.devices;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * POJO to map the Json received from the server
 */
public class DeviceResponse implements Serializable {
    /**
     * Gson maps JSON keys through the SerializedName values, so those strings, not the Java field
     * names, must match the server. Absent keys leave strings null, booleans false and doubles 0.
     */
    @SerializedName("bluetooth_name")
    public String name;
    @SerializedName("friendly_name")
    private String friendlyName;
    /**
     * Raw trigger name, matched against the AVRCPVoiceTrigger names ignoring case; anything else
     * falls back to PLAY_PAUSE.
     */
    @SerializedName("avrcp_voice_trigger")
    private String avrcpVoiceTrigger;
    @SerializedName("voice_tip")
    private String voiceTip;
    /**
     * AudioDevice uses only whether this is empty; its tip URLs are built from the name.
     */
    @SerializedName("tip_image_url")
    private String tipImageURL;
    @SerializedName("logo_image_url")
    private String logoImageURL;
    @SerializedName("backdrop_image_url")
    private String backdropImageURL;
    @SerializedName("resume_on_play_trigger")
    private boolean resumeOnPlayTrigger;
    /**
     * Inverted into AudioDevice.supported, so an absent key means supported.
     */
    @SerializedName("not_supported")
    private boolean notSupported;
    @SerializedName("order")
    private double order;
    /**
     * In seconds. AudioDevice multiplies it by 1000, and a value of 0 or an absent key makes it
     * use its 1650 ms default.
     */
    @SerializedName("profile_switch_delay")
    private double profileSwitchDelay;
    @SerializedName("partner_name")
    private String partnerName;

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets friendly name.
     *
     * @return the friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Sets friendly name.
     *
     * @param friendlyName the friendly name
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Gets avrcp voice trigger.
     *
     * @return the avrcp voice trigger
     */
    public String getAvrcpVoiceTrigger() {
        return avrcpVoiceTrigger;
    }

    /**
     * Sets avrcp voice trigger.
     *
     * @param avrcpVoiceTrigger the avrcp voice trigger
     */
    public void setAvrcpVoiceTrigger(String avrcpVoiceTrigger) {
        this.avrcpVoiceTrigger = avrcpVoiceTrigger;
    }

    /**
     * Gets voice tip.
     *
     * @return the voice tip
     */
    public String getVoiceTip() {
        return voiceTip;
    }

    /**
     * Sets voice tip.
     *
     * @param voiceTip the voice tip
     */
    public void setVoiceTip(String voiceTip) {
        this.voiceTip = voiceTip;
    }

    /**
     * Gets tip image url.
     *
     * @return the tip image url
     */
    public String getTipImageURL() {
        return tipImageURL;
    }

    /**
     * Sets tip image url.
     *
     * @param tipImageURL the tip image url
     */
    public void setTipImageURL(String tipImageURL) {
        this.tipImageURL = tipImageURL;
    }

    /**
     * Gets order.
     *
     * @return the order
     */
    public double getOrder() {
        return order;
    }

    /**
     * Sets order.
     *
     * @param order the order
     */
    public void setOrder(double order) {
        this.order = order;
    }

    /**
     * Gets logo image url.
     *
     * @return the logo image url
     */
    public String getLogoImageURL() {
        return logoImageURL;
    }

    /**
     * Sets logo image url.
     *
     * @param logoImageURL the logo image url
     */
    public void setLogoImageURL(String logoImageURL) {
        this.logoImageURL = logoImageURL;
    }

    /**
     * Gets backdrop image url.
     *
     * @return the backdrop image url
     */
    public String getBackdropImageURL() {
        return backdropImageURL;
    }

    /**
     * Sets backdrop image url.
     *
     * @param backdropImageURL the backdrop image url
     */
    public void setBackdropImageURL(String backdropImageURL) {
        this.backdropImageURL = backdropImageURL;
    }

    /**
     * Is resume on play trigger boolean.
     *
     * @return the boolean
     */
    public boolean isResumeOnPlayTrigger() {
        return resumeOnPlayTrigger;
    }

    /**
     * Sets resume on play trigger.
     *
     * @param resumeOnPlayTrigger the resume on play trigger
     */
    public void setResumeOnPlayTrigger(boolean resumeOnPlayTrigger) {
        this.resumeOnPlayTrigger = resumeOnPlayTrigger;
    }

    /**
     * Is not supported boolean.
     *
     * @return the boolean
     */
    public boolean isNotSupported() {
        return notSupported;
    }

    /**
     * Sets not supported.
     *
     * @param notSupported the not supported
     */
    public void setNotSupported(boolean notSupported) {
        this.notSupported = notSupported;
    }

    /**
     * Gets profile switch delay.
     *
     * @return the profile switch delay
     */
    public double getProfileSwitchDelay() {
        return profileSwitchDelay;
    }

    /**
     * Sets profile switch delay.
     *
     * @param profileSwitchDelay the profile switch delay
     */
    public void setProfileSwitchDelay(double profileSwitchDelay) {
        this.profileSwitchDelay = profileSwitchDelay;
    }

    /**
     * Gets partner name.
     *
     * @return the partner name
     */
    public String getPartnerName() {
        return partnerName;
    }
}
