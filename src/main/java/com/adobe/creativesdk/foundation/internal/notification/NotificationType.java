package com.adobe.creativesdk.foundation.internal.notification;

/**
 * Implementing NotificationKey lets each constant serve as a key in NotificationCenter. Enum
 * constants are single instances with identity equality, so a notification reaches only observers
 * registered under that exact constant; related names are never grouped or matched together.
 * Renaming a constant also changes its name() and toString() text.
 */
public enum NotificationType implements NotificationKey {

    /*
    * App auth notifications
    */

    /**
     * <p>
     * Sent when a user has successfully logged in
     * </p>
     */
    AdobeAuthLoginNotification,

    /**
     * <p>
     * Sent when a user has successfully logged in through an external source
     * </p>
     */
    AdobeAuthLoginExternalNotification,

    /**
     * <p>
     * Sent when a user has successfully logged out
     * </p>
     */
    AdobeAuthLogoutNotification,

    /*
     * Adobe Storage Notifications
     */

    /**
     * <p>
     * Sent when an asset is selected or deselected in the selected assets
     * collection.
     * </p>
     */
    AdobeStorageSelectedAssetAssetCountChangeNotification,

    /**
     * <p>
     * Sent when the multiselect mode of the selected assets collection changes
     * </p>
     */
    AdobeStorageSelectedAssetMultiselectModeDidChangeNotification,

    /**
     * <p>
     * Sent when a container view should end refreshing.
     * </p>
     */
    CCContainerViewControllerEndRefreshNotification,

    /**
     * <p>
     * Sent when the storage data source has loaded a new page.
     * </p>
     */
    AdobeStorageDataSourceDidLoadNewPageNotification,

    /**
     * <p>
     * A notification fired whenever the network connectivity status of the
     * device changes.
     * </p>
     */
    AdobeNetworkStatusChangeNotification,

    /*
     * Upload observer Notifications
     */

    /**
     * The notification used to notify that upload session has started
     */
    AdobeStorageLocalAssetUploadSessionStarted,

    /**
     * The notification used to notify upload session status change
     */
    AdobeStorageLocalAssetUploadStatusChange,

    /**
     * The notification used to notify handle upload cancel call
     */
    AdobeStorageLocalAssetUploadSessionHandleUICancelAction,

    /**
     * The notification used to notify upload session cancel
     */
    AdobeStorageLocalAssetUploadSessionCancelled,

    /**
     * The notification used to notify upload session complete
     */
    AdobeStorageLocalAssetUploadSessionCompleted,

    /**
     * Search bar in asset browser got opened
     */
    AdobeStorageUxAssetBrowserGlobalSearchBarOpened,

    /**
     * Search bar in asset browser got closed
     */
    AdobeStorageUxAssetBrowserGlobalSearchBarClosed,

	/**
	 * Sent when the storage service is disconnected.
	 */
	AdobeStorageServiceDisconnectedNotification,
	
    /*
     * Photo notifications
     */

    /**
     * A notification fired whenever the photo collections datasource has
     * loaded a new page of collections.
     */
    AdobePhotoCollectionsDataSourceDidLoadNewPageNotification,

    /**
     * A notification fired whenever the photo assets datasource has loaded a
     * new page of assets.
     */
    AdobePhotoAssetsDataSourceDidLoadNewPageNotification,

    /**
     * A notification fired to navigate to a particular collection.
     */
    AdobeAssetViewNavigateToCollectionNotification,

    /**
     * A notification used to refresh the assets list
     */
    AdobeCCFilesForceRefreshAssetsList,

    /**
     * A notification fired whenever a upload session starts
     */
    AdobeCCFilesUploadSessionStarted,

    /*
     * Cancelling notification for upload
     */
    AdobeCCFilesUploadSessionCancelled,

    /**
     * A notification fired whenever upload session is complete
     */
    AdobeCCFilesUploadSessionComplete,

    /*
     * Library manager notifications
     */

