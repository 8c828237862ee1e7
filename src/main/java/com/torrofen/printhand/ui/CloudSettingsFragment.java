/*
 * Builds one row per available cloud source, each showing whether that account is connected, and
 * connects or disconnects it when the row is clicked. onCreate creates service objects and the
 * Facebook login callback only for sources that SourceAvailability reports. onActivityCreated
 * reads the CLOUD preferences and calls refreshAuthButtons, which fills buttonContainer. The
 * shared click listener sends each row, by its tag, to a per-provider toggle method. Rows are
 * looked up again by tag, so login callbacks, the SugarSync handler and onActivityResult can
 * update them later. Google Drive and SugarSync state lives in the CLOUD preferences; Box,
 * Dropbox, OneDrive and Adobe are asked through CloudService.isLoggedIn, and Facebook through its
 * current access token.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.services.CloudCredentials;
import com.torrofen.printhand.services.SourceAvailability;
import com.torrofen.printhand.ui.dialog.OAuthDialog;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.widget.CloudAuthRow;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleOAuth;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudSettingsFragment extends SettingsDetailsFragment {

    /**
     * Permissions requested when toggleFacebook starts a Facebook login.
     */
    private static final List<String> FACEBOOK_READ_PERMISSIONS = Arrays.asList(
            "user_photos");

    private View rootView;
    private HostActivity settingsActivity;
    private SharedPreferences cloudPrefs;
    private ViewGroup buttonContainer;
    /**
     * Rows added during the current refresh; the list exists so the click listener can be attached
     * once every row has been created.
     */
    private ArrayList<CloudAuthRow> authButtons;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed;

    private CallbackManager facebookManager;
    private EvernoteSession evernoteSession;
    /**
     * Each service is created in onCreate only when its source is available and stays null
     * otherwise, so each use must sit behind the same availability check or a row that exists only
     * after that check passed.
     */
    private CloudService boxService;
    private CloudService dropboxService;
    private CloudService adobeService;
    private CloudService onedriveService;

    /**
     * Reads the provider tag and a Boolean connected flag from the clicked row, and the tag picks
     * the toggle method; "skydrive" maps to the OneDrive service. Box, Dropbox, OneDrive and Adobe
     * ignore the flag because toggleCloudService asks the service itself.
     */
    private View.OnClickListener authClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            boolean connected = (Boolean) v.getTag(R.id.cloud_auth_id);
            if ("facebook".equals(tag)) {
                toggleFacebook(tag, connected);
            } else if ("google_docs".equals(tag)) {
                toggleGoogleDocs(tag, connected);
            } else if ("box".equals(tag)) {
                toggleCloudService(boxService, tag);
            } else if ("dropbox".equals(tag)) {
                toggleCloudService(dropboxService, tag);
            } else if ("sugarsync".equals(tag)) {
                toggleSugarSync(tag, connected);
            } else if ("skydrive".equals(tag)) {
                toggleCloudService(onedriveService, tag);
            } else if ("evernote".equals(tag)) {
                toggleEvernote(tag, connected);
            } else if ("adobe".equals(tag)) {
                toggleCloudService(adobeService, tag);
            }
        }
    };

    /**
     * Receives the SugarSyncAuthDialog result: what 1 marks the SugarSync row connected, and what
     * 2 reports an error. Both close any open dialogs first. The no-argument Handler binds to the
     * Looper of the thread that creates the fragment, so these messages run there and may touch
     * views.
     */
    private Handler sugarSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // success
                    ((CloudAuthRow) buttonContainer.findViewWithTag("sugarsync")).setAuthorised(true);
                    settingsActivity.dismissDialogs();
                    break;
                }
                case 2: { // error
                    settingsActivity.dismissDialogs();
                    // An arg1 of 0 means obj is the message text itself; a nonzero arg1 is a
                    // string resource id, shown alone when obj is null or with obj as the detail.
                    // Example: what=2, arg1=0, obj="Timeout" shows the text Timeout.
                    if (msg.arg1 == 0) {
                        settingsActivity.showErrorText((String) msg.obj);
                    } else {
                        if (msg.obj == null) {
                            settingsActivity.showErrorById(msg.arg1);
                        } else {
                            settingsActivity.showErrorWithDetail(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        if (SourceAvailability.isDropboxAvailable()) {
            dropboxService = CloudService.create("dropbox",
                    CloudCredentials.dropboxCredentials(),
                    getActivity().getApplicationContext());
        }

        if (SourceAvailability.isAdobeAvailable()) {
            adobeService = CloudService.create("adobe",
                    CloudCredentials.adobeCredentials(),
                    getActivity().getApplicationContext());
        }

        if (SourceAvailability.isOneDriveAvailable()) {
            onedriveService = CloudService.create("onedrive",
                    CloudCredentials.onedriveCredentials(),
                    getActivity().getApplicationContext());
        }

        if (SourceAvailability.isBoxAvailable()) {
            boxService = CloudService.create("box",
                    CloudCredentials.boxCredentials(),
                    getActivity().getApplicationContext());
        }

        if (SourceAvailability.isFacebookAvailable()) {
            facebookManager = CallbackManager.Factory.create();
            // Registered here so that results passed to facebookManager in onActivityResult reach
            // this callback. Every outcome re-enables the Facebook row that toggleFacebook
            // disabled, but only success marks it connected.
            LoginManager.getInstance().registerCallback(facebookManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    ((CloudAuthRow) buttonContainer.findViewWithTag("facebook"))
                            .setAuthorised(true);
                    ((CloudAuthRow) buttonContainer.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onCancel() {
                    ((CloudAuthRow) buttonContainer.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onError(FacebookException exception) {
                    exception.printStackTrace();
                    ((CloudAuthRow) buttonContainer.findViewWithTag("facebook")).setButtonEnabled(true);
                }
            });
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_settings_details_cloud, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a HostActivity or this cast fails. It supplies the progress display,
        // dialogs and error display used by the toggles and the SugarSync handler.
        settingsActivity = (HostActivity) getActivity();
        cloudPrefs = settingsActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);

        // Runs after onCreateView, because refreshAuthButtons looks up R.id.btn_holder inside
        // rootView.
        refreshAuthButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SourceAvailability.isEvernoteAvailable()) {
            ((CloudAuthRow) buttonContainer.findViewWithTag("evernote")).setButtonEnabled(true);
            // Evernote success is judged only by its OAuth request code together with RESULT_OK.
            if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {
                ((CloudAuthRow) buttonContainer.findViewWithTag("evernote")).setAuthorised(true);
            }
        }

        if (SourceAvailability.isDropboxAvailable()) {
            // Each CloudService first takes the result, then is asked whether it is now logged in.
            dropboxService.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow) buttonContainer.findViewWithTag("dropbox")).setButtonEnabled(true);
            if (dropboxService.isLoggedIn()) {
                ((CloudAuthRow) buttonContainer.findViewWithTag("dropbox")).setAuthorised(true);
            }
        }

        if (SourceAvailability.isAdobeAvailable()) {
            adobeService.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow) buttonContainer.findViewWithTag("adobe")).setButtonEnabled(true);
            if (adobeService.isLoggedIn()) {
                ((CloudAuthRow) buttonContainer.findViewWithTag("adobe")).setAuthorised(true);
            }
        }

        if (SourceAvailability.isOneDriveAvailable()) {
            onedriveService.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow) buttonContainer.findViewWithTag("skydrive")).setButtonEnabled(true);
            if (onedriveService.isLoggedIn()) {
                ((CloudAuthRow) buttonContainer.findViewWithTag("skydrive")).setAuthorised(true);
            }
        }

        if (SourceAvailability.isBoxAvailable()) {
            boxService.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow) buttonContainer.findViewWithTag("box")).setButtonEnabled(true);
            if (boxService.isLoggedIn()) {
                ((CloudAuthRow) buttonContainer.findViewWithTag("box")).setAuthorised(true);
            }
        }

        if (SourceAvailability.isFacebookAvailable()) {
            // Facebook rows are not touched here; the callback registered in onCreate updates
            // them.
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the rows from scratch. It clears the container, adds one row per available provider
     * in a fixed order (Google Drive, Facebook, Box, Dropbox, SugarSync, OneDrive, Evernote,
     * Adobe) with its current connected state, then attaches the shared click listener to every
     * row.
     */
    private void refreshAuthButtons() {
        authButtons = ListFactory.newArrayList();
        buttonContainer = (ViewGroup) rootView.findViewById(R.id.btn_holder);
        buttonContainer.removeAllViews();

        // Google Drive counts as connected only when both tokens are stored, while SugarSync needs
        // just its refresh token. The toggles remove these same keys on disconnect.
        boolean googleDocsConnected = cloudPrefs.getString("google_drive_refresh_token", null) != null
                && cloudPrefs.getString("google_drive_access_token", null) != null;
        boolean sugarSyncConnected = cloudPrefs.getString("SugarSyncRefreshToken", null) != null;

        if (SourceAvailability.isDriveAvailable()) {
            // The Drive row is added only when checkGooglePlayServices returns false.
            if (!DeviceUtils.checkGooglePlayServices(settingsActivity, "google_docs", false)) {
                addAuthButton("google_docs", buttonContainer, googleDocsConnected);
            }
        }

        if (SourceAvailability.isFacebookAvailable()) {
            // An expired token counts as disconnected, so the row offers login again.
            final boolean facebookConnected = AccessToken.getCurrentAccessToken() != null
                    && !AccessToken.getCurrentAccessToken().isExpired();
            addAuthButton("facebook", buttonContainer, facebookConnected);
        }

        if (SourceAvailability.isBoxAvailable()) {
            addAuthButton("box", buttonContainer, boxService.isLoggedIn());
        }

        if (SourceAvailability.isDropboxAvailable()) {
            addAuthButton("dropbox", buttonContainer, dropboxService.isLoggedIn());
        }

        if (SourceAvailability.isSugarSyncAvailable()) {
            addAuthButton("sugarsync", buttonContainer, sugarSyncConnected);
        }

        if (SourceAvailability.isOneDriveAvailable()) {
            addAuthButton("skydrive", buttonContainer, onedriveService.isLoggedIn());
        }

        if (SourceAvailability.isEvernoteAvailable()) {
            // The session is rebuilt on each refresh and kept in evernoteSession for
            // toggleEvernote.
            evernoteSession = EvernoteSession.a(settingsActivity, EvernoteFragment.evernoteKey,
                    EvernoteFragment.evernoteSecret, EvernoteFragment.evernoteService);
            addAuthButton("evernote", buttonContainer, evernoteSession.f());
        }

        if (SourceAvailability.isAdobeAvailable()) {
            addAuthButton("adobe", buttonContainer, adobeService.isLoggedIn());
        }

        for (CloudAuthRow authButton : authButtons) {
            authButton.setOnAuthClickListener(authClickListener);
        }
    }

    /**
     * The provider name is both the key into ActivityUtil's icon and name resource maps and the
     * view tag that every later findViewWithTag uses, so those must match.
     */
    private void addAuthButton(String name, ViewGroup container, boolean authorised) {
        CloudAuthRow authButton = new CloudAuthRow(settingsActivity,
                ActivityUtil.iconResIds.get(name), ActivityUtil.nameResIds.get(name), authorised);
        authButton.setTag(name);
        container.addView(authButton);
        authButtons.add(authButton);
    }

    /**
     * Disconnecting only deletes the two stored tokens and marks the row disconnected. Connecting
     * opens the Google OAuth dialog. When the dialog returns a code, a background thread exchanges
     * it, stores the refresh token (first) and access token (second), then closes the progress and
     * marks the row connected.
     */
    private void toggleGoogleDocs(final String name, boolean connected) {
        if (connected) {
            SharedPreferences.Editor editor = cloudPrefs.edit();
            editor.remove("google_drive_refresh_token");
            editor.remove("google_drive_access_token");
            editor.commit();
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(false);
        } else {
            new OAuthDialog(settingsActivity, "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly",
                    new OAuthDialog.CodeCallback() {
                        @Override
                        public void onCodeReceived(final String code) {
                            settingsActivity.showProgress(getResources().getString(R.string.label_processing));
                            // The code exchange runs off the UI thread, which must not block on
                            // network calls.
                            new Thread() {
                                @Override
                                public void run() {
                                    Pair<String, String> tokens = GoogleOAuth.exchangeCode(code);
                                    // A null result stores nothing and leaves the row as it was.
                                    if (tokens != null) {
                                        SharedPreferences.Editor editor = cloudPrefs.edit();
                                        editor.putString("google_drive_refresh_token", tokens.first);
                                        editor.putString("google_drive_access_token", tokens.second);
                                        editor.commit();

                                        // Views may be changed only on the UI thread, hence the
                                        // hop back.
                                        settingsActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                settingsActivity.dismissDialogs();
                                                ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(true);
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    }, OAuthDialog.OAuthProvider.GOOGLE).show();
        }
    }

    /**
     * Decides by asking the service, not by the row's flag. Logout finishes at once and marks the
     * row disconnected. Login starts the provider's auth activity with this fragment as the
     * caller, and the row stays disabled until onActivityResult re-enables it.
     */
    private void toggleCloudService(CloudService service, String name) {
        if (service.isLoggedIn()) {
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
            service.logout();
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(false);
        } else {
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
            service.startAuthActivity(this);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setButtonEnabled(false);
        }
    }

    /**
     * Disconnecting removes all three stored SugarSync values. Connecting reuses a dialog already
     * registered under the fixed tag instead of showing a second one. Either way the dialog is
     * pointed at sugarSyncHandler so its result reaches this fragment.
     */
    private void toggleSugarSync(String name, boolean connected) {
        if (connected) {
            SharedPreferences.Editor editor = cloudPrefs.edit();
            editor.remove("SugarSyncRefreshToken");
            editor.remove("SugarSyncAccessToken");
            editor.remove("SugarSyncExpiration");
            editor.commit();
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(false);
        } else {
            FragmentManager fm = getFragmentManager();
            final String tag = "DialogFragmentSugarSyncAuth";
            SugarSyncAuthDialog dialogFragment = (SugarSyncAuthDialog) fm.findFragmentByTag(tag);
            if (dialogFragment == null) {
                dialogFragment = new SugarSyncAuthDialog();
                dialogFragment.setResultHandler(sugarSyncHandler);
                dialogFragment.show(fm, tag);
            } else {
                dialogFragment.setResultHandler(sugarSyncHandler);
            }
        }
    }

    /**
     * Disconnecting calls the session's one-argument a(). On InvalidAuthenticationException it
     * shows the message, if there is one, and leaves the row's connected state unchanged.
     * Connecting calls the two-argument a() with this fragment and disables the row until
     * onActivityResult re-enables it.
     */
    private void toggleEvernote(String name, boolean connected) {
        if (connected) {
            try {
                ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
                evernoteSession.a(settingsActivity);
                ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
                ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(false);
            } catch (InvalidAuthenticationException e) {
                e.printStackTrace();
                String message = e.getMessage();
                if (message != null) {
                    settingsActivity.showErrorText(message);
                }
            }
        } else {
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
            evernoteSession.a(settingsActivity, this);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setButtonEnabled(false);
        }
    }

    /**
     * Logout is immediate. Login passes this fragment so the result arrives in onActivityResult
     * and goes on to the callback from onCreate; the row stays disabled until that callback runs.
     */
    private void toggleFacebook(String name, boolean connected) {
        if (connected) {
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
            LoginManager.getInstance().logOut();
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setAuthorised(false);
        } else {
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(true);
            LoginManager.getInstance().logInWithReadPermissions(CloudSettingsFragment.this, FACEBOOK_READ_PERMISSIONS);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setScanning(false);
            ((CloudAuthRow) buttonContainer.findViewWithTag(name)).setButtonEnabled(false);
        }
    }

}
