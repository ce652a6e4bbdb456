/*
 * Tracks which audio output is active and keeps per-device configuration from the server, keyed by
 * Bluetooth name, with one reserved key pointing at the current device. audioRouteChanged records
 * the route and notifies the MainActivity at once with a cached or generic entry. When the device
 * differs from the last one looked up, it requests that device's configuration asynchronously. The
 * response passes through updateDeviceConfiguration, which caches it and, if that device is still
 * the connected one, notifies the activity again and shows a greeting. Map writes are made under
 * lockObject, and the activity is held weakly. Static helpers cover Bluetooth state, a local
 * broadcast and the record-audio permission flow.
 */
package com.jalnolin.joy.devices;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.melody.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manage the bluetooth connections with the server
 */
public class AudioDeviceManager {
    /**
     * The Speaker.
     */
    public static final String SPEAKER = "Speaker";
    /**
     * Request code passed to requestPermissions, so the activity's permission result handler can
     * tell this request apart.
     */
    public static final int PERMISSIONS_RECORD_AUDIO = 1100;
    private static String TAG = AudioDeviceManager.class.getName();
    private static AudioDeviceManager instance = null;
    /**
     * Reserved key in devices whose value is the current output device, kept apart from the
     * per-name entries.
     */
    private static String CONNECTED_DEVICE = "CONNECTED_DEVICE";
    private AppSharedPrefs prefs;
    private final Object lockObject = new Object();
    private boolean isSpeakerOutput;
    /**
     * One fallback entry shared by the speaker route and by devices with no configuration; it is
     * renamed on every route change, so every holder of it sees the latest name.
     */
    private AudioDevice genericDevice;
    /**
     * Server configurations by Bluetooth name, plus the CONNECTED_DEVICE slot, which starts out
     * pointing at the generic speaker entry.
     */
    private Map<String, AudioDevice> devices;
    /**
     * Name of the device a configuration was last requested for; it starts empty, so the first
     * Bluetooth route with a non-empty name triggers a fetch.
     */
    private String lastConnectedDeviceName = "";
    private WeakReference<MainActivity> mainActivity;


    /**
     * Protected, so instances come from sharedManager rather than from arbitrary callers outside
     * the package; it starts on speaker output with the generic entry connected.
     */
    protected AudioDeviceManager() {
        isSpeakerOutput = true;
        genericDevice = new AudioDevice(SPEAKER);
        devices = new HashMap<>();
        devices.put(CONNECTED_DEVICE, genericDevice);
    }