    /**
     * A notification fired whenever a library sync operation begins.
     */
    AdobeLibraryManagerSyncStartedNotification,

    /**
     * A notification fired whenever a library sync operation completes.
     */
    AdobeLibraryManagerSyncFinishedNotification,

    /**
     * The notification used to notify when the one up controller is ready
     */
    AdobeLibraryOneUpControllerInitialized,

    /**
     * The notification used to notify when the one up package controller is ready
     */
    AdobeMobilePackageOneUpControllerInitialized,

    /**
     * A notification fired whenever the app orientation configuration changes.
     */
    AdobeAppOrientationConfigurationChanged,

    /**
     * The notification used to send asset edit progress changes.
     */
    AdobeAssetEditProgressChanged,

    /**
     * The notification used to notify clients that the menu bar should be
     * hidden.
     */
    AdobeAssetHideMenu,

    /**
     * The notification used to notify clients that the menu bar should be
     * shown.
     */
    AdobeAssetShowMenu,

    /**
     * The notification used to notify clients that a data source is ready.
     */
    AdobeDataSourceReady,

    /**
     * The notification used to notify tab data source clients when a sub data
     * source changes.
     */
    AdobeUxTabDataSourceChanged,

    /*
     * Notification + Feed
     */

    /**
     * A notification fired whenever the notification count should be
     * refreshed.
     */
    AdobeCCFilesRefreshNotificationCount,

    /**
     * A notification fired whenever an invitation is accepted from the
     * notification feed.
     */
    AdobeCCFilesNotificationRefreshInvitation,

    /**
     * A notification fired whenever an activity is accepted from the
     * notification feed.
     */
    AdobeCCFilesNotificationRefreshActivity,

    /**
     * A notification fired whenever the comment count should be refreshed.
     */
    AdobeCCFilesNotificationRefreshCommentCount,

    /**
     * A notification fired whenever a comment list should be refreshed.
     */
    AdobeCCFilesNotificationRefreshComment,

    /**
     * A notification fired to change the title to the collaborator.
     */
    AdobeCCFilesCollaborationChangeTitleToCollaborator,

    /**
     * A notification fired to change the title to the target asset.
     */
    AdobeCCFilesCollaborationChangeTitleToTargetAsset,

    /**
     * The notification used to indicate when a change occurred on the clouds.
     */
    AdobeCloudManagerCloudsUpdatedNotification,

    /**
     * The notification used to indicate when the default cloud changes.
     */
    AdobeCloudManagerDefaultCloudUpdatedNotification,

    /**
     * The notification used to indicate when we disconnect from the Entitlement service.
     */
    AdobeEntitlementServiceDisconnectedNotification,

    /**
     * The notification used to indicate that user profile data was fetched
     */
    AdobeEntilementUserProfileDataFetchNotification,
    
    /**
     * The keys from here on carry no description. What each one means, and what userInfo it comes
     * with, is fixed only by the code that posts it, so check the posting side before relying on
     * either.
     */
    AdobeImageServiceDisconnectedNotification,
    
    AdobePhotoServiceDisconnectedNotification,
    
    AdobeNotificationServiceDisconnectedNotification,
    
    /**
     * The public and private cloud switches are separate keys. An observer that must react to both
     * directions has to register under each one, because registering on one never delivers the
     * other.
     */
    AdobeNotificationManagerSwitchedToPublicCloudNotification,
    
    AdobeNotificationManagerSwitchedToPrivateCloudNotification,
    
    AdobeNotificationManagerNotificationSwitchChange,
    
    /**
     * Each of the three screenshot switch keys is independent. A listener receives only the ones
     * it registered under, so it needs one registration per switch.
     */
    AdobeScreenshotAutoRemoveFromDeviceSwitchNotification,
    
    AdobeScreenshotStoreAnnotationSwitchNotification,
    
    /**
     * The last constant has no trailing semicolon because the enum declares no fields or methods.
     * Adding any body members requires a semicolon after this constant.
     */
    AdobeScreenshotAutoUploadSwitchNotification
}
