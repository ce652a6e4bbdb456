/*
 * Builds the whole screen in code: onCreateView reads the response held by the
 * RecommendationHelper singleton, turns each recommendation into one display string, and returns a
 * bare ListView backed by those strings. The click listener looks up the tapped row by position in
 * the same recommendations list, so the two lists must stay the same length and order.
 */
package com.jalnolin.joy.com.jalnolin.joy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnolin.joy.activity.RecommendationActivity;
import com.jalnolin.joy.model.RecommendResponse;
import com.jalnolin.joy.model.Recommendation;
import com.jalnolin.joy.utils.RecommendationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recommendations RecommendationHelper holds, by label. A tap sends the chosen command
 * and label to MainActivity, as a tile tap on the main screen does, and closes the screen.
 */
public class RecommendationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecommendResponse response = RecommendationHelper.getInstance().getRecommendationResponse();
        // A missing response or a missing list becomes an empty list, so the screen shows no rows
        // instead of failing.
        final List<Recommendation> recommendations = response == null || response.getRecommendations() == null
                ? new ArrayList<Recommendation>() : response.getRecommendations();
        List<String> labels = new ArrayList<>();
        for (Recommendation recommendation : recommendations) {
            // Exactly one string is added per recommendation, which keeps row positions aligned
            // with the list. An empty or null label falls back to the command, so a label of ""
            // with command "play jazz" shows "play jazz".
            labels.add(TextUtils.isEmpty(recommendation.getLabel()) ? recommendation.getCommand() : recommendation.getLabel());
        }

        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This lookup is valid only because labels was built one-to-one from
                // recommendations, in the same order.
                Recommendation recommendation = recommendations.get(position);
                Intent intent = new Intent(RecommendationActivity.RECOMMENDATION_SELECTED);
                intent.putExtra(RecommendationActivity.RECOMMENDATION_COMMAND, recommendation.getCommand());
                // The raw label is sent, so it can be empty even when the row showed the command.
                intent.putExtra(RecommendationActivity.RECOMMENDATION_LABEL, recommendation.getLabel());
                // The application context is used for the broadcast, so it does not depend on the
                // activity that closes on the next line.
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                getActivity().finish();
            }
        });
        return listView;
    }
}
