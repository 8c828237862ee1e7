/*
 * Runs a mail-account setup dialog that collects an email address and password, gets server
 * settings either from a bundled provider list or from manual fields, and verifies them on a
 * background thread. The Next button moves through three modes held in manualSetupActive and
 * providerSetupActive: first a lookup of the email's domain, then a provider picked from a
 * spinner, then fully manual entry. Each path builds an Account and calls verifyAccount, which
 * reports back through the Handler given to setResultHandler. It sends message 1 on cancel, 2 with
 * the Account on success, and 3 with a string resource id and error text on failure. A certificate
 * error on an untrusted host asks the user to trust it, records the host in preferences and
 * retries.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.CertificateValidationException;
import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.ServerSettings;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Callers must call setResultHandler before the dialog can be cancelled or submitted, because
 * every outcome is posted to that Handler.
 */
public class AccountSetupDialog extends android.support.v4.app.DialogFragment {

    private HostActivity activity;
    private Handler resultHandler;

    private Account account;

    private View dialogView;
    private Button manualSetupButton;
    private Button nextButton;
    private LinearLayout usernamePart;
    private LinearLayout chooseProviderPart;
    private LinearLayout manualSetupPart;
    private EditText emailField;
    private EditText usernameField;
    private EditText passwordField;
    private Spinner providerSpinner;
    private Spinner accountTypeSpinner;
    private EditText serverField;
    private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
    private EditText imapPathPrefixField;
    private EditText webdavPathPrefixField;
    private EditText webdavAuthPathField;
    private EditText webdavMailboxPathField;

    /**
     * Each port table is indexed by the security spinner position, in the same order as
     * securityTypes. IMAP with position 4 (STARTTLS_REQUIRED) gives imapPorts[4] = 143, and
     * position 1 (SSL_TLS_OPTIONAL) gives 993. The lookup assumes the security_types array lists
     * its entries in this order.
     */
    private static final int[] popPorts = new int[] { 110, 995, 995, 110, 110 };
    private static final int[] imapPorts = new int[] { 143, 993, 993, 143, 143 };
    private static final int[] webdavPorts = new int[] { 80, 443, 443, 443, 443 };
    private static final ConnectionSecurity[] securityTypes = new ConnectionSecurity[] { ConnectionSecurity.NONE, ConnectionSecurity.SSL_TLS_OPTIONAL, ConnectionSecurity.SSL_TLS_REQUIRED, ConnectionSecurity.STARTTLS_OPTIONAL, ConnectionSecurity.STARTTLS_REQUIRED };
    /**
     * Shown in the auth spinner; the selected string is passed unchanged to ServerSettings as the
     * auth type.
     */
    private static final String[] authTypes = new String[] { "PLAIN", "CRAM_MD5" };

    /**
     * Points at one of the three port tables and is set by accountTypeListener;
     * securityTypeListener reads it, so it stays null until an account type has been selected.
     */
    private int[] currentPorts;

    private static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Spinner position of the account type: 0 POP3, 1 IMAP, 2 WebDAV. It starts at 1 to match the
     * initial accountTypeSpinner.setSelection(1).
     */
    private int accountType = 1;

    /**
     * Selects which step the Next button handles; showManualSetup sets this flag and clears
     * providerSetupActive, so the two are not left set together by that path.
     */
    boolean manualSetupActive = false;
    boolean providerSetupActive = false;

    /**
     * Provider entry read from the providers XML resource: incomingUri supplies the scheme, host
     * and port, and incomingUsername is a template that may contain $email, $user and $domain.
     */
    static class Provider implements Serializable {
        public String label;
        public String providerId;
        public String domain;
        public URI incomingUri;
        public String incomingUsername;
    }
    private Provider provider;


