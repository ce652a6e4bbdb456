/*
 * Builds the sample phrases for the voice-suggestion animation. Four string-array resources are
 * loaded once at construction. Each getAnimationText call returns a fixed heading followed by one
 * random phrase from each array.
 */
package com.jalnolin.joy.activity;

import android.content.Context;

import com.jalnolin.melody.R;

import java.util.Random;

public class Suggestion_Help_Data {

    Context mContext;
    /**
     * These six-slot arrays are placeholders; addData replaces each one with the resource array.
     */
    String[] firstSugestionArray = new String[6];
    String[] secondSuggestionArray = new String[6];
    String[] thirdSuggestionArray = new String[6];
    String[] fourthSuggestionArray = new String[6];

    public Suggestion_Help_Data(Context context) {
        this.mContext = context;
        addData();
    }

    public void addData()
    {
        firstSugestionArray = mContext.getResources().getStringArray(R.array.suggestion_text_array1);
        secondSuggestionArray = mContext.getResources().getStringArray(R.array.suggestion_text_array2);
        thirdSuggestionArray = mContext.getResources().getStringArray(R.array.suggestion_text_array3);
        fourthSuggestionArray = mContext.getResources().getStringArray(R.array.suggestion_text_array4);
    }

    public String[] getAnimationText()
    {
        // Slot 0 holds the heading and slots 1 to 4 hold one phrase per resource array.
        String[] suggestionArray= new String[5];

        // A new Random is made on every call, so repeated calls can return different phrases.
        Random random = new Random();
        suggestionArray[0] = "Things you can say:";
        // nextInt(5) gives an index from 0 to 4. Only the first five entries of each array can
        // appear, so each resource array needs at least five entries.
        suggestionArray[1] = firstSugestionArray[random.nextInt(5)];
        suggestionArray[2] = secondSuggestionArray[random.nextInt(5)];
        suggestionArray[3] = thirdSuggestionArray[random.nextInt(5)];
        suggestionArray[4] = fourthSuggestionArray[random.nextInt(5)];

        return suggestionArray;
    }
}
