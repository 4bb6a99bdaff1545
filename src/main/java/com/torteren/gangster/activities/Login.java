/*
 * Runs an account sign-in flow by swapping the activity's content view for each step: a method
 * chooser, then Facebook, phone-number or legacy-PIN entry, passcode entry, optional email entry,
 * and a spinner while requests run. An identity lookup decides whether a phone or Facebook
 * identity already has accounts. Existing accounts are authenticated for an access token; new ones
 * get a demo account when no token is stored and then have credentials attached. Every network
 * callback is passed to the UI thread with runOnUiThread before a process* method handles it. The
 * fields currentLoginType, isHandlingExistingAccount, phoneNumber, passcode, legacyPIN,
 * emailAddress and facebookAccessToken carry state from step to step, so the screens must be
 * reached in order. Success hands the token to AppController and broadcasts "account_logged_in";
 * most failures return to the method chooser with a popup or an internal error.
 */
package com.torteren.gangster.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;
import com.torteren.gangster.datatypes.Size;
import com.torteren.gangster.widgets.ActionButton;
import com.torteren.gangster.widgets.ActionButtonHandler;
import com.torteren.gangster.widgets.ConnectButton;
import com.torteren.gangster.widgets.ConnectButtonHandler;
import com.torteren.gangster.widgets.Keypad;
import com.torteren.gangster.widgets.KeypadButton;
import com.torteren.gangster.widgets.KeypadHandler;
import com.torteren.gangster.widgets.PhoneBox;
import com.ixlevio.spoofingapi.SpoofingAPIError;
import com.ixlevio.spoofingapi.SpoofingAPIRequest;
import com.ixlevio.spoofingapi.SpoofingAPIRequestHandler;
import com.ixlevio.widgets.AutoResizeTextView;
import com.ixlevio.widgets.LabelLink;
import com.ixlevio.widgets.LabelLinkHandler;
import com.ixlevio.widgets.Spinner;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that hosts every sign-in screen; each display* method calls setContentView again
 * and rebuilds the widgets in code rather than starting new activities.
 */
public class Login extends SherlockActivity {
    /**
     * Chooses which provider name and parameters the authenticate and credential steps send; set
     * by onFacebookButtonClick, displayPhoneScreen and displayPINScreen.
     */
    private enum LoginType {
        FACEBOOK, PHONE, LEGACY_PIN
    }

    /**
     * Created fresh on each Facebook button click; onActivityResult forwards results to it so the
     * LoginManager callback can fire.
     */
    private CallbackManager callbackManager;
    /**
     * Stays null until a method is picked; handleExistingAccount and handleNewAccount send any
     * unmatched value back to the method chooser.
     */
    private LoginType currentLoginType;
    /**
     * Set only in the Facebook success callback and read later by authenticateWithFacebook and
     * addFacebookCredentials, so those two need a completed Facebook login first.
     */
    private AccessToken facebookAccessToken;
    /**
     * E.164 form of the entered number, reused unchanged by the identity lookup, authentication
     * and credential creation.
     */
    private String phoneNumber;
    /**
     * Names which of the three entry boxes the shared keypad handler edits; it is compared by
     * reference, so each display method must assign it after building its box.
     */
    private PhoneBox selectedPhoneBox;
    private PhoneBox phoneConnect;
    private Keypad phoneConnectKeypad;
    private ActionButton buttonPhoneContinue;
    private PhoneBox passcodeBox;
    private Keypad passcodeKeypad;
    private ActionButton buttonPasscodeContinue;
    private PhoneBox pinBox;
    private Keypad pinKeypad;
    private ActionButton buttonPINContinue;
    /**
     * Digits-only passcode, filled by onPasscodeContinue and sent by both authenticateWithPhone
     * and addPhoneCredentials.
     */
    private String passcode;
    /**
     * Digits-only legacy PIN, filled by onPINContinue and sent by authenticateWithLegacyPIN.
     */
    private String legacyPIN;
    private EditText emailBox;
    private ActionButton buttonEmailContinue;
    /**
     * Stays null unless the email screen accepted a valid address; a non-empty value makes
     * processRequestAccessCredentials add it to the account before signing in.
     */
    private CharSequence emailAddress;

    /**
     * The identity, token and reminder requests are cancelled before being replaced, so only the
     * newest of each kind reports back.
     */
    private SpoofingAPIRequest requestAddEmail;
    private SpoofingAPIRequest requestIdentity;
    private SpoofingAPIRequest requestAccessCredentials;
    private SpoofingAPIRequest requestAccessToken;
    private SpoofingAPIRequest requestAccessReminder;
    /**
     * True when the current identity already has accounts; the create-account receiver and
     * onPasscodeContinue read it to pick the next step.
     */
    private boolean isHandlingExistingAccount;

    // Listen for Create Account Done
    private BroadcastReceiver broadcastCreateAccountDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers are dropped together so that a single demo-account attempt is handled
            // once, whichever broadcast arrives.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastCreateAccountDone);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastCreateAccountError);