    /**
     * Inflates the layout, fills the provider, account-type, security and auth spinners, and hooks
     * the five text fields to updateButtons so the buttons follow input validity. A saved provider
     * or manual step is reopened from the instance state before the dialog is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a HostActivity; its showProgress and dismissDialogs are used
        // during verification.
        activity = (HostActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment_mail_auth, null);
        usernamePart = (LinearLayout) dialogView.findViewById(R.id.account_username_part);
        chooseProviderPart = (LinearLayout) dialogView.findViewById(R.id.account_choose_provider_part);
        manualSetupPart = (LinearLayout) dialogView.findViewById(R.id.account_manual_setup_part);
        emailField = (EditText) dialogView.findViewById(R.id.account_email);
        usernameField = (EditText) dialogView.findViewById(R.id.account_username);
        passwordField = (EditText) dialogView.findViewById(R.id.account_password);
        providerSpinner = (Spinner) dialogView.findViewById(R.id.account_choose_provider);
        accountTypeSpinner = (Spinner) dialogView.findViewById(R.id.account_setup_account_type);
        serverField = (EditText) dialogView.findViewById(R.id.account_server);
        portField = (EditText) dialogView.findViewById(R.id.account_port);
        securitySpinner = (Spinner) dialogView.findViewById(R.id.account_security_type);
        authSpinner = (Spinner) dialogView.findViewById(R.id.account_auth_type);
        imapPathPrefixField = (EditText) dialogView.findViewById(R.id.imap_path_prefix);
        webdavPathPrefixField = (EditText) dialogView.findViewById(R.id.webdav_path_prefix);
        webdavAuthPathField = (EditText) dialogView.findViewById(R.id.webdav_auth_path);
        webdavMailboxPathField = (EditText) dialogView.findViewById(R.id.webdav_mailbox_path);

        ArrayAdapter<CharSequence> providerAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, loadProviderLabels());
        providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(providerAdapter);
        providerSpinner.setSelection(0);

        ArrayAdapter<CharSequence> accountTypeAdapter = ArrayAdapter.createFromResource(activity, R.array.mail_account_types, android.R.layout.simple_spinner_item);
        accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        accountTypeSpinner.setSelection(1);
        accountTypeSpinner.setOnItemSelectedListener(accountTypeListener);

        ArrayAdapter<CharSequence> securityTypeAdapter = ArrayAdapter.createFromResource(activity, R.array.security_types, android.R.layout.simple_spinner_item);
        securityTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securitySpinner.setAdapter(securityTypeAdapter);
        securitySpinner.setOnItemSelectedListener(securityTypeListener);

        ArrayAdapter<String> authTypeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, authTypes);
        authTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authSpinner.setAdapter(authTypeAdapter);

        TextWatcher setupFieldsWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,  int before, int count) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        };
        emailField.addTextChangedListener(setupFieldsWatcher);
        usernameField.addTextChangedListener(setupFieldsWatcher);
        passwordField.addTextChangedListener(setupFieldsWatcher);
        serverField.addTextChangedListener(setupFieldsWatcher);
        portField.addTextChangedListener(setupFieldsWatcher);

        // Digits only, so the port can't hold a sign or letters; isPortValid still guards against
        // values too long for an int.
        portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        // The empty positive and neutral listeners are placeholders. onStart replaces each
        // button's click listener, which keeps AlertDialog from dismissing itself when Next or
        // Manual setup is pressed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setTitle(getResources().getString(R.string.app_name))
                .setIcon(getResources().getDrawable(R.drawable.ic_launcher2))
                .setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setNeutralButton(getResources().getString(R.string.account_manual_setup), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // The provider step is restored before the manual step because showManualSetup hides the
        // provider part and clears its flag.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("provider_setup")) {
                showProviderSetup();
            }
            if (savedInstanceState.getBoolean("manual_setup")) {
                showManualSetup();
            }
        }

        return alertDialogBuilder.create();
    }

    /**
     * Saves only the two mode flags, which onCreateDialog reads back to reopen the same step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("manual_setup", manualSetupActive);
        outState.putBoolean("provider_setup", providerSetupActive);
    }

    /**
     * The AlertDialog buttons can only be fetched once the dialog is shown, so they are looked up
     * here. Both start disabled, and updateButtons then enables them from the current field
     * contents.
     */
    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();
        d.setCanceledOnTouchOutside(false);

