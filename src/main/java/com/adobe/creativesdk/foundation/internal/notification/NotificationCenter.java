package com.adobe.creativesdk.foundation.internal.notification;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps one Observable per key and routes each posted Notification to the observers of its key.
 * Every method locks this instance, so observer callbacks run while the lock is held.
 */
public class NotificationCenter {
    private static NotificationCenter instance = null;
    Map<NotificationKey, ObservableNotifier> observers = null;

    /**
     * An extension of observable hidden as internal detail of this class.
     */
    private static class ObservableNotifier extends Observable {
        /**
         * notifyObservers does nothing unless setChanged was called first, and setChanged is
         * protected, so this subclass exposes it.
         */
        public void markChanged() {
            setChanged();
        }
    }

    /**
     * Creates a notification center with no observers.
     */
    public NotificationCenter() {
        observers = new HashMap<NotificationKey, ObservableNotifier>();
    }

    /**
     * Returns the singleton instance of the notification center.
     *
     * @return The notification center singleton.
     */
    public static synchronized NotificationCenter getInstance() {
        if (NotificationCenter.instance == null) {
            NotificationCenter.instance = new NotificationCenter();
        }
        return NotificationCenter.instance;
    }

    /**
     * Add a new observer to this notification center. The observer is notified
     * of notifications posted with the given notification key.
     *
     * @param obs The Observer callback object.
     * @param key The notification key for which notifications are requested.
     */
    public synchronized void addObserver(NotificationKey key, Observer obs) {
        ObservableNotifier notifier = this.observers.get(key);
        // A notifier is created on the first registration for a key and is never removed, even
        // after its last observer leaves.
        if (null == notifier) {
            notifier = new ObservableNotifier();
            this.observers.put(key, notifier);
        }
        // Observable ignores an observer that is already registered, so adding it twice still
        // delivers once. A null observer throws NullPointerException.
        notifier.addObserver(obs);
    }

    /**
     * Stop notifying specified observer about the given notification key.
     *
     * @param obs The Observer callback object.
     * @param key The notification key for which notifications are rescinded.
     */
    public synchronized void removeObserver(NotificationKey key, Observer obs) {
        ObservableNotifier notifier = this.observers.get(key);
        if (notifier != null) {
            notifier.deleteObserver(obs);
        }
    }

    /**
     * Post a notification to the observers of its key.
     *
     * @param notification Notification to post.
     */
    public synchronized void postNotification(Notification notification) {
        // A notification whose key has no notifier is dropped silently. A null notification throws
        // here.
        ObservableNotifier notifier = this.observers.get(notification.getKey());
        if (notifier != null) {
            // Without this call nothing is delivered. notifyObservers clears the flag again
            // afterwards.
            notifier.markChanged();
            notifier.notifyObservers(notification);
        }
    }
}
