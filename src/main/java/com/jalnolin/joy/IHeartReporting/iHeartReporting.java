/*
 * Sends playback status reports for iHeart stations to the backend with Retrofit. Artist-radio
 * reports need a player key, and live-radio reports send none. The request runs asynchronously.
 * When a response body carries an hourly skip count, that count is saved to shared preferences and
 * pushed to MainActivity.
 */
package com.jalnolin.joy.IHeartReporting;

import android.content.Context;
import android.text.TextUtils;

import com.jalnolin.joy.activity.MainActivity;
import com.jalnolin.joy.log.Log;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class iHeartReporting {

    private static final String TAG = iHeartReporting.class.getSimpleName();

    private Context context;
    private AppSharedPrefs appSharedPrefs;

    public iHeartReporting(Context context){
        this.context=context;
    }

    public interface ReportingCallback {
        void onReportingSuccess();
    }

    /**
     * Does nothing when playerKey is null or empty, so neither a request nor the callback happens.
     */
    public void reportArtistRadio(String station_id,String playerKey,String status,String contentId,int timer, final ReportingCallback callback) {
        if (!TextUtils.isEmpty(playerKey)) {
            report("playlist",station_id,playerKey,status,contentId,timer,callback);
        }
    }

    public void reportArtistRadio(String station_id,String playerKey,String status,String contentId,int timer) {
        if (!TextUtils.isEmpty(playerKey)) {
            report("playlist",station_id,playerKey,status,contentId,timer,null);
        }
    }

    /**
     * Live reports have no player key, so null goes as the ando id, and nobody is told when the
     * report succeeds.
     */
    public void reportLiveRadio(String station_id,String status,String contentId,int timer){
        report("live",station_id,null,status,contentId,timer,null);
    }

    private void report(String stationType,String stationId,String playerKey, String status, String contentId, int timer, final ReportingCallback callback) {

        // Created here rather than in the constructor. The Retrofit callback below reads this
        // field, so a later report() call on the same instance replaces the object that pending
        // callbacks use.
        appSharedPrefs = new AppSharedPrefs(context);
        String andoId = playerKey;
        // The timer is sent as text, so a timer of 42 goes as "42".
        String secondsElapsed = Integer.valueOf(timer).toString();

        // The report type is "iheart." plus the station type, giving for example "iheart.live" or
        // "iheart.playlist".
        Api.getJoyClient(context).postIheartReportingResponse("iheart." + stationType, status, andoId, secondsElapsed,stationId,contentId).enqueue(new Callback<IHeartReportingResponse>() {
            @Override
            public void onResponse(Call<IHeartReportingResponse> call, Response<IHeartReportingResponse> response) {
                if (response.body() != null) {
                    // Hourly skip state changes only when the server includes the field. The
                    // String is parsed as a base-10 int before it is stored and shown.
                    if (response.body().getHourSkipsRemaining() != null){
                        int hoursSkipRemaining = Integer.parseInt(response.body().getHourSkipsRemaining());
                        appSharedPrefs.setHourlyRemainingSkips(hoursSkipRemaining);
                        MainActivity.updateSkipCount(hoursSkipRemaining);
                    }
                }
                // The callback depends only on an HTTP 2xx code, so it can still fire when the
                // body is null or carries no skip count.
                if (callback != null && response.isSuccessful()){
                    callback.onReportingSuccess();
                }
            }

            @Override
            public void onFailure(Call<IHeartReportingResponse> call, Throwable t) {
                // A network failure is only logged, and the callback is not invoked.
                Log.e(TAG, "Reporting failed: " + t.getMessage());
            }
        });
    }
}