        manualSetupButton = d.getButton(Dialog.BUTTON_NEUTRAL);
        nextButton = d.getButton(Dialog.BUTTON_POSITIVE);
        if (manualSetupButton != null) {
            manualSetupButton.setEnabled(false);
            manualSetupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showManualSetup();
                }
            });
        }
        if (nextButton != null) {
            nextButton.setEnabled(false);
            // In manual mode Next builds settings from the form. In provider mode it looks up the
            // picked label and does nothing if no provider matches. Otherwise it tries the email's
            // domain and falls back to the provider picker when the domain is not listed.
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (manualSetupActive) {
                        checkManualAccount();
                    } else if (providerSetupActive) {
                        // The spinner items are the labels from loadProviderLabels, so this finds
                        // the first provider with that label.
                        provider = findProviderByLabel((String)providerSpinner.getSelectedItem());
                        if (provider != null) {
                            checkProviderAccount(true);
                        }
                    } else {
                        provider = findProviderByDomain(splitEmail(emailField.getText().toString())[1]);
                        if (provider != null) {
                            checkProviderAccount(false);
                        } else {
                            showProviderSetup();
                        }
                    }
                }
            });
        }
        updateButtons();
    }

    /**
     * Prefills the username with the full email address, shows the username and server sections,
     * and hides the provider picker.
     */
    private void showManualSetup() {
        manualSetupActive = true;
        usernameField.setText(emailField.getText().toString());
        usernamePart.setVisibility(View.VISIBLE);
        manualSetupPart.setVisibility(View.VISIBLE);
        providerSetupActive = false;
        chooseProviderPart.setVisibility(View.GONE);
    }

    /**
     * Leaves manualSetupActive unchanged; only the provider picker appears.
     */
    private void showProviderSetup() {
        providerSetupActive = true;
        chooseProviderPart.setVisibility(View.VISIBLE);
    }

    /**
     * Reports cancellation as message 1, whether it came from the Cancel button or the back key;
     * outside touches can't cancel because onStart turns that off.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // 1: setup cancelled
        resultHandler.sendEmptyMessage(1);
    }

    public void setResultHandler(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    private void checkManualAccount() {
        String email = emailField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String domain = splitEmail(email)[1];

        account = new Account();
        account.setEmail(email);

        try {
            // URL-encoding keeps characters such as ':' or '@' in the username or password from
            // being read as delimiters in the URI's user-info part.
            String userEnc = URLEncoder.encode(username, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");
            URI incomingUri = new URI("placeholder", userEnc + ":" + passwordEnc, "mail." + domain, -1, null, null, null);
            account.setTransportUri(incomingUri.toString());
            String auth = authSpinner.getSelectedItem().toString();
            serverName = serverField.getText().toString();
            int port = Integer.parseInt(portField.getText().toString());
            // The security spinner position indexes securityTypes directly, so the spinner entries
            // and this array must stay in the same order.
            ConnectionSecurity connectionSecurity = securityTypes[securitySpinner.getSelectedItemPosition()];
            String scheme = null;
            Map<String, String> extra = null;
            if (accountType == 0) {
                scheme = "POP3";
            } else if (accountType == 1) {
                scheme = "IMAP";
                extra = new HashMap<String, String>();
                String pathPrefix = imapPathPrefixField.getText().toString();
                // An empty prefix turns namespace auto-detection on. pathPrefix is never null
                // here, because toString on the field text gives at least an empty string.
                extra.put("autoDetectNamespace", Boolean.toString(pathPrefix == null || pathPrefix.length() <= 0));
                extra.put("pathPrefix", pathPrefix);
            } else if (accountType == 2) {
                scheme = "WebDAV";
                extra = new HashMap<String, String>();
                extra.put("path", webdavPathPrefixField.getText().toString());
                extra.put("authPath", webdavAuthPathField.getText().toString());
                extra.put("mailboxPath", webdavMailboxPathField.getText().toString());
            }

            ServerSettings serverSettings = new ServerSettings(scheme, serverName, port, connectionSecurity, auth, username, password, extra);

            account.setStoreUri(MailStore.createStoreUri(serverSettings));
        } catch (UnsupportedEncodingException enc) {
            // This really shouldn't happen since the encoding is hardcoded to UTF-8
            return;
        } catch (URISyntaxException use) {
            // arg1 carries the error string resource and obj the URI error text, the same layout
            // that verifyAccount uses for failures; verification is skipped.
            resultHandler.sendMessage(resultHandler.obtainMessage(3, R.string.account_setup_incoming_error, 0, use.getMessage()));
            return;
        }
        verifyAccount();
    }

    private void checkProviderAccount(boolean strictUsername) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String[] emailParts = splitEmail(email);
        String user = emailParts[0];
        String domain = emailParts[1];

        account = new Account();
        try {
            String incomingUsername = URLEncoder.encode(user, "UTF-8");
            String passwordEnc = URLEncoder.encode(password, "UTF-8");

            String username = strictUsername ? email : provider.incomingUsername;

            // $user takes the URL-encoded local part, while $email and $domain are inserted raw.
            // Next is enabled only for input that passes emailPattern, which excludes '$' and '\',
            // so the replacements never meet special replacement characters.
            if (!strictUsername) {
                // "$email", "$user", "$domain"
                username = username.replaceAll("\\$email", email);
                username = username.replaceAll("\\$user", incomingUsername);
                username = username.replaceAll("\\$domain", domain);
            }

            URI incomingUriTemplate = provider.incomingUri;
            // Only the scheme, host and port come from the provider's template. Any path or query
            // in it is dropped.
            // The setting mail.server (host:port) points every preset at that server instead, such
            // as a stand-in on loopback; the scheme stays the preset's.
            String mailServer = System.getProperty("mail.server");
            URI server = mailServer == null ? incomingUriTemplate : new URI("//" + mailServer);
            // The user info is username:encodedPassword, with the host and port from server and no
            // path, query or fragment.
            URI incomingUri = new URI(incomingUriTemplate.getScheme(), username + ":" + passwordEnc, server.getHost(), server.getPort(), null, null, null);
            // Kept in a field so that verifyAccount's trust prompt and trusted list use the host
            // that was actually contacted.
            serverName = server.getHost();

            account.setEmail(email);
            account.setStoreUri(incomingUri.toString());

        } catch (UnsupportedEncodingException enc) {
            // This really shouldn't happen since the encoding is hardcoded to UTF-8
        } catch (URISyntaxException use) {
        }
        verifyAccount();
    }

    /**
     * Host of the most recently built store, shared between the setup methods, the worker thread
     * and the trust dialog.
     */
    private String serverName;
    /**
     * Shows a progress indicator, then runs checkSettings on a new thread because it contacts the
     * server. On success it posts message 2 carrying the Account and dismisses this dialog. A
     * MessagingException posts message 3 with account_setup_incoming_error in arg1 and the
     * exception text in obj.
     */
    private void verifyAccount() {
        activity.showProgress(getResources().getString(R.string.label_processing));

        new Thread() {
            public void run() {
               try {
                   account.getStore().checkSettings();
                   Message message = Message.obtain();
                   // 2: account verified, carries the account
                   message.what = 2;
                   message.obj = account;
                   resultHandler.sendMessage(message);
                   getDialog().dismiss();
                } catch (final CertificateValidationException e) {
                    activity.dismissDialogs();
                    if (!ActivityUtil.isServerTrusted(serverName)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ConfirmDialog(
                                        activity,
                                        String.format(getString(R.string.dialog_trust_server), serverName),
                                        R.string.button_yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                SharedPreferences pref = PreferenceManager
                                                        .getDefaultSharedPreferences(activity);
                                                // Before Honeycomb there is no string-set
                                                // preference, so hosts are appended to one
                                                // space-separated string; an empty value becomes "
                                                // mail.example.org". Later versions store a set,
                                                // which holds each host once.
                                                if (!DeviceUtils.isHoneycombOrLater()) {
                                                    String prev = pref.getString(
                                                            "trustedServers", "");
                                                    String newValue = prev + " " + serverName;
                                                    pref.edit().putString("trustedServers", newValue).commit();
                                                } else {
                                                    // The set returned by getStringSet must not be
                                                    // modified in place, so it is copied before the host
                                                    // is added.
                                                    Set<String> prev = new HashSet<String>(pref.getStringSet("trustedServers", new HashSet<String>()));
                                                    prev.add(serverName);
                                                    pref.edit().putStringSet("trustedServers", prev).commit();
                                                }
                                                // Retries the whole verification now that the host
                                                // is trusted; this starts a new worker thread from
                                                // the UI thread.
                                                verifyAccount();
                                            }
                                        },
                                        R.string.button_no)
                                        .setTitle(R.string.dialog_trust_server_title)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });
                    } else {
                        // 3: verification failed
                        Message message = resultHandler.obtainMessage(3, R.string.account_setup_incoming_error, 0, e.getMessage());
                        resultHandler.sendMessage(message);
                        e.printStackTrace();
                    }
                } catch (MessagingException e) {
                    Message message = resultHandler.obtainMessage(3, R.string.account_setup_incoming_error, 0, e.getMessage());
                    resultHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }

        }.start();
    }


    /**
     * Returns early until onStart has fetched the buttons, since the text watchers can fire
     * sooner. Manual mode gates only Next, and it requires all five fields to be valid. The other
     * steps need only a well-formed email and a password, and they enable or disable both buttons
     * together.
     */
    private void updateButtons() {
        if (manualSetupButton == null || nextButton == null) {
            return;
        }
        if (manualSetupActive) {
            boolean valid = isFilled(emailField) && emailPattern.matcher(emailField.getText()).matches()
                    && isFilled(usernameField)
                    && isFilled(passwordField)
                    && isHostValid(serverField)
                    && isPortValid(portField);
            nextButton.setEnabled(valid);
        } else {
            boolean valid = isFilled(emailField) && emailPattern.matcher(emailField.getText()).matches()
                    && isFilled(passwordField);
            manualSetupButton.setEnabled(valid);
            nextButton.setEnabled(valid);
        }
    }

    private boolean isFilled(TextView text) {
        return  (text.getText() != null) && (text.getText().length() > 0);
    }

    /**
     * Accepts digit strings up to 65535. "70000" fails the range check, and a value such as
     * "99999999999" overflows int and is rejected through the NumberFormatException catch.
     */
    private boolean isPortValid(EditText text) {
        try {
            return (text.getText() != null) && (text.getText().length() > 0) && (Integer.parseInt(text.getText().toString()) <= 65535);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isHostValid(EditText text) {
        if (text.getText() != null) {
            String host = text.getText().toString();
            if ((host.matches("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?$") && (host.length() <= 253)) ||
                    (host.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns two elements, so callers can read [1] without a check. "" gives {"", ""}, and
     * "user@" gives {"user", ""} because split drops trailing empty strings. "a@b@c" gives {"a",
     * "b"}.
     */
    private String[] splitEmail(String email) {
        String[] res = new String[2];
        String[] parts = email.split("@");
        res[0] = (parts.length > 0) ? parts[0] : "";
        res[1] = (parts.length > 1) ? parts[1] : "";
        return res;
    }

    /**
     * Provider attributes may be resource references. A nonzero resource id is resolved through
     * getString; otherwise the literal attribute text is used.
     */
    private String readAttribute(XmlResourceParser xml, String name) {
        int resId = xml.getAttributeResourceValue(null, name, 0);
        return resId == 0 ? xml.getAttributeValue(null, name) : getString(resId);
    }

    private Provider findProviderByDomain(String domain) {
        return findProvider(domain, null);
    }

    private Provider findProviderByLabel(String label) {
        return findProvider(null, label);
    }

    /**
     * Streams the providers XML and returns the first provider whose domain or label matches
     * case-insensitively, once its incoming child has been read and its end tag is reached.
     * Non-matching providers leave p null, so their incoming tags are skipped. A parse error or
     * malformed URI yields null, the same as no match.
     */
    private Provider findProvider(String domain, String label) {
        XmlResourceParser xml = null;
        try {
            Provider p = null;
            xml = getResources().getXml(R.xml.providers);
            int xmlEventType;
            while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (xmlEventType == XmlPullParser.START_TAG &&
                        "provider".equals(xml.getName()) &&
                        (
                                (domain != null && domain.equalsIgnoreCase(readAttribute(xml, "domain"))) ||
                                        (label != null && label.equalsIgnoreCase(readAttribute(xml, "label")))
                        )) {
                    p = new Provider();
                    p.providerId = readAttribute(xml, "id");
                    p.label = readAttribute(xml, "label");
                    p.domain = readAttribute(xml, "domain");
                } else if (xmlEventType == XmlPullParser.START_TAG &&
                        "incoming".equals(xml.getName()) &&
                        p != null) {
                    p.incomingUri = new URI(readAttribute(xml, "uri"));
                    p.incomingUsername = readAttribute(xml, "username");
                } else if (xmlEventType == XmlPullParser.END_TAG &&
                        "provider".equals(xml.getName()) &&
                        p != null) {
                    return p;
                }
            }
        } catch (Exception exception) {
            return null;
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
        return null;
    }

    /**
     * Builds the provider spinner list in file order. A label is added only for the first provider
     * with a given incoming URI, so providers that share one server appear once. A parse error
     * ends the scan but keeps the labels read so far.
     */
    private List<CharSequence> loadProviderLabels() {
        List<CharSequence> res = ListFactory.newArrayList();
        List<String> lookedAt = ListFactory.newArrayList();

        XmlResourceParser xml = null;
        try {
            String label = null;
            xml = getResources().getXml(R.xml.providers);
            int xmlEventType;
            while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (xmlEventType == XmlPullParser.START_TAG && "provider".equals(xml.getName())) {
                    label = readAttribute(xml, "label");
                } else if (xmlEventType == XmlPullParser.START_TAG && "incoming".equals(xml.getName()) && label != null) {
                    String uri = readAttribute(xml, "uri");
                    if (!lookedAt.contains(uri)) {
                        res.add(label);
                        lookedAt.add(uri);
                    }
                }
            }
        } catch (Exception exception) {
        } finally {
            if (xml != null) {
                xml.close();
            }
        }

        return res;
    }

    /**
     * Records the type for checkManualAccount and shows only the IMAP prefix or WebDAV path fields
     * that apply. It resets the port to the type's first table entry, the unencrypted port (110,
     * 143 or 80), whatever security is selected.
     */
    OnItemSelectedListener accountTypeListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            accountType = position;
            switch (position) {
                case 0: // POP
                    currentPorts = popPorts;
                    dialogView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_advanced_header).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.GONE);
                    break;
                case 1: // IMAP
                    currentPorts = imapPorts;
                    dialogView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.webdav_advanced_header).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.GONE);
                    break;
                case 2: // WebDAV
                    currentPorts = webdavPorts;
                    dialogView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.GONE);
                    dialogView.findViewById(R.id.webdav_advanced_header).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.VISIBLE);
                    dialogView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.VISIBLE);
                    break;
            }
            portField.setText(Integer.toString(currentPorts[0]));
        }

        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * Picks the port for the selected security from the current type's table; for example, WebDAV
     * with SSL_TLS_REQUIRED gives 443. This overwrites any port typed by hand.
     */
    OnItemSelectedListener securityTypeListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            portField.setText(Integer.toString(currentPorts[position]));
        }

        public void onNothingSelected(AdapterView<?> parent) { }
    };

}
