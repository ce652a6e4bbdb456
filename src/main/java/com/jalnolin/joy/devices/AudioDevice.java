package com.jalnolin.joy.devices;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalnolin.joy.configrations.Urls;
import com.jalnolin.joy.log.Log;

import java.util.Calendar;

/**
 * The type Audio device.
 */
public class AudioDevice implements Parcelable {
    /**
     * Holds one audio output's display and voice-trigger settings, built either from a bare name
     * (generic entry) or from a server configuration. Instances travel as Parcelables, so any new
     * field must also be written and read in the two parcel methods.
     */
    private static String TAG = AudioDevice.class.getName();

    /**
     * The Bluetooth device name.
     */
    public String name;

    /**
     * The Friendly name.
     */
    public String friendlyName;
    private boolean supported;
    /**
     * The Bose label.
     */
    public static final String BOSE_LABEL = "BOSE";
    /**
     * The Jaybird label.
     */
    public static final String JAYBIRD_LABEL = "JAYBIRD";
    /**
     * The Plt label.
     */
    public static final String PLT_LABEL = "PLT ";
    /**
     * The Jbl label.
     */
    public static final String JBL_LABEL = "JBL";
    /**
     * The Ihome label.
     */
    public static final String IHOME_LABEL = "IHOME";
    /**
     * The Ihome ibt 297.
     */
    public static final String IHOME_IBT297 = "iHome iBT297";
    /**
     * The Monster label.
     */
    public static final String MONSTER_LABEL = "MONSTER";

    /**
     * The enum Avrcp voice trigger.
     */
    public enum AVRCPVoiceTrigger {
        /**
         * Play pause voice trigger.
         */
        PLAY_PAUSE,
        /**
         * Seek forward voice trigger.
         */
        SEEK_FORWARD,
        /**
         * Seek backward voice trigger.
         */
        SEEK_BACKWARD,
        /**
         * Play voice trigger.
         */
        PLAY,
        /**
         * Pause voice trigger.
         */
        PAUSE,
        /**
         * Next voice trigger.
         */
        NEXT,
        /**
         * Previous voice trigger.
         */
        PREVIOUS,
        /**
         * Begin seek forward voice trigger.
         */
        BEGIN_SEEK_FORWARD,
        /**
         * Begin seek backward voice trigger.
         */
        BEGIN_SEEK_BACKWARD,
        /**
         * End seek forward voice trigger.
         */
        END_SEEK_FORWARD,
        /**
         * End seek backward voice trigger.
         */
        END_SEEK_BACKWARD;
    }

    private AVRCPVoiceTrigger avrcpVoiceTrigger;

    private boolean resumeOnPlayTrigger;
    private boolean deviceTipImageAvailable;
    /**
     * In milliseconds. Zero means unset, and getProfileSwitchDelay() substitutes 1650.
     */
    private double profileSwitchDelay;
    private double order;
    private String voiceTip;
    private String tipImageURL;
    private String logoImageURL;
    private String backdropImageURL;
    private String htmlContentURL;
    private boolean genericDevice;
    private String partnerName;

    private String voiceTrigger;
    /**
     * The constant CREATOR.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {

                /* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
                 */
                public AudioDevice createFromParcel(Parcel in) {
                    return new AudioDevice(in);
                }

