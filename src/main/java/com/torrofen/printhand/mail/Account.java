package com.torrofen.printhand.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printhand.mail.store.MailStore;

import java.util.UUID;

/**
 * A mail account: its e-mail address and the URIs of its incoming and outgoing servers, kept in
 * the default preferences under its uuid.
 */
public class Account implements Parcelable {

    private String uuid;
    private String email;
    private String storeUri;
    private String transportUri;

    public Account() {
        uuid = UUID.randomUUID().toString();
    }

    public Account(Context context, String uuid) {
        this.uuid = uuid;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        email = preferences.getString(uuid + ".email", null);
        storeUri = preferences.getString(uuid + ".storeUri", null);
        transportUri = preferences.getString(uuid + ".transportUri", null);
    }

    private Account(Parcel in) {
        uuid = in.readString();
        email = in.readString();
        storeUri = in.readString();
        transportUri = in.readString();
    }

    public void save(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(uuid + ".email", email)
                .putString(uuid + ".storeUri", storeUri)
                .putString(uuid + ".transportUri", transportUri)
                .commit();
    }

    public static void delete(Context context, String uuid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(uuid + ".email")
                .remove(uuid + ".storeUri")
                .remove(uuid + ".transportUri")
                .commit();
    }

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStoreUri(String storeUri) {
        this.storeUri = storeUri;
    }

    public void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
    }

    public MailStore getStore() throws MessagingException {
        return MailStore.getInstance(storeUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(email);
        dest.writeString(storeUri);
        dest.writeString(transportUri);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

}
