package com.adobe.creativesdk.foundation.internal.notification;

/**
 * A Marker Interface so that you don't mix notification keys with other Enums by
 * accident and get hard to understand bugs.
 */
public interface NotificationKey {
}
