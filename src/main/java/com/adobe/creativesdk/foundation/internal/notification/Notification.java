package com.adobe.creativesdk.foundation.internal.notification;

import java.util.Map;

/**
 * A simple holder for the notification key, with a user info dictionary.
 */
public class Notification {

    /** The notification key. */
    private NotificationKey key = null;

    /** An optional user information dictionary. */
    private Map<String, Object> userInfo = null;

    /**
     * Constructor for the notification with required & optional properties. The
     * notification's userInfo can be null.
     *
     * @param key The notification key.
     * @param userInfo The notification's optional userInfo dictionary.
     */
    public Notification(NotificationKey key, Map<String, Object> userInfo) {
        // Both values are stored as given, without null checks or copying. Later changes to the
        // caller's map show through getUserInfo.
        this.key = key;
        this.userInfo = userInfo;
    }

    /**
     * Gets the notification's key.
     *
     * @return The notification's key.
     */
    public final NotificationKey getKey() {
        return this.key;
    }

    /**
     * Gets the notification's user information dictionary. Can be null.
     *
     * @return The notification's user information dictionary. This can be null.
     */
    public final Map<String, Object> getUserInfo() {
        return this.userInfo;
    }
}
