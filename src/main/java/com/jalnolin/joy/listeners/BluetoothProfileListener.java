/*
 * When the headset profile proxy connects, each connected headset's name is passed with the stored
 * context to AudioDeviceManager.sendBroadcast. The proxy is then released. Calls for other
 * profiles are ignored, and disconnection does nothing.
 */
package com.jalnolin.joy.listeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.jalnolin.joy.devices.AudioDeviceManager;
import com.jalnolin.joy.log.Log;

import java.util.List;

/**
 * Profile listener for the Bluetooth headset profile
 */
public class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

  private static final String TAG = BluetoothProfileListener.class.getName();
  private Context context;

  //Constructor
  public BluetoothProfileListener(Context context) {
    this.context = context;
  }

  @Override
  public void onServiceConnected(int profile, BluetoothProfile proxy) {
    //Return if not headset profile
    if (profile != BluetoothProfile.HEADSET) {
      return;
    }

    BluetoothHeadset mBluetoothHeadset = (BluetoothHeadset) proxy;
    List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
    // An empty or null device list skips the broadcasts but still reaches the proxy close.
    if (deviceList != null && deviceList.size() > 0) {
      for (BluetoothDevice device : deviceList) {
        Log.i(TAG, "device : " + device.getName());
        AudioDeviceManager.sendBroadcast(context, device.getName());
      }
    }
    // The proxy is closed once, after the loop, whether or not any device was connected.
    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
  }

  @Override
  public void onServiceDisconnected(int profile) {
  }
}