    /**
     * Shared manager audio device manager.
     *
     * @return the audio device manager
     */
    public static AudioDeviceManager sharedManager() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new AudioDeviceManager();
        }
        return instance;
    }

    /**
     * Is speaker output boolean.
     *
     * @return the boolean
     */
    public boolean isSpeakerOutput() {
        return this.isSpeakerOutput;
    }

    /**
     * Connected device audio device.
     *
     * @return the audio device
     */
    public AudioDevice connectedDevice() {
        return devices.get(CONNECTED_DEVICE);
    }

    /**
     * Audio route changed.
     *
     * @param context        the context
     * @param appSharedPrefs the app shared prefs
     */
    public void audioRouteChanged(Context context, String deviceName, AppSharedPrefs appSharedPrefs) {
        // context must be a MainActivity and deviceName must be non-null. The shared generic entry
        // is renamed on every call, so an unknown device falls back to it under its own name.
        this.prefs = appSharedPrefs;
        mainActivity = new WeakReference<>((MainActivity) context);
        genericDevice.name = deviceName;
        genericDevice.friendlyName = deviceName;

        synchronized (lockObject) {
            // Matches case-insensitively, so "speaker" also counts. The early return skips the
            // server lookup and leaves lastConnectedDeviceName unchanged.
            if (deviceName.equalsIgnoreCase(SPEAKER)) {
                devices.put(CONNECTED_DEVICE, genericDevice);
                isSpeakerOutput = true;
                ((MainActivity) context).handleAudioRouteChange(genericDevice);
                return;
            }
        }
        isSpeakerOutput = false;
        AudioDevice audioDevice = genericDevice;
        // Uses the cached server configuration when one exists for this name; otherwise the
        // generic entry, just renamed to deviceName, stands in.
        if (devices.containsKey(deviceName)) {
            audioDevice = devices.get(deviceName);
        }
        synchronized (lockObject) {
            devices.put(CONNECTED_DEVICE, audioDevice);
        }
        ((MainActivity) context).handleAudioRouteChange(audioDevice);
        // Fetches only when the name differs, ignoring case, from the last one fetched for. For
        // example, going A, then speaker, then A again skips the request, because speaker routes
        // never reset the name; that case is logged instead.
        if (lastConnectedDeviceName == null || !lastConnectedDeviceName.equalsIgnoreCase(connectedDevice().name)) {
            lastConnectedDeviceName = connectedDevice().name;
            // The activity has already been notified with the fallback entry. The callback may
            // arrive after the route has changed again, which updateDeviceConfiguration checks.
            Api.getJoyClient(context).getBluetoothDeviceConfiguration(deviceName).enqueue(new Callback<BluetoothDeviceResponse>() {
                @Override
                public void onResponse(Call<BluetoothDeviceResponse> call, Response<BluetoothDeviceResponse> response) {
                    // Unsuccessful responses and empty bodies are dropped without logging; an
                    // error field or a missing device is logged. In none of these cases is
                    // anything cached.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getError() != null) {
                            Log.w(TAG, "getBluetoothDeviceConfigurationThen Error: " + response.body().getError());
                        } else if (response.body().getDevice() == null) {
                            Log.w(TAG, "Device Configuration was not received.");
                        } else {
                            // AudioDevice turns the server's delay from seconds into milliseconds
                            // and builds the tip URLs from the name.
                            AudioDevice device = new AudioDevice(response.body().getDevice());
                            Log.d(TAG, "onResponse: " + device.name);
                            sharedManager().updateDeviceConfiguration(device);
                        }
                    }
                }

                @Override
                public void onFailure(Call<BluetoothDeviceResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getLocalizedMessage());
                }
            });
        } else {
            Log.d(TAG, "Reconnected or did an HFP - A2DP switch");
        }
    }


    /**
     * Update device configuration.
     *
     * @param configuration the configuration
     */
    public void updateDeviceConfiguration(AudioDevice configuration) {
        synchronized (lockObject) {
            // Cached under its own name whether or not it is connected, so a later route change to
            // this name uses it directly.
            devices.put(configuration.name, configuration);
            // On speaker output the cache update is the only effect.
            if (!isSpeakerOutput) {
                // Promotes the entry only when the Bluetooth model stored in prefs matches its
                // name, ignoring case. If audioRouteChanged has never run, prefs is null and no
                // check is made.
                if (prefs != null) {
                    String connectedDevice = prefs.getConnectedBluetoothDeviceModel();
                    if (!connectedDevice.equalsIgnoreCase(configuration.name)) {
                        return;
                    }
                }
                devices.put(CONNECTED_DEVICE, configuration);
            } else {
                return;
            }
        }

        // The activity calls run outside the lock and are skipped if the activity has been
        // collected or is finishing.
        if (mainActivity != null) {
            MainActivity activity = mainActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.handleAudioRouteChange(configuration);
                activity.displayWelcomeGreetingForConnectedBluetoothDevice();
            }
        }
    }

    /**
     * Is bluetooth enabled boolean.
     *
     * @return the boolean
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Null when the hardware has no Bluetooth adapter.
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Send broadcast.
     *
     * @param context the context
     */
    public static void sendBroadcast(Context context, String deviceName) {
        // Delivered only within this process. Receivers must register for the action
        // "got_device_info", also add Intent.CATEGORY_DEFAULT to the filter (the intent carries
        // it) and read the "device_name" extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("got_device_info");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("device_name", deviceName);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. A null or finishing activity returns
     * false with no UI. Otherwise it returns false, and the outcome comes later through a dialog
     * button or the activity's permission result.
     */
    public static boolean validateRecordAudioPermission(final Activity activity, final AppSharedPrefs prefs,
                                                        final OnComplete<Void> onComplete) {
        if (activity != null && !activity.isFinishing()) {
            final int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Three paths follow. If the system asks for a rationale, an explaining dialog is
                // shown first. If it does not, and the explanation was shown before, a second
                // dialog is shown instead of requesting. Otherwise the permission is requested
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.RECORD_AUDIO)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.microphone_access_label))
                            .setMessage(activity.getString(R.string.microphone_access_desc))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The flag is set before requesting, so a later call with no
                                    // rationale wanted takes the second-dialog branch.
                                    prefs.setRecordAudioPermissionExplained(true);
                                    requestRecordAudioPermission(activity);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onComplete != null) {
                                        // The no button reports success with null, so callers
                                        // carry on without the permission.
                                        onComplete.success(null);
                                    }
                                }
                            })
                            .show();
                } else if (prefs.recordAudioPermissionExplained()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.microphone_access_label))
                            .setMessage(activity.getString(R.string.microphone_access_guide_settings))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onComplete != null) {
                                        onComplete.success(null);
                                    }
                                }
                            })
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    requestRecordAudioPermission(activity);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private static void requestRecordAudioPermission(Activity activity) {
        // The result is delivered to the activity's onRequestPermissionsResult with
        // PERMISSIONS_RECORD_AUDIO as the request code.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_RECORD_AUDIO);
    }

    /**
     * Written without the lock, and the CONNECTED_DEVICE slot is left as is, so connectedDevice()
     * may still return a Bluetooth entry.
     */
    public void setSpeakerOut(boolean speakerOut) {
        isSpeakerOutput = speakerOut;
    }
}
