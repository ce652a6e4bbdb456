/*
 * Shows a fixed settings screen as a RecyclerView list of headers, linked-account rows, help and
 * sharing actions, a user-profile row and a version footer. The constructor builds the list of
 * SettingsItem once, and getItemViewType maps each item's category to an int. onCreateViewHolder
 * turns that int back into a holder, and onBindViewHolder fills the holder from the item and from
 * AppSharedPrefs. Row clicks start external intents, open the onboarding dialog fragment, or open
 * a name-edit dialog that posts the name to the server through Api. The host calls
 * updateLoginProgress and updateLoginInformation to change a row's spinner or sub-text in place
 * and refresh only that row.
 */
package com.jalnolin.joy.com.jalnolin.joy.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnolin.joy.intro.ViewIntroActivity;
import com.jalnolin.joy.model.SettingsItem;
import com.jalnolin.joy.model.SpotifyUserProfile;
import com.jalnolin.joy.prefs.AppSharedPrefs;
import com.jalnolin.joy.rest.Api;
import com.jalnolin.joy.settings.AndroidDeviceInfo;
import com.jalnolin.joy.settings.SettingsUtil;
import com.jalnolin.joy.speech.Speech;
import com.jalnolin.joy.utils.InternetCheckConnection;
import com.jalnolin.melody.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceAdapter extends RecyclerView.Adapter {

    /**
     * context is used where an Activity may be needed (casts, dialogs, starting activities,
     * Picasso); appContext is used for strings, system services and the Api client.
     */
    private Context context, appContext;
    /**
     * The list order is fixed in the constructor; the user-info row must stay at position 0
     * because several methods refresh it with notifyItemChanged(0).
     */
    private List<SettingsItem> settingsItems = new ArrayList<>();
    private AppSharedPrefs appSharedPrefs;
    private Speech speech;

    /**
     * contextVal is cast to Activity on some click paths, so the adapter needs an Activity
     * context. The linked-account sub-texts are read from preferences only here and change later
     * only through updateLoginInformation.
     */
    public PreferenceAdapter(Context contextVal, Speech speech) {
        this.context = contextVal;
        this.appContext = contextVal.getApplicationContext();
        this.speech = speech;
        appSharedPrefs = new AppSharedPrefs(contextVal.getApplicationContext());
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.USERCUSTOM, SettingsItem.USER_INFO, -1, -1, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.HEADER, SettingsItem.LINKED_ACCOUNT_HEADER, -1, R.string.linked_accounts, null, false));
        // With no saved account email the row shows the generic description string; otherwise it
        // shows the email.
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.MULTIITEM, SettingsItem.ITEM_LINKED_IHEART_RADIO, R.drawable.iheart_prefs_logo, R.string.iheart_label, TextUtils.isEmpty(appSharedPrefs.getIheartUserEmail()) ? appContext.getString(R.string.iheart_desc) : appSharedPrefs.getIheartUserEmail(), false));
        // When logged out the row prompts to log in; when logged in it shows the email from the
        // saved profile.
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.MULTIITEM, SettingsItem.ITEM_LINKED_SPOTIFY, R.drawable.spotify_prefs_logo, R.string.spotify_premium, !appSharedPrefs.isSpotifyLoggedIn() ? appContext.getString(R.string.login_spotify_text) : appSharedPrefs.getSpotifyProfile().getEmail(), false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.HEADER, SettingsItem.HELP_HEADER, -1, R.string.help_support, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.SINGLEITEM, SettingsItem.ITEM_EMAIL_SUPPORT, R.drawable.message_icon, R.string.email_support, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.SINGLEITEM, SettingsItem.ITEM_USER_GUIDE, R.drawable.guide_icon, R.string.faq_user_guide, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.SINGLEITEM, SettingsItem.ITEM_VIEW_INTRODUCTION, R.drawable.refresh_icon, R.string.view_introduction, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.HEADER, SettingsItem.SPREAD_HEADER, -1, R.string.help_support, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.SINGLEITEM, SettingsItem.ITEM_RATE_MELODY, R.drawable.rate, R.string.rate_joy, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.SINGLEITEM, SettingsItem.ITEM_SHARE_MELODY, R.drawable.share_icon, R.string.share_melody, null, false));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.MELODYCUSTOM, SettingsItem.CUSTOM_MELODY_SUPPORT, -1, -1, null, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is the int that getItemViewType produced, so getItemCategory must be its exact
        // inverse for the right holder to be built.
        SettingsItem.ItemCategory viewTypeVal = SettingsItem.ItemCategory.getItemCategory(viewType);

        if (viewTypeVal == SettingsItem.ItemCategory.HEADER) {
            return new HeaderViewHolder(layoutInflater.inflate(R.layout.preference_header_view, parent, false));

        } else if (viewTypeVal == SettingsItem.ItemCategory.MULTIITEM) {
            return new MultiViewHolder(layoutInflater.inflate(R.layout.preference_multi_item, parent, false));

        } else if (viewTypeVal == SettingsItem.ItemCategory.SINGLEITEM) {
            // Single items reuse MultiViewHolder with a different layout, so that layout is looked
            // up with the same view ids.
            return new MultiViewHolder(layoutInflater.inflate(R.layout.preference_single_item, parent, false));

        } else if (viewTypeVal == SettingsItem.ItemCategory.IHEARTCUSTOM) {
            return new IHeartCustomHolder(layoutInflater.inflate(R.layout.iheart_custom_view, parent, false));

        } else if (viewTypeVal == SettingsItem.ItemCategory.MELODYCUSTOM) {
            return new MelodyCustomHolder(layoutInflater.inflate(R.layout.melody_custom_preference, parent, false));

        } else if (viewTypeVal == SettingsItem.ItemCategory.USERCUSTOM) {
            return new UserCustomHolder(layoutInflater.inflate(R.layout.preference_user_info, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder was built for this position's category by onCreateViewHolder, which is what
        // makes the casts below valid.
        SettingsItem settingsItem = settingsItems.get(position);
        SettingsItem.ItemCategory viewTypeVal = settingsItem.getItemCategory();

        if (viewTypeVal == SettingsItem.ItemCategory.HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.headerView.setText(settingsItem.getMainTxtRes());

        } else if (viewTypeVal == SettingsItem.ItemCategory.MULTIITEM || viewTypeVal == SettingsItem.ItemCategory.SINGLEITEM) {
            MultiViewHolder multiViewHolder = (MultiViewHolder) holder;
            multiViewHolder.iconView.setImageResource(settingsItem.getIconRes());
            multiViewHolder.itemLabelView.setText(settingsItem.getMainTxtRes());
            // Headers and single items are built with a null sub-text, so only rows that carry
            // text set the description view.
            if (!TextUtils.isEmpty(settingsItem.getSubTxt())) {
                multiViewHolder.itemDescView.setText(settingsItem.getSubTxt());
            }

            if (settingsItem.getItemId() == SettingsItem.ITEM_LINKED_IHEART_RADIO) {
                // The iHeart row never shows the login spinner; its check mark depends only on
                // whether a profile id is saved.
                multiViewHolder.indicatorView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(appSharedPrefs.getIheartProfileID())) {
                    multiViewHolder.serviceSelectedView.setVisibility(View.VISIBLE);
                } else {
                    multiViewHolder.serviceSelectedView.setVisibility(View.GONE);
                }

            } else if (settingsItem.getItemId() == SettingsItem.ITEM_LINKED_SPOTIFY) {
                // A logged-in Spotify row shows the check mark and hides the spinner; otherwise
                // the spinner follows the item's progress flag, set by updateLoginProgress.
                if (appSharedPrefs.isSpotifyLoggedIn()) {
                    multiViewHolder.serviceSelectedView.setVisibility(View.VISIBLE);
                    multiViewHolder.indicatorView.setVisibility(View.GONE);

                } else {
                    multiViewHolder.serviceSelectedView.setVisibility(View.GONE);
                    multiViewHolder.indicatorView.setVisibility(settingsItem.isProgress() ? View.VISIBLE : View.GONE);
                }
            }

        } else if (viewTypeVal == SettingsItem.ItemCategory.MELODYCUSTOM) {
            MelodyCustomHolder melodyCustomHolder = (MelodyCustomHolder) holder;
            // The version string is formatted with AndroidDeviceInfo.BUILD_VERSION inserted into
            // the version_label template.
            melodyCustomHolder.versionView.setText(appContext.getString(R.string.version_label, AndroidDeviceInfo.BUILD_VERSION));

        } else if (viewTypeVal == SettingsItem.ItemCategory.USERCUSTOM) {
            UserCustomHolder userCustomHolder = (UserCustomHolder) holder;
            generateUserInfo(userCustomHolder);
        }
    }

    /**
     * Fills the profile row from preferences: a saved image URL is loaded by Picasso into the
     * photo view, and without one a text initial is shown instead.
     */
    private void generateUserInfo(UserCustomHolder holder) {
        String userName = appSharedPrefs.getMelodyUserName();
        if (!TextUtils.isEmpty(userName)) {
            holder.userNameView.setText(userName);
        }

        if (!TextUtils.isEmpty(appSharedPrefs.getMelodyUserImage())) {
            holder.userInitialView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(appSharedPrefs.getMelodyUserImage()).into(holder.photoView);

        } else {
            holder.userInitialView.setVisibility(View.VISIBLE);
            // The initial is the first character of the saved name, or "U" when no name is saved;
            // for example "Alex" shows "A".
            holder.userInitialView.setText(!TextUtils.isEmpty(userName) ? Character.toString(userName.charAt(0)) : "U");
            holder.photoView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The category's int type is the RecyclerView view type, so rows of one category share
        // recycled holders.
        return settingsItems.get(position).getItemCategory().getType();
    }

    @Override
    public int getItemCount() {
        return settingsItems.size();
    }

    private static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            headerView = (TextView) itemView.findViewById(R.id.header_label);
        }
    }

    /**
     * Handles both MULTIITEM and SINGLEITEM rows; the click listener is attached once per holder
     * and looks the item up by its current adapter position at click time.
     */
    private final class MultiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView itemLabelView;
        TextView itemDescView;
        ImageView serviceSelectedView;
        View indicatorView;

        MultiViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.item_logo);
            itemLabelView = (TextView) itemView.findViewById(R.id.item_menu_label);
            itemDescView = (TextView) itemView.findViewById(R.id.item_desc);
            serviceSelectedView = (ImageView) itemView.findViewById(R.id.service_selected_mark);
            indicatorView = itemView.findViewById(R.id.login_indicator);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            SettingsItem settingsItem = settingsItems.get(position);
            InternetCheckConnection internetCheckConnection = new InternetCheckConnection(context.getApplicationContext());
            // Each click is routed by the item's id, not by its position, so reordering the list
            // does not change what a row does.
            switch (settingsItem.getItemId()) { // set onclick actions

                case SettingsItem.ITEM_LINKED_IHEART_RADIO: // iHeart
                    // Without a connection the linked-account rows do nothing on click; no message
                    // is shown.
                    if (internetCheckConnection.isConnectedToInternet()) {
                        // The string passed here is the same "iheart"/"spotify" tag that
                        // updateLoginInformation accepts.
                        openPopupWindow("iheart");
                    }
                    break;

                case SettingsItem.ITEM_LINKED_SPOTIFY: // spotify
                    if (internetCheckConnection.isConnectedToInternet()) {
                        openPopupWindow("spotify");
                    }
                    break;

                case SettingsItem.ITEM_EMAIL_SUPPORT: //Email Support
                    // Casting context requires the adapter to have been built with an Activity.
                    SettingsUtil.sendEmail((Activity) context, false, null);
                    break;

                case SettingsItem.ITEM_USER_GUIDE: // User guide
                    displayUserGuide();
                    break;

                case SettingsItem.ITEM_VIEW_INTRODUCTION: // Introduction
                    displayIntroduction();
                    break;

                case SettingsItem.ITEM_RATE_MELODY: // rate joy
                    openPlayStore();
                    break;

                case SettingsItem.ITEM_SHARE_MELODY: // share
                    shareMelody();
                    break;
            }
        }
    }

    /**
     * Opens OnBoardDialogFragment with the given service tag, but only while the host Activity is
     * not finishing, since showing a fragment on a finishing Activity can fail.
     */
    private void openPopupWindow(String fromLogin) {
        Activity contextActivity = (Activity) context;
        if (contextActivity != null && !contextActivity.isFinishing()) {
            FragmentManager fm = contextActivity.getFragmentManager();
            OnBoardDialogFragment boardDialogFragment = OnBoardDialogFragment.newInstance(fromLogin);
            boardDialogFragment.show(fm, OnBoardDialogFragment.class.getName());
        }
    }

    /**
     * Opens the system chooser with a plain-text share message, letting the user pick the target
     * app.
     */
    private void shareMelody() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, appContext.getString(R.string.share_message));
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, appContext.getText(R.string.share_with)));
    }

    /**
     * Tries the store app's market URI first; if no app can handle it, ActivityNotFoundException
     * sends the same package id to the web listing instead.
     */
    private void openPlayStore() {
        final String appPackageName = appContext.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void displayIntroduction() {
        Intent introductionIntent = new Intent(context, ViewIntroActivity.class);
        // The is_from_settings extra tells ViewIntroActivity it was opened from this screen.
        introductionIntent.putExtra("is_from_settings", true);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context is not an
        // Activity.
        introductionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(introductionIntent);
    }

    private void displayUserGuide() {
        // Opens the user guide page in whatever app handles VIEW on a web URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://userguide.example/"));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * Holder for the IHEARTCUSTOM category; its button opens an external product page in a
     * browser.
     */
    private final class IHeartCustomHolder extends RecyclerView.ViewHolder {
        Button viewMore;

        IHeartCustomHolder(View itemView) {
            super(itemView);
            viewMore = (Button) itemView.findViewById(R.id.ihome_learn_more_button);
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner.example/product")));
                }
            });
        }
    }

    /**
     * Holder for the footer row, which shows only the app version text.
     */
    private final class MelodyCustomHolder extends RecyclerView.ViewHolder {
        TextView versionView;

        MelodyCustomHolder(View itemView) {
            super(itemView);
            versionView = (TextView) itemView.findViewById(R.id.version_code);
        }
    }

    /**
     * Holder for the profile row at position 0; tapping it opens a dialog to change the saved user
     * name.
     */
    private final class UserCustomHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoView;
        TextView userNameView;
        TextView userInitialView;

        UserCustomHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.user_photo);
            userNameView = (TextView) itemView.findViewById(R.id.username);
            userInitialView = (TextView) itemView.findViewById(R.id.user_initial);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row is disabled while the dialog is open so repeated taps cannot stack dialogs;
            // the dismiss listener below re-enables it.
            itemView.setEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The clicked row is passed as parent only so the inflated layout gets layout params;
            // attachToRoot is false, so the dialog owns the view.
            final View userFrameView = inflater.inflate(R.layout.edit_username, (ViewGroup) v, false);
            final EditText editText = (EditText) userFrameView.findViewById(R.id.username_edit);
            // A saved name is pre-filled so the user edits it rather than typing from scratch.
            if (!TextUtils.isEmpty(appSharedPrefs.getMelodyUserName())) {
                editText.setText(appSharedPrefs.getMelodyUserName());
            }
            InputMethodManager inputManager = (InputMethodManager)
                    appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The prompt is also spoken aloud through Speech when the dialog opens.
            speech.speakPlayingTrack(appContext.getString(R.string.what_name_want), false);
            final InputMethodManager finalInputManager = inputManager;
            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .setView(userFrameView)
                    .setTitle(R.string.what_name_want)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The keyboard is hidden before any work so it does not stay up once
                            // the dialog closes.
                            finalInputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            if (editText.getText() != null && editText.getText().length() > 0) {
                                // Empty text is skipped; otherwise the name is posted and a spoken
                                // greeting is requested on success.
                                updateProfileName(editText.getText().toString(), true);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finalInputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            dialog.dismiss();
                        }
                    }).setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            itemView.setEnabled(true);
                        }
                    }).show();
            // The soft keyboard is forced up so the user can type at once.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // getButton returns the button only after show() has created the dialog's views, which
            // is why this comes after show().
            final Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveButton.setEnabled(false);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // OK is enabled only for text with a non-blank character: "Sam" enables it,
                    // while "   " trims to empty and keeps it disabled.
                    saveButton.setEnabled(editText.getText() != null && !TextUtils.isEmpty(editText.getText()) && !TextUtils.isEmpty(editText.getText().toString().trim()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Posts the name to the server under the random device id and saves it locally only after a
     * successful response, so the local name matches what the server accepted. needSpeech is true
     * for names typed by the user and false for names taken from a linked profile.
     */
    private void updateProfileName(final String nameValue, final boolean needSpeech) {
        //Set to joy server from here
        Api.getJoyClient(appContext).postUserName(appSharedPrefs.getRandomDeviceId(), nameValue).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx response is sent to the same failure path as a network error, so
                    // both show the server-error toast and leave the saved name unchanged.
                    onFailure(call, null);
                    return;
                }
                //save and update UI
                appSharedPrefs.saveMelodyUserName(nameValue);
                // Position 0 is the profile row, so only it is rebound to show the new name and
                // initial.
                notifyItemChanged(0);
                if (needSpeech) {
                    // One of three greeting templates is picked at random and the new name is
                    // inserted into it.
                    speech.speakPlayingTrack(appContext.getString(getVoiceGreeting(), nameValue), false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(appContext, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the progress flag of the first item with this id and rebinds only that row; an id of -1
     * or below, or one not in the list, changes nothing. The spinner is visible only on the
     * Spotify row while logged out.
     */
    public void updateLoginProgress(int itemId, boolean isProgress) {
        if (itemId > -1) {

            for (int i = 0; i < settingsItems.size(); i++) {
                SettingsItem item = settingsItems.get(i);
                if (item.getItemId() == itemId) {
                    item.setProgress(isProgress);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Refreshes a linked-account row after a login change; "iheart" and "spotify" match in any
     * letter case, and any other value leaves the list untouched.
     */
    public void updateLoginInformation(String loginValue) {
        int itemID = -1;

        if (loginValue.equalsIgnoreCase("iheart")) {
            itemID = SettingsItem.ITEM_LINKED_IHEART_RADIO;
        } else if (loginValue.equalsIgnoreCase("spotify")) {
            itemID = SettingsItem.ITEM_LINKED_SPOTIFY;
        }

        if (itemID > -1) {
            for (int i = 0; i < settingsItems.size(); i++) {
                SettingsItem item = settingsItems.get(i);
                if (item.getItemId() == itemID) {
                    if (itemID == SettingsItem.ITEM_LINKED_IHEART_RADIO) {
                        // The sub-text is rebuilt from preferences by the same rule as in the
                        // constructor.
                        item.setSubText(TextUtils.isEmpty(appSharedPrefs.getIheartUserEmail()) ? appContext.getString(R.string.iheart_desc) : appSharedPrefs.getIheartUserEmail());

                    } else if (itemID == SettingsItem.ITEM_LINKED_SPOTIFY) {
                        SpotifyUserProfile profile = appSharedPrefs.getSpotifyProfile();

                        String currentImage = appSharedPrefs.getMelodyUserImage();
                        boolean needToUpdate = false;
                        // The first profile image is saved as the user image only when none is
                        // saved or it differs, compared ignoring case; a profile with no images
                        // leaves the saved image as it is.
                        if (profile != null && profile.getImages() != null && profile.getImages().size() > 0) {
                            if (TextUtils.isEmpty(currentImage) || !currentImage.equalsIgnoreCase(profile.getImages().get(0).getUrl())) {
                                appSharedPrefs.saveMelodyImage(profile.getImages().get(0).getUrl());
                                needToUpdate = true;
                            }
                        }

                        // With no saved user name, the profile's display name is posted silently.
                        // Row 0 is then refreshed by updateProfileName on success, so the refresh
                        // here is dropped.
                        if (TextUtils.isEmpty(appSharedPrefs.getMelodyUserName()) && profile != null && !TextUtils.isEmpty(profile.getDisplayName())) {
                            needToUpdate = false;
                            updateProfileName(profile.getDisplayName(), false);
                        }

                        if (needToUpdate) {
                            // Refreshes the profile row only when the image changed and no name
                            // update was started.
                            notifyItemChanged(0);
                        }

                        item.setSubText(!appSharedPrefs.isSpotifyLoggedIn() ? appContext.getString(R.string.login_spotify_text) : appSharedPrefs.getSpotifyProfile().getEmail());
                    }
                    // Clearing progress here stops the login spinner for this row once its login
                    // information has arrived.
                    item.setProgress(false);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns one of three greeting string ids with equal odds; for example nextInt returning 1
     * picks change_lovly_name. The initial value is only a default, since every result from 0 to 2
     * is matched by a case.
     */
    private int getVoiceGreeting() {
        int randomMsg = R.string.change_name_voice;
        Random rnd = new Random();
        int number = rnd.nextInt(3);//[0,3)
        switch (number) {
            case 0:
                randomMsg = R.string.change_name_voice;
                break;
            case 1:
                randomMsg = R.string.change_lovly_name;
                break;
            case 2:
                randomMsg = R.string.first_time_meet;
                break;
        }
        return randomMsg;
    }
}
