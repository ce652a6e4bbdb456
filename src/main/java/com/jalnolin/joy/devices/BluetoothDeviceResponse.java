package com.jalnolin.joy.devices;

import com.google.gson.annotations.SerializedName;

/**
 * Joy API reply to bluetooth_config: either an error message or the device's configuration.
 */
public class BluetoothDeviceResponse {
    @SerializedName("error")
    private String error;
    @SerializedName("device")
    private DeviceResponse device;

    public String getError() {
        return error;
    }

    public DeviceResponse getDevice() {
        return device;
    }
}