            // An empty stored token after the done broadcast means creation produced no token,
            // which is treated like the error broadcast.
            if (AppController.singleton.accountManager.accessToken.length() == 0)
            {
                displayLoginMethodScreen();
                popupMessage(AppController.singleton.translate("error_message_create_account", Constants.APP_NAME), AppController.singleton.translate("error_title_unable_sign_in"), AppController.singleton.translate("button_dismiss"));
            }
            else
            {
                // With a token now stored, handleNewAccount takes its credential branch rather
                // than requesting another demo account.
                if (isHandlingExistingAccount)
                    handleExistingAccount();
                else
                    handleNewAccount();
            }
        }
    };

    // Listen for Create Account error
    private BroadcastReceiver broadcastCreateAccountError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastCreateAccountDone);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastCreateAccountError);

            displayLoginMethodScreen();
            popupMessage(AppController.singleton.translate("error_message_create_account", Constants.APP_NAME), AppController.singleton.translate("error_title_unable_sign_in"), AppController.singleton.translate("button_dismiss"));
        }
    };

    // Listen for facebook authorize
    private BroadcastReceiver broadcastFacebookDidAuthorize = new BroadcastReceiver() {
        // Unregisters itself on the first broadcast it receives and does nothing else.
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastFacebookDidAuthorize);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayLoginMethodScreen();
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here covers an activity closed while demo-account creation is still
        // pending, so the receivers never call into a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastCreateAccountDone);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastCreateAccountError);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        AppController.singleton.displayFeaturesScreen(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the chooser around the vertical centre of the screen. For a 1080x1920 activity:
     * button width 972, height (int)(972*0.176)=171, spacing (1080-972)/2=54, Facebook top
     * 960-27-171=762 and phone top 960+27=987, so the two buttons sit 54 pixels apart across the
     * centre line.
     */
    private void displayLoginMethodScreen() {
        setContentView(R.layout.activity_login_method);
        final Login login = this;
        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
        Size size = ((AppController) getApplication()).getActivitySize().clone();

        // Calculate common button width, height and spacing
        int connectButtonWidth = (int) (size.width * 0.90d);
        int connectButtonHeight = (int) (connectButtonWidth * 0.176d);
        int connectButtonSpacing = (size.width - connectButtonWidth) / 2;
        // The Facebook button's bottom edge lands half a spacing above the centre.
        int topFacebookButton = (size.height / 2) - (connectButtonSpacing / 2) - connectButtonHeight;

        // Facebook login button
        ConnectButton buttonFacebook = new ConnectButton(this, connectButtonWidth, connectButtonHeight);
        buttonFacebook.setButtonType(ConnectButton.ConnectButtonType.FACEBOOK);
        buttonFacebook.setHandler(new ConnectButtonHandler() {
            @Override
            public void onClick() {
                login.onFacebookButtonClick();
            }
        });
        RelativeLayout.LayoutParams lpFacebook = new RelativeLayout.LayoutParams(buttonFacebook.getLayoutParams());
        lpFacebook.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpFacebook.setMargins(0, topFacebookButton, 0, 0);
        screen.addView(buttonFacebook, lpFacebook);

        // Phone login button
        int topPhoneButton = (size.height / 2) + (connectButtonSpacing / 2);
        ConnectButton buttonPhone = new ConnectButton(this, connectButtonWidth, connectButtonHeight);
        buttonPhone.setButtonType(ConnectButton.ConnectButtonType.PHONE);
        buttonPhone.setHandler(new ConnectButtonHandler() {
            @Override
            public void onClick() {
                login.onPhoneButtonClick();
            }
        });
        RelativeLayout.LayoutParams lpPhone = new RelativeLayout.LayoutParams(buttonPhone.getLayoutParams());
        lpPhone.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPhone.setMargins(0, topPhoneButton, 0, 0);
        screen.addView(buttonPhone, lpPhone);

        // Spoofcard icon
        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 121, getResources().getDisplayMetrics());
        int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 123, getResources().getDisplayMetrics());
        // Centres the icon vertically in the space above the Facebook button; with a 762 top and
        // an icon 123 dp tall, its midpoint sits at 381 pixels.
        int topIcon = (topFacebookButton / 2) - (iconHeight / 2);

        ImageView icon = new ImageView(this);
        RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        lpIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpIcon.setMargins(0, topIcon, 0, 0);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageResource(R.drawable.rendered_icon_spoofcard);
        screen.addView(icon, lpIcon);

        // Sign in with PIN link
        int topPINLink = topPhoneButton + connectButtonHeight + (connectButtonHeight / 2);
        // Both links are 80% of the button width and half a button height tall.
        LabelLink linkLoginPIN = new LabelLink(this, (int) (connectButtonWidth * 0.80d), connectButtonHeight / 2);
        linkLoginPIN.setHandler(new LabelLinkHandler() {
            @Override
            public void onClick() {
                login.displayPINScreen();
            }
        });
        linkLoginPIN.setText(AppController.singleton.translate("label_signin_with_pin", Constants.APP_NAME));
        RelativeLayout.LayoutParams lpLoginPIN = new RelativeLayout.LayoutParams(linkLoginPIN.getLayoutParams());
        lpLoginPIN.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpLoginPIN.setMargins(0, topPINLink, 0, 0);
        screen.addView(linkLoginPIN, lpLoginPIN);

        // Forgot info link
        int topForgotLink = (int) (topPINLink + (connectButtonHeight / 1.5d));
        LabelLink linkForgot = new LabelLink(this, (int) (connectButtonWidth * 0.80d), connectButtonHeight / 2);
        linkForgot.setHandler(new LabelLinkHandler() {
            @Override
            public void onClick() {
                login.promptForgot();
            }
        });
        linkForgot.setText(AppController.singleton.translate("label_signin_help", Constants.APP_NAME));
        RelativeLayout.LayoutParams lpForgot = new RelativeLayout.LayoutParams(linkForgot.getLayoutParams());
        lpForgot.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpForgot.setMargins(0, topForgotLink, 0, 0);
        screen.addView(linkForgot, lpForgot);
    }

    /**
     * Lays the screen out as fractions of the activity height: title 0-13%, number box 13-23%,
     * keypad 26-76%, Continue button 80-92%, each 88% of the width.
     */
    private void displayPhoneScreen() {
        setContentView(R.layout.activity_login_phone);
        // Set here so that a later identity response is treated as a phone login.
        currentLoginType = LoginType.PHONE;

        final Login login = this;
        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
        Size size = ((AppController) getApplication()).getActivitySize().clone();

        // Add a title: Enter Phone
        RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams((int) (size.width * 0.88d), (int) (size.height * 0.13d));
        lpTitleText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AutoResizeTextView titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(lpTitleText);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.WHITE);
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));
        // Caps the title's text size at 90% of its 13% row so one line always fits the row height.
        titleText.setMaxTextSize((int) ((size.height * 0.13d) * 0.90d));
        titleText.setText(AppController.singleton.translate("label_enter_phone"));
        screen.addView(titleText);

        // Phone Box to enter the phone number
        phoneConnect = new PhoneBox(this, (int) (size.width * 0.88d), (int) (size.height * 0.10d));
        RelativeLayout.LayoutParams lpPhoneBox = new RelativeLayout.LayoutParams(phoneConnect.getLayoutParams());
        lpPhoneBox.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPhoneBox.setMargins(0, (int) (size.height * 0.13d), 0, 0);
        // The box starts empty and without its contacts button; the text comes only from the
        // keypad through processKeypadButtonClick.
        phoneConnect.setPlaceholderText("");
        phoneConnect.displayContactsButton(false);
        screen.addView(phoneConnect, lpPhoneBox);
        // Sends keypad input to this box; processKeypadButtonClick ignores keys while no known box
        // is selected.
        selectedPhoneBox = phoneConnect;

        // Keypad
        phoneConnectKeypad = new Keypad(this, (int) (size.width * 0.88d), (int) (size.height * 0.50d));
        phoneConnectKeypad.setHandler(new KeypadHandler() {
            @Override
            public void onClick(KeypadButton.ButtonType buttonType) {
                login.processKeypadButtonClick(buttonType);
            }
        });
        RelativeLayout.LayoutParams lpKeypad = new RelativeLayout.LayoutParams(phoneConnectKeypad.getLayoutParams());
        lpKeypad.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpKeypad.setMargins(0, (int) (size.height * 0.26d), 0, 0);
        screen.addView(phoneConnectKeypad, lpKeypad);

        // Button to continue
        buttonPhoneContinue = new ActionButton(this, (int) (size.width * 0.88d), (int) (size.height * 0.12d));
        RelativeLayout.LayoutParams lpButtonContinue = new RelativeLayout.LayoutParams(buttonPhoneContinue.getLayoutParams());
        lpButtonContinue.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpButtonContinue.setMargins(0, (int) (size.height * 0.80d), 0, 0);
        buttonPhoneContinue.setText(AppController.singleton.translate("button_continue"));
        // Stays disabled until the keypad has produced at least one character.
        buttonPhoneContinue.setEnabled(false);
        buttonPhoneContinue.setHandler(new ActionButtonHandler() {
            @Override
            public void onClick() {
                login.onPhoneConnectContinue();
            }
        });
        screen.addView(buttonPhoneContinue, lpButtonContinue);
    }

    /**
     * Same layout as the phone screen, but the box holds a legacy PIN and Continue enables at
     * Constants.MINIMUM_PIN_LENGTH digits.
     */
    private void displayPINScreen() {
        setContentView(R.layout.activity_login_pin);
        // Makes token errors from this attempt get the PIN-specific handling in
        // processRequestAccessToken.
        currentLoginType = LoginType.LEGACY_PIN;

        final Login login = this;
        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
        Size size = ((AppController) getApplication()).getActivitySize().clone();

        // Add a title: Enter Your Legacy PIN
        RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams((int) (size.width * 0.88d), (int) (size.height * 0.13d));
        lpTitleText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AutoResizeTextView titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(lpTitleText);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.WHITE);
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));
        titleText.setMaxTextSize((int) ((size.height * 0.13d) * 0.90d));
        titleText.setText(AppController.singleton.translate("label_enter_legacy_pin"));
        screen.addView(titleText);

        // PIN Box to enter the legacy PIN
        pinBox = new PhoneBox(this, (int) (size.width * 0.88d), (int) (size.height * 0.10d));
        RelativeLayout.LayoutParams lpPINBox = new RelativeLayout.LayoutParams(pinBox.getLayoutParams());
        lpPINBox.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPINBox.setMargins(0, (int) (size.height * 0.13d), 0, 0);
        pinBox.setPlaceholderText("");
        pinBox.displayContactsButton(false);
        screen.addView(pinBox, lpPINBox);
        selectedPhoneBox = pinBox;

        // Keypad
        pinKeypad = new Keypad(this, (int) (size.width * 0.88d), (int) (size.height * 0.50d));
        pinKeypad.setHandler(new KeypadHandler() {
            @Override
            public void onClick(KeypadButton.ButtonType buttonType) {
                login.processKeypadButtonClick(buttonType);
            }
        });
        RelativeLayout.LayoutParams lpKeypad = new RelativeLayout.LayoutParams(pinKeypad.getLayoutParams());
        lpKeypad.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpKeypad.setMargins(0, (int) (size.height * 0.26d), 0, 0);
        screen.addView(pinKeypad, lpKeypad);

        // Button to continue
        buttonPINContinue = new ActionButton(this, (int) (size.width * 0.88d), (int) (size.height * 0.12d));
        RelativeLayout.LayoutParams lpButtonContinue = new RelativeLayout.LayoutParams(buttonPINContinue.getLayoutParams());
        lpButtonContinue.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpButtonContinue.setMargins(0, (int) (size.height * 0.80d), 0, 0);
        buttonPINContinue.setText(AppController.singleton.translate("button_continue"));
        buttonPINContinue.setEnabled(false);
        buttonPINContinue.setHandler(new ActionButtonHandler() {
            @Override
            public void onClick() {
                login.onPINContinue();
            }
        });
        screen.addView(buttonPINContinue, lpButtonContinue);
    }

    /**
     * Asks for an email address during sign-up; it follows the passcode screen for a new phone
     * account, and the address is validated only when the button is pressed.
     */
    private void displayEmailScreen() {
        setContentView(R.layout.activity_login_email);

        final Login login = this;
        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
        Size size = ((AppController) getApplication()).getActivitySize().clone();

        // Add a title: Enter Email
        RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams((int) (size.width * 0.88d), (int) (size.height * 0.13d));
        lpTitleText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AutoResizeTextView titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(lpTitleText);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.WHITE);
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));
        titleText.setMaxTextSize((int) ((size.height * 0.13d) * 0.90d));
        titleText.setText(AppController.singleton.translate("label_enter_email"));
        screen.addView(titleText);

        // Email Box to enter the email address
        emailBox = new EditText(this);
        // Requests an email-style keyboard; the text is still checked by isValidEmail before use.
        emailBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailBox.setTextColor(Color.rgb(92, 120, 163));
        emailBox.setTypeface(Typeface.DEFAULT_BOLD);
        emailBox.setBackgroundResource(R.layout.edittext_box);

        RelativeLayout.LayoutParams lpEmailBox = new RelativeLayout.LayoutParams((int) (size.width * 0.88d), (int) (size.height * 0.10d));
        lpEmailBox.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpEmailBox.setMargins(0, (int) (size.height * 0.13d), 0, 0);
        screen.addView(emailBox, lpEmailBox);

        // Button to continue
        buttonEmailContinue = new ActionButton(this, (int) (size.width * 0.88d), (int) (size.height * 0.12d));
        RelativeLayout.LayoutParams lpButtonContinue = new RelativeLayout.LayoutParams(buttonEmailContinue.getLayoutParams());
        lpButtonContinue.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpButtonContinue.setMargins(0, (int) (size.height * 0.26d), 0, 0);
        buttonEmailContinue.setText(AppController.singleton.translate("button_create_account"));
        // Enabled from the start because onEmailContinue reports an invalid address with a popup
        // instead.
        buttonEmailContinue.setEnabled(true);
        buttonEmailContinue.setHandler(new ActionButtonHandler() {
            @Override
            public void onClick() {
                login.onEmailContinue();
            }
        });
        screen.addView(buttonEmailContinue, lpButtonContinue);

        // Focuses the field so typing can begin at once.
        emailBox.requestFocus();
    }

    /**
     * Replaces the whole view with a centred spinner while a request runs; widget fields from the
     * previous screen keep pointing at views that are no longer shown.
     */
    private void displayConnectingScreen() {
        setContentView(R.layout.activity_login_connecting);

        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);

        RelativeLayout.LayoutParams lpSpinner = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSpinner.addRule(RelativeLayout.CENTER_IN_PARENT);
        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(lpSpinner);
        screen.addView(spinner);
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Reused for creating and for entering a passcode; isSigningUp changes only the title and
     * button wording, and onPasscodeContinue picks the next step from isHandlingExistingAccount.
     */
    private void displayPasscodeScreen(boolean isSigningUp) {
        setContentView(R.layout.activity_login_passcode);

        final Login login = this;
        RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
        Size size = ((AppController) getApplication()).getActivitySize().clone();

        // Add a title: Enter Passcode
        RelativeLayout.LayoutParams lpTitleText = new RelativeLayout.LayoutParams((int) (size.width * 0.88d), (int) (size.height * 0.13d));
        lpTitleText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpTitleText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        AutoResizeTextView titleText = new AutoResizeTextView(this);
        titleText.setLayoutParams(lpTitleText);
        titleText.setTypeface(Typeface.createFromAsset(AppController.singleton.getAssets(), "fonts/gotham_black.ttf"));
        titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleText.setMaxLines(1);
        titleText.setTextColor(Color.WHITE);
        titleText.setShadowLayer(1.0f, 0.0f, -1.0f, Color.argb(125, 0, 0, 0));
        titleText.setMaxTextSize((int) ((size.height * 0.13d) * 0.90d));
        if (isSigningUp) {
            titleText.setText(AppController.singleton.translate("label_create_passcode"));
        } else {
            titleText.setText(AppController.singleton.translate("label_enter_passcode"));
        }
        screen.addView(titleText);

        // Passcode Box to enter the passcode
        passcodeBox = new PhoneBox(this, (int) (size.width * 0.88d), (int) (size.height * 0.10d));
        RelativeLayout.LayoutParams lpPasscodeBox = new RelativeLayout.LayoutParams(passcodeBox.getLayoutParams());
        lpPasscodeBox.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpPasscodeBox.setMargins(0, (int) (size.height * 0.13d), 0, 0);
        passcodeBox.setPlaceholderText("");
        passcodeBox.displayContactsButton(false);
        screen.addView(passcodeBox, lpPasscodeBox);
        // The keypad now edits the passcode box, and the Continue button enables at
        // Constants.MINIMUM_PASSCODE_LENGTH digits.
        selectedPhoneBox = passcodeBox;

        // Keypad
        passcodeKeypad = new Keypad(this, (int) (size.width * 0.88d), (int) (size.height * 0.50d));
        passcodeKeypad.setHandler(new KeypadHandler() {
            @Override
            public void onClick(KeypadButton.ButtonType buttonType) {
                login.processKeypadButtonClick(buttonType);
            }
        });
        RelativeLayout.LayoutParams lpKeypad = new RelativeLayout.LayoutParams(passcodeKeypad.getLayoutParams());
        lpKeypad.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpKeypad.setMargins(0, (int) (size.height * 0.26d), 0, 0);
        screen.addView(passcodeKeypad, lpKeypad);

        // Button to continue
        buttonPasscodeContinue = new ActionButton(this, (int) (size.width * 0.88d), (int) (size.height * 0.12d));
        RelativeLayout.LayoutParams lpButtonContinue = new RelativeLayout.LayoutParams(buttonPasscodeContinue.getLayoutParams());
        lpButtonContinue.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lpButtonContinue.setMargins(0, (int) (size.height * 0.80d), 0, 0);
        if (isSigningUp) {
            buttonPasscodeContinue.setText(AppController.singleton.translate("button_continue"));
        } else {
            buttonPasscodeContinue.setText(AppController.singleton.translate("button_sign_in"));
        }
        buttonPasscodeContinue.setEnabled(false);
        buttonPasscodeContinue.setHandler(new ActionButtonHandler() {
            @Override
            public void onClick() {
                login.onPasscodeContinue();
            }
        });
        screen.addView(buttonPasscodeContinue, lpButtonContinue);
    }

    /**
     * Starts Facebook login: makes a new CallbackManager, registers the result callback, then
     * launches the login with only public_profile. The result arrives through onActivityResult.
     */
    private void onFacebookButtonClick() {
        currentLoginType = LoginType.FACEBOOK;
        Log.v("DEBUG", "Facebook button clicked!");
        callbackManager = CallbackManager.Factory.create();

        final Login login = this;
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.v("DEBUG", "Facebook login success");
                // The token is kept for the later authenticate or credential request, and the
                // spinner covers the Graph call that follows.
                login.facebookAccessToken = result.getAccessToken();
                login.displayConnectingScreen();

                // Asks the Graph API for the logged-in user so its id can be used for the identity
                // lookup.
                GraphRequest.newMeRequest(login.facebookAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        Log.v("DEBUG", "me request with: " + user);

                        if (null != user) {
                            if (user == null) {
                                login.displayLoginMethodScreen();
                                AppController.singleton.popupMessage(login, AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME), AppController.singleton.translate("error_title_unable_sign_in"), AppController.singleton.translate("button_dismiss"));
                            } else {
                                // optString gives an empty string when "id" is missing, so the
                                // length check also covers an absent id.
                                String uid = user.optString("id");
                                if ((uid != null) && (uid.length() != 0)) {
                                    // Send Identity Request
                                    if (login.requestIdentity != null)
                                        login.requestIdentity.cancel();
                                    login.requestIdentity = AppController.singleton.spoofingAPI.requestIdentity("facebook", uid);
                                    login.requestIdentity.connect(new SpoofingAPIRequestHandler() {
                                        @Override
                                        public void onError(SpoofingAPIError error, final int httpCode) {
                                            // The request handler may run off the UI thread, and
                                            // processRequestIdentity changes views, so it is
                                            // posted to the UI thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    login.processRequestIdentity(null, httpCode, error);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onLoaded(final JSONObject response, final int httpCode) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    login.processRequestIdentity(response, httpCode, null);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Without a user id no lookup is possible; the user goes back
                                    // to the chooser and sees internal error 113.
                                    login.displayLoginMethodScreen();
                                    AppController.singleton.internalError(113, "No Facebook UID was returned", login);
                                }
                            }
                        }
                    }
                }).executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancel and error only log; the chooser stays visible because the spinner appears
                // only on success.
                Log.v("DEBUG", "FB Login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.v("DEBUG", "FB Login error: " + error.getLocalizedMessage());
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    private void onPhoneButtonClick() {
        displayPhoneScreen();
    }

    /**
     * Reads the number in E.164 form; an empty result leaves the user on the phone screen with
     * nothing sent.
     */
    private void onPhoneConnectContinue() {
        phoneNumber = phoneConnect.getPhoneNumberE164();

        Log.v("DEBUG", "Continue with: " + phoneNumber);

        if (phoneNumber.length() > 0) {
            // Send Identity Request
            displayConnectingScreen();
            if (requestIdentity != null)
                requestIdentity.cancel();

            final Login login = this;
            // Looks up identities for this number; processRequestIdentity then shows the passcode
            // screen in create or enter mode.
            requestIdentity = AppController.singleton.spoofingAPI.requestIdentity("phone", phoneNumber);
            requestIdentity.connect(new SpoofingAPIRequestHandler() {
                @Override
                public void onError(SpoofingAPIError error, final int httpCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login.processRequestIdentity(null, httpCode, error);
                        }
                    });
                }

                @Override
                public void onLoaded(final JSONObject response, final int httpCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login.processRequestIdentity(response, httpCode, null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Called from the help dialog; an empty entry does nothing, otherwise it shows the spinner and
     * asks the server to send the account's login details.
     */
    private void onForgotEmailContinue(String email) {
        if ((email != null) && (email.length() != 0)) {
            // Send access reminder
            displayConnectingScreen();
            if (requestAccessReminder != null)
                requestAccessReminder.cancel();

            final Login login = this;
            // Uses the "legacy_pin" provider, so the reminder concerns PIN sign-in.
            requestAccessReminder = AppController.singleton.spoofingAPI.requestAccessReminder("legacy_pin", email);
            requestAccessReminder.connect(new SpoofingAPIRequestHandler() {
                @Override
                public void onError(SpoofingAPIError error, final int httpCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login.processRequestAccessReminder(null, httpCode, error);
                        }
                    });
                }

                @Override
                public void onLoaded(final JSONObject response, final int httpCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            login.processRequestAccessReminder(response, httpCode, null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Strips everything but digits, so "12 34-56" becomes "123456"; shorter than the minimum is
     * ignored.
     */
    private void onPasscodeContinue() {
        passcode = passcodeBox.getPhoneNumber().replaceAll("[^\\d]", "");

        if (passcode.length() >= Constants.MINIMUM_PASSCODE_LENGTH) {
            displayConnectingScreen();
            // Existing accounts authenticate at once; new ones go on to the email screen, which
            // immediately replaces the spinner just shown.
            if (isHandlingExistingAccount)
                handleExistingAccount();
            else
                displayEmailScreen();
        }
    }

    private void onEmailContinue() {
        CharSequence email = emailBox.getText();
        // An invalid address shows a popup and keeps the email screen with its text so it can be
        // corrected.
        if (!isValidEmail(email)) {
            popupMessage(AppController.singleton.translate("error_message_invalid_email"), "", AppController.singleton.translate("button_dismiss"));
        } else {
            emailBox.clearFocus();
            // Stored so processRequestAccessCredentials knows to add it once credentials exist.
            emailAddress = email;
            displayConnectingScreen();
            // Runs the new-account path, which may first create a demo account before attaching
            // phone credentials.
            handleNewAccount();
        }
    }

    private void onPINContinue() {
        // Digits only, so any formatting the box applies is dropped before the length check and
        // the request.
        legacyPIN = pinBox.getPhoneNumber().replaceAll("[^\\d]", "");

        if (legacyPIN.length() >= Constants.MINIMUM_PIN_LENGTH) {
            displayConnectingScreen();
            handleExistingAccount();
        }
    }

    /**
     * Shows a dialog through AppController with this activity as owner; the receivers use it.
     */
    public void popupMessage(String message, String title, String button) {
        AppController.singleton.popupMessage(this, message, title, button);
    }

    /**
     * Shared keypad handler: reads the selected box's text, applies the key, writes it back and
     * updates that screen's Continue button. Examples: "55" with DELETE gives "5", PLUS on an
     * empty box gives "+", and SEVEN on "55" gives "557".
     */
    private void processKeypadButtonClick(KeypadButton.ButtonType buttonType) {
        // Which box are we adding the key to?
        String phoneNumber;
        if (selectedPhoneBox == phoneConnect)
            phoneNumber = phoneConnect.getPhoneNumber();
        else if (selectedPhoneBox == passcodeBox)
            phoneNumber = passcodeBox.getPhoneNumber();
        else if (selectedPhoneBox == pinBox)
            phoneNumber = pinBox.getPhoneNumber();
        else
            return;

        // Treat special keys
        if (buttonType == KeypadButton.ButtonType.PLUS) {
            // PLUS only starts an international number; pressed on a non-empty box it leaves the
            // text unchanged.
            if (phoneNumber.length() == 0)
                phoneNumber = "+";
        } else if (buttonType == KeypadButton.ButtonType.DELETE) {
            // DELETE on an empty box is a no-op rather than a substring error.
            if (phoneNumber.length() > 0)
                phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
        } else {
            // Append number
            String character = "";
            switch (buttonType) {
                case ZERO:
                    character = "0";
                    break;
                case ONE:
                    character = "1";
                    break;
                case TWO:
                    character = "2";
                    break;
                case THREE:
                    character = "3";
                    break;
                case FOUR:
                    character = "4";
                    break;
                case FIVE:
                    character = "5";
                    break;
                case SIX:
                    character = "6";
                    break;
                case SEVEN:
                    character = "7";
                    break;
                case EIGHT:
                    character = "8";
                    break;
                case NINE:
                    character = "9";
                    break;
            }
            phoneNumber += character;
        }

        final Login login = this;
        final String finalPhoneNumber = phoneNumber;
        // The write-back is posted to the UI thread; when called from a click it is already there
        // and runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (login.selectedPhoneBox == login.phoneConnect) {
                    // Only the phone box gets true as the second argument, so the passcode and PIN
                    // boxes are set differently; any non-empty text enables Continue.
                    login.phoneConnect.setPhoneNumber(finalPhoneNumber, true);
                    if (finalPhoneNumber.length() > 0)
                        login.buttonPhoneContinue.setEnabled(true);
                    else
                        login.buttonPhoneContinue.setEnabled(false);
                } else if (login.selectedPhoneBox == login.passcodeBox) {
                    login.passcodeBox.setPhoneNumber(finalPhoneNumber, false);
                    // Continue stays disabled until the minimum length is reached and is disabled
                    // again when a delete drops below it.
                    if (finalPhoneNumber.length() >= Constants.MINIMUM_PASSCODE_LENGTH) {
                        login.buttonPasscodeContinue.setEnabled(true);
                    } else {
                        login.buttonPasscodeContinue.setEnabled(false);
                    }
                } else if (login.selectedPhoneBox == login.pinBox) {
                    login.pinBox.setPhoneNumber(finalPhoneNumber, false);
                    if (finalPhoneNumber.length() >= Constants.MINIMUM_PIN_LENGTH) {
                        login.buttonPINContinue.setEnabled(true);
                    } else {
                        login.buttonPINContinue.setEnabled(false);
                    }
                }
            }
        });
    }

    /**
     * Attaches the Facebook identity to the signed-in account (the demo account on first sign-up),
     * sending the Facebook token plus the "establish" and "update" field lists.
     */
    private void addFacebookCredentials() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("access_token", facebookAccessToken.getToken());
        params.put("establish", "email_address");
        params.put("update", "first_name,last_name");

        final Login login = this;
        // Not cancelled before being replaced, unlike the identity and token requests.
        requestAccessCredentials = AppController.singleton.spoofingAPI.createAccessCredentials("facebook", params);
        requestAccessCredentials.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessCredentials(null, httpCode, error);
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessCredentials(response, httpCode, null);
                    }
                });
            }
        });
    }

    /**
     * Attaches the phone number and chosen passcode to the current account; the answer goes to
     * processRequestAccessCredentials.
     */
    private void addPhoneCredentials() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone_number", phoneNumber);
        params.put("passcode", passcode);

        final Login login = this;
        requestAccessCredentials = AppController.singleton.spoofingAPI.createAccessCredentials("phone", params);
        requestAccessCredentials.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessCredentials(null, httpCode, error);
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessCredentials(response, httpCode, null);
                    }
                });
            }
        });
    }

    /**
     * Saves emailAddress to the account; emailAddress must be non-null, which the caller checks
     * before calling.
     */
    private void addEmailAddress() {
        Log.v("DEBUG", "Add email address");

        final Login login = this;
        requestAddEmail = AppController.singleton.spoofingAPI.updateAccount(emailAddress.toString(), null, null, null);
        requestAddEmail.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                // An error takes the same path as success, so a failed email update does not stop
                // sign-in.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Signs in with the token already stored by the account manager, not with
                        // anything from this response.
                        login.onAccountSignedIn(AppController.singleton.accountManager.getAccessToken());
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.onAccountSignedIn(AppController.singleton.accountManager.getAccessToken());
                    }
                });
            }
        });
    }

    /**
     * Marks the flow as existing-account, then authenticates with the provider chosen by
     * currentLoginType; a null type returns to the chooser.
     */
    private void handleExistingAccount() {
        isHandlingExistingAccount = true;

        if (currentLoginType == LoginType.FACEBOOK) {
            authenticateWithFacebook();
        }
        else if (currentLoginType == LoginType.PHONE) {
            authenticateWithPhone();
        }
        else if (currentLoginType == LoginType.LEGACY_PIN) {
            authenticateWithLegacyPIN();
        }
        else
        {
            displayLoginMethodScreen();
        }
    }

    /**
     * Exchanges the stored Facebook token for an account token; facebookAccessToken must already
     * be set by the login callback.
     */
    private void authenticateWithFacebook() {
        if (requestAccessToken != null)
            requestAccessToken.cancel();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("access_token", facebookAccessToken.getToken());

        final Login login = this;
        requestAccessToken = AppController.singleton.spoofingAPI.authenticateWithProvider("facebook", params);
        requestAccessToken.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(null, httpCode, error);
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(response, httpCode, null);
                    }
                });
            }
        });
    }

    /**
     * Authenticates with the phone number and passcode, both of which must have been filled by
     * earlier screens.
     */
    private void authenticateWithPhone() {
        if (requestAccessToken != null)
            requestAccessToken.cancel();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone_number", phoneNumber);
        params.put("passcode", passcode);

        final Login login = this;
        requestAccessToken = AppController.singleton.spoofingAPI.authenticateWithProvider("phone", params);
        requestAccessToken.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(null, httpCode, error);
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(response, httpCode, null);
                    }
                });
            }
        });
    }

    /**
     * Authenticates with the legacy PIN alone; a 227 or 236 error code gets its own handling in
     * processRequestAccessToken.
     */
    private void authenticateWithLegacyPIN() {
        if (requestAccessToken != null)
            requestAccessToken.cancel();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("pin", legacyPIN);

        final Login login = this;
        requestAccessToken = AppController.singleton.spoofingAPI.authenticateWithProvider("legacy_pin", params);
        requestAccessToken.connect(new SpoofingAPIRequestHandler() {
            @Override
            public void onError(SpoofingAPIError error, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(null, httpCode, error);
                    }
                });
            }

            @Override
            public void onLoaded(final JSONObject response, final int httpCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        login.processRequestAccessToken(response, httpCode, null);
                    }
                });
            }
        });
    }

    /**
     * New-account path: with no stored token it creates a demo account first and lets the done
     * receiver call back in here; with a token it attaches Facebook or phone credentials. A legacy
     * PIN login has no credential branch and returns to the chooser.
     */
    private void handleNewAccount() {
        isHandlingExistingAccount = false;

        // Check if we need to create a demo account
        if (AppController.singleton.accountManager.getAccessToken().length() == 0) {
            // Listen for create_account_done and create_account_error
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastCreateAccountDone,
                    new IntentFilter("create_account_done"));
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastCreateAccountError,
                    new IntentFilter("create_account_error"));
            AppController.singleton.createDemoAccount();
        } else {
            if (currentLoginType == LoginType.FACEBOOK) {
                addFacebookCredentials();
            }
            else if (currentLoginType == LoginType.PHONE) {
                addPhoneCredentials();
            }
            else
            {
                displayLoginMethodScreen();
            }
        }
    }

    /**
     * Final step: rejects a null or empty token with internal error 116, then lets AppController
     * process it (118 on failure) before marking the account logged in and broadcasting the
     * result.
     */
    private void onAccountSignedIn(String accessToken) {
        if ((accessToken == null) || (accessToken.length() == 0)) {
            displayLoginMethodScreen();
            AppController.singleton.internalError(116, "No Access Token was passed", this);
        } else {
            // Process Access Token
            if (!AppController.singleton.processAccessToken(accessToken)) {
                displayLoginMethodScreen();
                AppController.singleton.internalError(118, "Failed to process access token", this);
            } else {
                // Both flags are set only after the token was processed successfully.
                AppController.singleton.accountManager.setIsLoggedIn(true);
                AppController.singleton.accountManager.setHasLoggedIn(true);

                // Send loggedin notification
                Intent intent = new Intent("account_logged_in");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Handles the identity lookup: any error returns to the chooser and shows the server message
     * or a generic one. Otherwise a non-empty resources.identities array means the identity
     * already has accounts.
     */
    private void processRequestIdentity(JSONObject response, int httpCode, SpoofingAPIError error) {
        if (error != null) {
            displayLoginMethodScreen();
            String errorMessage = error.getMessage();
            if (errorMessage == null)
                errorMessage = AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME);
            AppController.singleton.popupMessage(
                    this,
                    errorMessage,
                    AppController.singleton.translate("error_title_unable_sign_in"),
                    AppController.singleton.translate("button_dismiss"));
        } else {
            // Check identity for existing accounts
            try {
                // getJSONObject and getJSONArray throw when a key is missing, which the catch
                // below turns into the generic unable-to-sign-in popup.
                JSONObject objResources = response.getJSONObject("resources");
                JSONArray arrIdentities = objResources.getJSONArray("identities");

                // Existing accounts or new?
                if (arrIdentities.length() > 0) {
                    isHandlingExistingAccount = true;
                } else {
                    isHandlingExistingAccount = false;
                }

                // Continue with logging in
                if (currentLoginType == LoginType.FACEBOOK) {
                    if (isHandlingExistingAccount)
                        handleExistingAccount();
                    else
                        handleNewAccount();
                } else if (currentLoginType == LoginType.PHONE) {
                    if (isHandlingExistingAccount)
                        displayPasscodeScreen(false);
                    else
                        displayPasscodeScreen(true);
                } else {
                    displayLoginMethodScreen();
                }

            } catch (JSONException e) {
                displayLoginMethodScreen();
                AppController.singleton.popupMessage(
                        this,
                        AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME),
                        AppController.singleton.translate("error_title_unable_sign_in"),
                        AppController.singleton.translate("button_dismiss"));
                return;
            }
        }
    }

    /**
     * Opens a dialog with an email field; OK sends the text to onForgotEmailContinue, which
     * ignores an empty value, and Cancel only closes the dialog.
     */
    private void promptForgot() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final Login login = this;
        new AlertDialog.Builder(this)
                .setTitle("Enter your email address")
                .setMessage("We will email your login information.  If you have further problems, please contact support@helpdesk.example")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        login.onForgotEmailContinue(value.toString());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        }).show();

        // Focuses the field so the keyboard targets it while the dialog is open.
        input.requestFocus();
    }

    /**
     * Handles the credential request: errors and unreadable replies return to the chooser with a
     * popup, and an empty resources.credential object gives internal error 114.
     */
    private void processRequestAccessCredentials(JSONObject response, int httpCode, SpoofingAPIError error) {
        if (error != null) {
            displayLoginMethodScreen();
            String errorMessage = error.getMessage();
            if (errorMessage == null)
                errorMessage = AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME);
            AppController.singleton.popupMessage(
                    this,
                    errorMessage,
                    AppController.singleton.translate("error_title_unable_sign_in"),
                    AppController.singleton.translate("button_dismiss"));
        } else {
            try {
                // Resource->Credential
                JSONObject objResources = response.getJSONObject("resources");
                JSONObject objCredentials = objResources.getJSONObject("credential");

                if (objCredentials.length() == 0) {
                    displayLoginMethodScreen();
                    AppController.singleton.internalError(114, "No Resource->Credentials were returned", this);
                } else {
                    // If we have an email address, add it
                    if (emailAddress != null && emailAddress.length() > 0)
                        addEmailAddress();
                    else
                        onAccountSignedIn(AppController.singleton.accountManager.getAccessToken());
                }
            } catch (JSONException e) {
                displayLoginMethodScreen();
                AppController.singleton.popupMessage(
                        this,
                        AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME),
                        AppController.singleton.translate("error_title_unable_sign_in"),
                        AppController.singleton.translate("button_dismiss"));
                return;
            }
        }
    }

    /**
     * Returns to the chooser first so the popup shows over it, then reports the error's message or
     * confirms the details were sent.
     */
    private void processRequestAccessReminder(JSONObject response, int httpCode, SpoofingAPIError error) {
        displayLoginMethodScreen();
        if (error != null) {
            AppController.singleton.popupMessage(
                    this,
                    error.getMessage(),
                    AppController.singleton.translate("error_title_request_failed"),
                    AppController.singleton.translate("button_dismiss"));
        } else {
            AppController.singleton.popupMessage(
                    this,
                    AppController.singleton.translate("popup_message_information_sent"),
                    AppController.singleton.translate("popup_title_information_sent"),
                    AppController.singleton.translate("button_dismiss"));
        }
    }

    /**
     * Handles the authentication reply. Error code 227 returns a phone login to the passcode
     * screen and a PIN login to the PIN screen; 236 on a PIN login shows a fixed "PIN is migrated"
     * message; any other error reaches the generic handling below.
     */
    private void processRequestAccessToken(JSONObject response, int httpCode, SpoofingAPIError error) {
        if (error != null) {
            // Invalid passcode?
            if (currentLoginType == LoginType.PHONE) {
                if (error.getCode() == 227) {
                    // Rebuilding the screen empties the box and disables Continue, so a new
                    // passcode has to be entered.
                    displayPasscodeScreen(false);
                    AppController.singleton.popupMessage(
                            this,
                            AppController.singleton.translate("error_message_invalid_passcode"),
                            AppController.singleton.translate("error_title_unable_sign_in"),
                            AppController.singleton.translate("button_dismiss"));
                    return;
                }
            }
            // Invalid pin?
            else if (currentLoginType == LoginType.LEGACY_PIN) {
                if (error.getCode() == 227) {
                    displayPINScreen();
                    AppController.singleton.popupMessage(
                            this,
                            AppController.singleton.translate("error_message_invalid_pin"),
                            AppController.singleton.translate("error_title_unable_sign_in"),
                            AppController.singleton.translate("button_dismiss"));
                    return;
                }
                else if (error.getCode() == 236)
                {
                    displayLoginMethodScreen();
                    AppController.singleton.popupMessage(
                            this,
                            "PIN is migrated",
                            AppController.singleton.translate("error_title_unable_sign_in"),
                            AppController.singleton.translate("button_dismiss"));
                    return;
                }
            }

            // Errors not handled above return to the chooser with the server's message or a
            // generic one.
            displayLoginMethodScreen();
            String errorMessage = error.getMessage();
            if (errorMessage == null)
                errorMessage = AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME);
            AppController.singleton.popupMessage(
                    this,
                    errorMessage,
                    AppController.singleton.translate("error_title_unable_sign_in"),
                    AppController.singleton.translate("button_dismiss"));
        } else {
            // Check access token for existing accounts
            try {
                // resources.account and resources.token.access_token must all be present, or the
                // JSONException branch shows the generic popup.
                JSONObject objResources = response.getJSONObject("resources");
                JSONObject objAccount = objResources.getJSONObject("account");

                JSONObject objToken = objResources.getJSONObject("token");
                String accessToken = objToken.getString("access_token");
                if (accessToken == null)
                    accessToken = "";

                // An empty token string gives internal error 115 instead of signing in.
                if ((accessToken.length() == 0)) {
                    displayLoginMethodScreen();
                    AppController.singleton.internalError(115, "No Access Token was returned", this);
                } else {
                    // Account details are handed to AppController before the token is processed.
                    if (objAccount != null)
                        AppController.singleton.processAccount(objAccount);
                    // Process Access Token
                    onAccountSignedIn(accessToken);
                }
            } catch (JSONException e) {
                displayLoginMethodScreen();
                AppController.singleton.popupMessage(
                        this,
                        AppController.singleton.translate("error_message_unknown_response", Constants.APP_NAME),
                        AppController.singleton.translate("error_title_unable_sign_in"),
                        AppController.singleton.translate("button_dismiss"));
                return;
            }
        }
    }
}
