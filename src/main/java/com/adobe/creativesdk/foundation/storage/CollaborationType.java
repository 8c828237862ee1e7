package com.adobe.creativesdk.foundation.storage;

/**
 * enum for the CollaborationType values
 */
public enum CollaborationType {
    /**
     * AssetFolder treats every value except this one as collaborative.
     */
    ADOBE_COLLABORATION_TYPE_PRIVATE, // Resource is not being shared by or with this user.
    ADOBE_COLLABORATION_TYPE_SHAREDBYUSER, // Resource is shared by this user with others
    ADOBE_COLLABORATION_TYPE_SHAREDWITHUSER // Resource is shared with this user by others
}
