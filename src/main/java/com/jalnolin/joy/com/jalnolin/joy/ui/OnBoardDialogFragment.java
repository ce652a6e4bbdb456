/*
 * Shows an account dialog for one music service, chosen by the "source" argument given to
 * newInstance. "iheart" and "spotify" get their own icon, labels and text. Each service shows
 * either sign-in and trial controls or a sign-out control, depending on the login state stored in
 * AppSharedPrefs. The dialog background is a blurred capture of the host activity's content view.
 * Sign-in and sign-out taps go to the host activity through OnLoginSelectedListener, and the trial
 * button opens the service's web page.
 */
package com.jalnolin.joy.com.jalnolin.joy.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolin.joy.login.LoginActivity;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.utils.BitmapHelper;
import com.jalnolin.melody.R;

public class OnBoardDialogFragment extends DialogFragment implements View.OnClickListener{
    /**
     * Argument key under which newInstance stores the service name and onActivityCreated reads it
     * back.
     */
    private static final String SOURCE_TARGET="source";

    private ImageView iconView;
    private TextView brandNameView;
    private TextView brandDescView;
    private ImageView closeView;
    private TextView trialDescView;
    private String source;
    private Button trialBtn;
    private Button signInBtn;
    private OnLoginSelectedListener onLoginSelectedListener;
    private AppSharedPrefs appSharedPrefs;
    private View signInContainer;
    private View signOutView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the dialog theme in onCreate so it is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    /**
     * Passing the service through arguments means the fragment can be recreated with it, so it
     * needs no custom constructor.
     */
    public static OnBoardDialogFragment newInstance(String source){
        OnBoardDialogFragment fragment = new OnBoardDialogFragment();
        Bundle args = new Bundle();
        args.putString(SOURCE_TARGET,source);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.popup_login_window,container);
        iconView=(ImageView)root.findViewById(R.id.brand_icon);
        brandNameView=(TextView)root.findViewById(R.id.brand_name);
        brandDescView=(TextView)root.findViewById(R.id.brand_desc);
        trialDescView=(TextView)root.findViewById(R.id.trial_desc);
        trialBtn=(Button)root.findViewById(R.id.free_trial_btn);
        signInBtn=(Button)root.findViewById(R.id.sign_in_btn);
        closeView=(ImageView)root.findViewById(R.id.close);
        signInContainer=root.findViewById(R.id.sign_in_container);
        signOutView=root.findViewById(R.id.sign_out_btn);

        // Only the close view gets its listener here; the other buttons are wired in
        // onActivityCreated, once source is known.
        closeView.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Changes the live window attributes so the dialog uses DialogAnimation for its show and
        // hide transitions.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        source = getArguments().getString(SOURCE_TARGET);
        appSharedPrefs = new AppSharedPrefs(getActivity().getApplicationContext());
        // Source is matched without case. A value other than "iheart" or "spotify" leaves the
        // layout defaults in place but still wires the buttons.
        if(source.equalsIgnoreCase("iheart")){
            iconView.setImageResource(R.drawable.iheart_icon);
            brandNameView.setText(R.string.iheart_label);
            brandDescView.setText(R.string.iheart_detail_desc);
            // An empty stored iHeart profile ID counts as signed out, so the sign-out view is
            // hidden and the trial text is shown.
            if (TextUtils.isEmpty(appSharedPrefs.getIheartProfileID())) {
                signOutView.setVisibility(View.GONE);
                trialDescView.setText(R.string.iheart_try_trial_desc);
            }
            else
            {
                // When signed in, the whole sign-in container is hidden and the sign-out view is
                // shown. The sign-in button inside the container is also relabelled to sign out.
                signInContainer.setVisibility(View.GONE);
                signOutView.setVisibility(View.VISIBLE);
                signInBtn.setText(R.string.sign_out_label);
            }
        }
        else if (source.equalsIgnoreCase("spotify"))
        {
            iconView.setImageResource(R.drawable.spotify_icon);
            brandNameView.setText(R.string.spotify_premium_label);
            brandDescView.setText(R.string.spotify_detail_desc);
            if (!appSharedPrefs.isSpotifyLoggedIn())
            {
                signOutView.setVisibility(View.GONE);
                trialDescView.setText(R.string.spotify_try_trial_desc);
            }
            else
            {
                signInContainer.setVisibility(View.GONE);
                signOutView.setVisibility(View.VISIBLE);
                signInBtn.setText(R.string.sign_out_label);
            }
        }
        // The host activity must implement OnLoginSelectedListener, or this cast throws
        // ClassCastException.
        onLoginSelectedListener=(OnLoginSelectedListener)getActivity();

        trialBtn.setOnClickListener(this);
        signInBtn.setOnClickListener(this);
        signOutView.setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built before onCreateView and onActivityCreated, so the screenshot
        // captures the activity as it looks just before the dialog appears.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bitmap map= takeScreenShot(getActivity());
        // Without a capture the dialog keeps its themed background.
        if(map!=null) {
            Bitmap fast = BitmapHelper.blurBitmap(map, getActivity());
            Drawable draw = new BitmapDrawable(getResources(), fast);
            if (dialog.getWindow()!=null) {
                dialog.getWindow().setBackgroundDrawable(draw);
            }
        }
        return dialog;
    }

    /**
     * Returns the content view's drawing cache, so the bitmap belongs to that view's cache and is
     * not a separate copy.
     */
    public static Bitmap takeScreenShot(Activity activity)
    {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close:
                dismiss();
                break;
            case R.id.free_trial_btn:
                // Any source other than "iheart" opens the Spotify premium page.
                if (source.equalsIgnoreCase("iheart")){
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.iheart.com/")));
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://spotify.com/premium")));
                }
                break;
            case R.id.sign_in_btn:
            case R.id.sign_out_btn:
                // Sign-in and sign-out send the same code for the service, so the listener must
                // work out which action applies. The dialog closes right after.
                onLoginSelectedListener.onLoginSelected(source.equalsIgnoreCase("iheart")?LoginActivity.IHEART_SIGNIN:LoginActivity.SPOTIFY_SIGNIN);
                dismiss();
                break;
        }
    }

    public interface OnLoginSelectedListener{
        void onLoginSelected(int service);
    }
}
