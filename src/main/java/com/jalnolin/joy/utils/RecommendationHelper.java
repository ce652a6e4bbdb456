/*
 * Fetches a set of voice-command recommendations from the app's API and keeps them in a
 * process-wide singleton. It shows up to four of them as tappable album tiles. getRecommendation
 * loads and caches the response, and updateMainRecommendation fills the tiles from that cache. A
 * tap fades the tiles out one by one and broadcasts the chosen command and label within the app.
 * setContext must be called first, since fetching, image loading, broadcasting and string lookup
 * all use the stored context.
 */
package com.jalnolin.joy.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnolin.joy.listeners.OnComplete;
import com.jalnolin.joy.model.FirebaseHelper;
import com.jalnolin.joy.model.RecommendResponse;
import com.jalnolin.joy.model.Recommendation;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.melody.R;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RecommendationHelper {

    private static final RecommendationHelper recommendationHelper = new RecommendationHelper();
    /**
     * Set through setContext and kept for the singleton's lifetime.
     */
    private Context context;

    public static RecommendationHelper getInstance() {
        return recommendationHelper;
    }

    private RecommendResponse recommendResponse;

    /**
     * Always assigned together with recommendResponse, as the list taken from it.
     */
    private List<Recommendation> recommendations;

    public void setContext (Context context) {
        this.context = context;
    }

    public synchronized void getRecommendation(boolean networkRequest, final OnComplete<Void> onComplete) {

        // Unless a network request is forced, an already loaded list answers at once without a
        // call; a loaded but empty list still counts as loaded.
        if(!networkRequest && recommendations != null) {
            if(onComplete != null) {
                onComplete.success(null);
            }
            return;
        }

        // The call is queued asynchronously, so synchronized covers only the cache check and the
        // enqueue, not the callback that later writes the fields.
        Api.getJoyClient(context).getRecommendation()
                .enqueue(new Callback<RecommendResponse>() {
                    @Override
                    public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                        // An error status or an empty body reports failure and keeps whatever was
                        // cached before.
                        if (!response.isSuccessful() || response.body() == null){
                            if(onComplete != null){
                                onComplete.failure(null);
                            }
                            return;
                        }
                        recommendResponse = response.body();
                        recommendations = recommendResponse.getRecommendations();
                        if(onComplete != null){
                            onComplete.success(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<RecommendResponse> call, Throwable t) {
                        if(onComplete != null){
                            onComplete.failure(t);
                        }
                    }
                });
    }

    public void updateMainRecommendation(View view) {

        if (recommendResponse == null || recommendResponse.getRecommendations() == null ||
                recommendResponse.getRecommendations().size() == 0) {
            return;
        }

        final View recommendation1 = view.findViewById(R.id.recommendation1);
        View recommendation2 = view.findViewById(R.id.recommendation2);
        View recommendation3 = view.findViewById(R.id.recommendation3);
        View recommendation4 = view.findViewById(R.id.recommendation4);

        // Tiles are sized from the first slot's smaller side: for a slot 200 by 160 pixels,
        // destWidth is 160 and size is 136. Before layout the slot measures 0, giving a size of 0.
        int destWidth = Math.min(recommendation1.getWidth(), recommendation1.getHeight());

        int size = (int)(destWidth * 0.85);

        // There are always four slots. Slots past the end of the list are hidden and lose their
        // click listener.
        updateItemRecommendation(0, recommendation1, size);
        updateItemRecommendation(1, recommendation2, size);
        updateItemRecommendation(2, recommendation3, size);
        updateItemRecommendation(3, recommendation4, size);
    }

    private void updateItemRecommendation(int index, View view, int size) {

        final View album_container = view.findViewById(R.id.album_container);
        view.clearAnimation();
        // Relies on recommendations having been set alongside recommendResponse, which the guard
        // in updateMainRecommendation checks.
        if (index < recommendations.size()) {
            Recommendation recommendation = recommendations.get(index);
            // An empty label leaves the tile's previous command text in place.
            if (!TextUtils.isEmpty(recommendation.getLabel())) {
                TextView albumCommand = (TextView) view.findViewById(R.id.album_command);
                albumCommand.setText("\"" + recommendation.getLabel() + "\"");
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) album_container.getLayoutParams();
            params.width = size;
            params.height = size;
            album_container.setLayoutParams(params);

            // The container is only made visible when there is an image. Without one, a tile
            // hidden earlier stays hidden even though it still gets a click listener.
            if (!TextUtils.isEmpty(recommendation.getImage())) {
                ImageView albumImage = (ImageView) view.findViewById(R.id.album_image);
                album_container.setVisibility(View.VISIBLE);
                Picasso.with(context).load(recommendation.getImage()).into(albumImage);
            }

            album_container.setOnClickListener(albumClickListener);
            // The tag carries the slot index, which the click listener unboxes to pick the
            // recommendation.
            album_container.setTag(index);
        } else {
            album_container.setVisibility(View.INVISIBLE);
            album_container.setOnClickListener(null);
        }
    }


    private View.OnClickListener albumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();

            FirebaseHelper.getInstance().logEvent(context, "recommendation_tapped");

            hideAnimation(view);

            sendBroadcast(index);
        }
    };

    public void sendBroadcast(int index) {
        Intent intent = new Intent();
        intent.setAction("recommendation_selected");
        // The tapped item's command and label go under these extra keys with action
        // recommendation_selected. LocalBroadcastManager delivers them only to receivers
        // registered in this process.
        intent.putExtra("recommendation_command", recommendations.get(index).getCommand());
        intent.putExtra("recommendation_label", recommendations.get(index).getLabel());
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(intent);

    }

    public String getRecommendationId(String command) {
        if (recommendations == null || TextUtils.isEmpty(command)) {
            return null;
        }

        for (Recommendation recommendation:recommendations) {
            // Matches the text against each label or command, ignoring case, so either the spoken
            // command or its displayed label finds the item.
            if (recommendation.getLabel().equalsIgnoreCase(command) ||
                    recommendation.getCommand().equalsIgnoreCase(command)) {
                // The id comes from the response as a whole, so any match in the set yields the
                // same id.
                return recommendResponse.getId();
            }
        }
        return null;
    }

    public RecommendResponse getRecommendationResponse() {
        return recommendResponse;
    }

    public void setRecommendResponse(RecommendResponse recommendResponse) {
        this.recommendResponse = recommendResponse;
        // The argument must not be null, as its list is read straight away.
        recommendations = recommendResponse.getRecommendations();
    }

    private void hideAnimation(View view) {
        // Climbs three levels from the clicked album container to the view that holds all four
        // slots, so this depends on that layout nesting. The fade always starts from the fourth
        // slot, whichever tile was tapped.
        ViewGroup parent = (ViewGroup) view.getParent().getParent().getParent();

        handlePostClick(parent, 4);
    }


    // Fades out the recommendations one after another, from the given index down to the first
    private void handlePostClick(final ViewGroup parent, final int index) {
        Animation animation = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.fade_out);
        animation.setDuration(100);
        // Each fade lasts 100 ms, and fillAfter keeps the tile faded after it ends.
        animation.setFillAfter(true);
        final Animation anim = animation;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When one fade ends, the next lower slot starts, so slots 4, 3, 2 and 1 fade in
                // turn, about 400 ms in all. The chain stops after slot 1.
                if (index > 1 ) {
                    handlePostClick(parent, index - 1);
                }
                anim.reset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        switch (index) {
            case 1:
                parent.findViewById(R.id.recommendation1).startAnimation(animation);
                break;
            case 2:
                parent.findViewById(R.id.recommendation2).startAnimation(animation);
                break;
            case 3:
                parent.findViewById(R.id.recommendation3).startAnimation(animation);
                break;
            case 4:
                parent.findViewById(R.id.recommendation4).startAnimation(animation);
        }

    }

    public String getVoicePrefix() {
        Random rand = new Random();
        // nextInt(3) returns 0, 1 or 2 with equal chance, and 0 keeps the default prompt, so each
        // of the three greetings appears about a third of the time.
        int value = rand.nextInt(3);

        int strId = R.string.what_would_you_like;

        switch(value) {
            case 0:
                break;
            case 1:
                strId = R.string.greeting_voice1;
                break;
            case 2:
                strId = R.string.greeting_voice2;
                break;
        }
        return context.getString(strId);
    }
}
