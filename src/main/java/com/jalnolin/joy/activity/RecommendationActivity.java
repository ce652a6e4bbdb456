/*
 * Hosts RecommendationFragment in the R.id.content area of its layout. Back always closes the
 * whole activity.
 */
package com.jalnolin.joy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalnolin.joy.com.jalnolin.joy.ui.RecommendationFragment;
import com.jalnolin.joy.utils.FragmentUtils;
import com.jalnolin.melody.R;

public class RecommendationActivity extends FragmentActivity {

    /**
     * Public key names that other classes can use for extras about the recommendation.
     */
    public static final String RECOMMENDATION_COMMAND = "recommendation_command";
    public static final String RECOMMENDATION_LABEL = "recommendation_label";
    public static final String RECOMMENDATION_SELECTED = "recommendation_selected";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommendation_layout);
        FragmentUtils.clearTop(this, RecommendationFragment.class.getName(), null, R.id.content);
    }

    @Override
    public void onBackPressed() {
        // Calls finish() instead of super, so any fragment back stack is skipped and the activity
        // closes at once.
        finish();
    }
}