                /* (non-Javadoc)
                 * @see android.os.Parcelable.Creator#newArray(int)
                 */
                public AudioDevice[] newArray(int size) {
                    return new AudioDevice[size];
                }
            };

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly. A
        // Parcel has no field names, so adding, removing or swapping one write shifts every later
        // read. Booleans travel as the strings "true" and "false".
        Log.v(TAG, "Write to Parcel: " + flags);
        parcel.writeString(name);
        parcel.writeString(friendlyName);
        // avrcpVoiceTrigger must be non-null here; the other two constructors always set it. The
        // reading side rebuilds it with valueOf, which throws on a name that is not in the enum.
        parcel.writeString(avrcpVoiceTrigger.name());
        parcel.writeString(voiceTip);
        parcel.writeString(tipImageURL);
        parcel.writeString(logoImageURL);
        parcel.writeString(backdropImageURL);
        parcel.writeString(htmlContentURL);
        parcel.writeDouble(profileSwitchDelay);
        parcel.writeDouble(order);
        parcel.writeString(String.valueOf(genericDevice));
        parcel.writeString(String.valueOf(supported));
        parcel.writeString(String.valueOf(resumeOnPlayTrigger));
        parcel.writeString(String.valueOf(deviceTipImageAvailable));
        parcel.writeString(partnerName);
        parcel.writeString(voiceTrigger);
    }

    /* (Recreate object from parcels)
     * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
     */
    public AudioDevice(Parcel parcel) {
        Log.v(TAG, "Read from Parcel");
        name = parcel.readString();
        friendlyName = parcel.readString();
        avrcpVoiceTrigger = AVRCPVoiceTrigger.valueOf(parcel.readString());
        voiceTip = parcel.readString();
        tipImageURL = parcel.readString();
        logoImageURL = parcel.readString();
        backdropImageURL = parcel.readString();
        htmlContentURL = parcel.readString();
        // The stored value is already in milliseconds, so it is not multiplied again.
        profileSwitchDelay = Double.valueOf(parcel.readDouble());
        order = Double.valueOf(parcel.readDouble());
        genericDevice = Boolean.valueOf(parcel.readString());
        supported = Boolean.valueOf(parcel.readString());
        resumeOnPlayTrigger = Boolean.valueOf(parcel.readString());
        deviceTipImageAvailable = Boolean.valueOf(parcel.readString());
        partnerName = parcel.readString();
        voiceTrigger = parcel.readString();
    }

    /**
     * Instantiates a new Audio device.
     *
     * @param name the name
     */
    public AudioDevice(String name) {
        // Generic entry for a device with no server configuration: supported, PLAY_PAUSE trigger,
        // no images, and a zero delay so getProfileSwitchDelay() falls back to its default.
        // resumeOnPlayTrigger and order keep their defaults of false and 0.
        this.name = name;
        this.friendlyName = name;
        this.voiceTip = "Tap the play button on";
        this.supported = true;
        this.tipImageURL = null;
        this.profileSwitchDelay = 0;
        this.logoImageURL = null;
        this.backdropImageURL = null;
        this.htmlContentURL = null;
        this.avrcpVoiceTrigger = AVRCPVoiceTrigger.PLAY_PAUSE;
        this.genericDevice = true;
        this.deviceTipImageAvailable = false;
        this.partnerName = null;
        this.voiceTrigger = null;
    }

    /**
     * Instantiates a new Audio device.
     *
     * @param deviceResponse the configuration
     */
    public AudioDevice(DeviceResponse deviceResponse) {
        // name must be assigned before the URL builder calls below, which read it.
        this.name = deviceResponse.getName();
        this.friendlyName = deviceResponse.getFriendlyName();
        this.voiceTip = deviceResponse.getVoiceTip();
        this.supported = !deviceResponse.isNotSupported();
        this.resumeOnPlayTrigger = deviceResponse.isResumeOnPlayTrigger();
        // The server sends seconds; for example, 1.5 becomes 1500 ms.
        this.profileSwitchDelay = deviceResponse.getProfileSwitchDelay() * 1000; // we want mSeconds
        this.order = deviceResponse.getOrder();
        this.logoImageURL = deviceResponse.getLogoImageURL();
        this.backdropImageURL = deviceResponse.getBackdropImageURL();
        this.avrcpVoiceTrigger = getVoiceTrigger(deviceResponse.getAvrcpVoiceTrigger());
        // Both URLs are built from name alone. The response's tip image URL only decides
        // deviceTipImageAvailable.
        this.htmlContentURL = buildJoyServerUrlForBTDeviceTip(false);
        this.tipImageURL = buildJoyServerUrlForBTDeviceTip(true);
        this.genericDevice = false;
        this.deviceTipImageAvailable = !(TextUtils.isEmpty(deviceResponse.getTipImageURL()));
        this.partnerName = deviceResponse.getPartnerName();
        // Keeps the raw string, even when getVoiceTrigger() did not recognize it and fell back to
        // PLAY_PAUSE.
        this.voiceTrigger = deviceResponse.getAvrcpVoiceTrigger();
    }

    /*
     * Joy can use different voice commands like PLAY_PAUSE, SEEK_FORWARD etc as triggers for music actions.
     */
    private AVRCPVoiceTrigger getVoiceTrigger(String trigger) {
        // Matching ignores case. Null, empty or unrecognized input all yield PLAY_PAUSE, so the
        // result is never null.
        if ((trigger == null) || (trigger.isEmpty())) {
            return AVRCPVoiceTrigger.PLAY_PAUSE;
        }
        AVRCPVoiceTrigger voiceTrigger = AVRCPVoiceTrigger.PLAY_PAUSE;
        if (trigger.equalsIgnoreCase("play_pause")) {
            voiceTrigger = AVRCPVoiceTrigger.PLAY_PAUSE;
        } else if (trigger.equalsIgnoreCase("seek_forward")) {
            voiceTrigger = AVRCPVoiceTrigger.SEEK_FORWARD;
        } else if (trigger.equalsIgnoreCase("seek_backward")) {
            voiceTrigger = AVRCPVoiceTrigger.SEEK_BACKWARD;
        } else if (trigger.equalsIgnoreCase("play")) {
            voiceTrigger = AVRCPVoiceTrigger.PLAY;
        } else if (trigger.equalsIgnoreCase("pause")) {
            voiceTrigger = AVRCPVoiceTrigger.PAUSE;
        } else if (trigger.equalsIgnoreCase("next")) {
            voiceTrigger = AVRCPVoiceTrigger.NEXT;
        } else if (trigger.equalsIgnoreCase("previous")) {
            voiceTrigger = AVRCPVoiceTrigger.PREVIOUS;
        } else if (trigger.equalsIgnoreCase("begin_seek_forward")) {
            voiceTrigger = AVRCPVoiceTrigger.BEGIN_SEEK_FORWARD;
        } else if (trigger.equalsIgnoreCase("begin_seek_backward")) {
            voiceTrigger = AVRCPVoiceTrigger.BEGIN_SEEK_BACKWARD;
        } else if (trigger.equalsIgnoreCase("end_seek_forward")) {
            voiceTrigger = AVRCPVoiceTrigger.END_SEEK_FORWARD;
        } else if (trigger.equalsIgnoreCase("end_seek_backward")) {
            voiceTrigger = AVRCPVoiceTrigger.END_SEEK_BACKWARD;
        }
        return voiceTrigger;
    }

    /**
     * Gets welcome message.
     *
     * @return the welcome message
     */
    public String getWelcomeMessage() {
        // Returns null when there is no voice tip. The hour comes from the default calendar and
        // time zone: 0-11 is morning, 12-16 afternoon, 17-23 evening, so the empty fallback is
        // always replaced. For example, at 17:30 with the default tip this gives "Good Evening!
        // Tap the play button on".
        String welcomeGreeting = null;
        if ((voiceTip != null) && (!voiceTip.isEmpty())) {
            welcomeGreeting = "";
            Calendar c = Calendar.getInstance();
            int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
            if (timeOfDay >= 0 && timeOfDay < 12) {
                welcomeGreeting = "Good Morning";
            } else if (timeOfDay >= 12 && timeOfDay < 17) {
                welcomeGreeting = "Good Afternoon";
            } else if (timeOfDay >= 17) {
                welcomeGreeting = "Good Evening";
            }
            welcomeGreeting += "! " + voiceTip;
        }
        return welcomeGreeting;
    }

    /**
     * Gets avrcp voice trigger.
     *
     * @return the avrcp voice trigger
     */
    public AVRCPVoiceTrigger getAvrcpVoiceTrigger() {
        return avrcpVoiceTrigger;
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
     * Gets tip image url.
     *
     * @return the tip image url
     */
    public String getTipImageURL() {
        return tipImageURL;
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
     * Gets backdrop image url.
     *
     * @return the backdrop image url
     */
    public String getBackdropImageURL() {
        return backdropImageURL;
    }

    /**
     * Gets html content url.
     *
     * @return the html content url
     */
    public String getHtmlContentURL() {
        return htmlContentURL;
    }

    /**
     * Gets profile switch delay.
     *
     * @return the profile switch delay
     */
    public double getProfileSwitchDelay() {
        // Zero marks an unset delay: a generic device, or a server value that was 0 or absent. In
        // that case the default of 1650 ms is returned.
        if (profileSwitchDelay == 0) {
            return 1650; // if the delay is 0 - it's not set - use the default
        }
        return profileSwitchDelay;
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
     * Is generic audio device boolean.
     *
     * @return the boolean
     */
    public boolean isGenericAudioDevice() {
        return genericDevice;
    }

    /**
     * Is supported boolean.
     *
     * @return the boolean
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Resume music on play trigger boolean.
     *
     * @return the boolean
     */
    public boolean resumeMusicOnPlayTrigger() {
        return resumeOnPlayTrigger;
    }

    /**
     * Display device tip boolean.
     *
     * @return the boolean
     */
    public boolean displayDeviceTip() {
        return deviceTipImageAvailable;
    }

    /**
     * Gets partner name.
     *
     * @return the partner name
     */
    public String getPartnerName() {
        return partnerName;
    }

    private String buildJoyServerUrlForBTDeviceTip(boolean getImageOnly) {

        // Produces the base URL followed directly by
        // "devices/bluetooth?display=<name>&image_only=<true|false>". The name is URI-encoded.
        StringBuilder item = new StringBuilder();
        item.append(Urls.JOY.getUrl());
        item.append("devices/bluetooth");

        item.append("?display=").append(android.net.Uri.encode(name));
        item.append("&image_only=").append(String.valueOf(getImageOnly));
        return item.toString();
    }

    /**
     * Gets voice trigger.
     *
     * @return the voice trigger
     */
    public String getVoiceTrigger() {
        return voiceTrigger;
    }

    /**
     * Need silent audio boolean.
     *
     * @return the boolean
     */
    public boolean needSilentAudio() {
        // True only for a name equal to IHOME_IBT297 ignoring case, or one whose upper-cased form
        // begins with PLT_LABEL including its trailing space. A name that is just "PLT" without
        // the space does not match. Null or empty names give false.
        return !TextUtils.isEmpty(name) &&
                (name.equalsIgnoreCase(IHOME_IBT297) || name.toUpperCase().startsWith(PLT_LABEL));
    }
}
