package com.adobe.creativesdk.foundation.storage;

import java.net.URI;
import java.util.ArrayList;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudService;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.CloudServiceManager;
import com.adobe.creativesdk.foundation.internal.storage.StorageItem;
import com.adobe.creativesdk.foundation.internal.storage.model.listener.ModelListener;
import com.adobe.creativesdk.foundation.internal.storage.model.listener.StorageService;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDataModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetDetails;
import com.adobe.creativesdk.foundation.internal.storage.model.query.AssetLinkModel;
import com.adobe.creativesdk.foundation.internal.storage.model.query.PageLoadMode;
import com.adobe.creativesdk.foundation.internal.storage.model.query.SortDirection;
import com.adobe.creativesdk.foundation.internal.storage.model.query.SortField;
import com.adobe.creativesdk.foundation.internal.storage.model.util.DateParser;
import com.adobe.creativesdk.foundation.internal.storage.model.util.PathUtils;

/**
 * AssetFolder represents a remote folder in a cloud service.
 */
public class AssetFolder extends AssetBase {

    private int pageOffset;
    private int pageCount;
    private int totalCount;
    private String nextPageToken;
    private String folderName;
    private String folderPath;
    private String sortKey;
    private String parentPath;
    private String cursor;
    private long lastModified;
    private int itemCount;
    private long createdTime;
    private long fetchedTime;

    protected AssetLinkModel folderModel;
    protected boolean loaded;
    protected boolean collaborative;

    protected AssetFolder() {
        this.pageOffset = 0;
        this.pageCount = 0;
        this.totalCount = 0;
        this.nextPageToken = null;
        this.folderName = null;
        this.folderPath = null;
        this.sortKey = null;
        this.parentPath = null;
        this.cursor = null;
        this.lastModified = 0;
        this.itemCount = 0;
        this.createdTime = 0;
        this.fetchedTime = 0;
    }

    /**
     * Returns true if the folder has more items.
     * @return true if more items are available
     */
    public boolean hasMorePages() {
        // The loaded check short-circuits first, so folderModel is read only after a successful
        // load has assigned it. A new or reset folder always reports more pages.
        if (!this.loaded || !this.folderModel.isComplete()) {
            return true;
        }
        return false;
    }

    /**
     * Load a new page of results.
     * @param offset the requested page offset, set on the folder model before loading
     */
	public void loadPage(int offset, final PageListener listener) {
		// The offset and the cleared ownerName are set on the same model that is passed to the
		// service below.
		getFolderModel().setPageOffset(offset);
		getFolderModel().ownerName = null;
		ModelListener requestCallback = new ModelListener() {
			@Override
			public void onError(Object error) {
				handleError((AdobeAssetException) error);
			}

			@Override
			public void onSuccess(AssetLinkModel data) {
				// A null result reaches neither onPageLoaded nor onFailure.
				if (data != null) {
					// The returned model replaces this folder's model, so later pages and
					// hasMorePages read its state. Setting loaded switches the next request to
					// NextPageReplace mode.
					folderModel = data;
					loaded = true;
					ArrayList<AssetBase> values = new ArrayList<AssetBase>();
					ArrayList<AssetDetails> children = data.getChildren();
					if (children != null) {
						for (AssetDetails child : children) {
							// Link children become subfolders that take this folder's sort
							// settings and href as their parent. Children that are neither links
							// nor data models are dropped.
							if (child instanceof AssetLinkModel) {
								values.add(new AssetFolder((AssetLinkModel) child, folderModel));
							}
							else if (child instanceof AssetDataModel) {
							    // A data child whose type equals the Photoshop MIME type value
							    // becomes a PhotoshopAsset. Every other data child becomes a
							    // StorageItem.
							    if(MimeType.MIMETYPE_PHOTOSHOP.getValue().equals(((AssetDataModel)child).type))
							    {
							        values.add(new PhotoshopAsset((AssetDataModel)child, folderModel));
							    }
							    else
							    {
							        values.add(new StorageItem((AssetDataModel) child, folderModel));
							    }
							}
						}
					}
					// The total comes from the returned model, not values.size(), so it can exceed
					// the number of items in this page.
					listener.onPageLoaded(values, data.getTotalCount());
				}
			}

			public void handleError(AdobeAssetException error) {
				// A null error is not forwarded, so the listener hears nothing.
				if (null != error) {
					listener.onError(error);
				}
			}

		};

		StorageService service = getStorageService();
		// Without a storage service no request is sent and the listener is never called.
		if (service != null) {
			// The first request after construction or resetPaging uses FirstPage mode. Every later
			// one uses NextPageReplace.
			PageLoadMode mode = (this.loaded) ? PageLoadMode.AdobeStorageNextPageReplace
					: PageLoadMode.AdobeStorageFirstPage;
			service.loadPage(getFolderModel(), mode, requestCallback);
		}
	}

    /**
    * Resets paging in this folder.
    */
    public void resetPaging() {
        // Only the flag is cleared and the model is kept. The next loadPage uses FirstPage mode,
        // and hasMorePages returns true until then.
        this.loaded = false;
    }

	/**
	 * Creates the root folder for the default cloud service.
	 */
	public static AssetFolder createRoot() {
		return AssetFolder.fromCloud(CloudServiceManager.getInstance().getDefaultCloud());
	}

    /**
     * Creates a new AssetFolder from a URI using the default cloud service.
     * @param folder URI of the remote folder in a path convention
     * @return an AssetFolder object
     */
    public static AssetFolder fromUri(URI folder) {
        return AssetFolder.fromUriForCloud(folder, CloudServiceManager.getInstance().getDefaultCloud());
    }

    /**
     * Instance initializer with parent.
     * Used for sub folders, taking the sort settings and parent href from the parent model.
     * @param assetLink model of this folder
     * @param parent model of the parent folder
     */
    protected AssetFolder(AssetLinkModel assetLink, AssetLinkModel parent) {
        // parent must be non-null. Its sort field, sort direction and assetUri are copied to the
        // subfolder.
        this(assetLink, parent.getSortField(), parent.getSortDirection(), parent.assetUri);
    }

    /**
     * Instance initializer with parent href.
     * @param assetLink model of this folder
     * @param field how the results should be sorted
     * @param direction the sort direction
     * @param parentHref URI of the parent folder
     */
    protected AssetFolder(AssetLinkModel assetLink, SortField field, SortDirection direction, final URI parentHref) {
        // this() first resets the paging, count and time fields to zero or null.
        this();
        this.folderModel = assetLink;

        this.assetId = assetLink.assetName;
        this.href = assetLink.assetUri;
        this.entryPath = assetLink.ownerName;
        this.displayName = assetLink.parentUri;
        this.cloud = assetLink.getCloud();
        this.parentHref = parentHref;

        this.createdDate = DateParser.parseDate(assetLink.collaborationId);
        this.modifiedDate = DateParser.parseDate(assetLink.eTag);

        // Sort settings are written onto the model itself, so a model shared with the caller is
        // changed too.
        this.folderModel.setSortField(field);
        this.folderModel.setSortDirection(direction);
        this.loaded = false;
        // Any type other than PRIVATE counts as collaborative, including a null type.
        this.collaborative = assetLink.collaborationType != CollaborationType.ADOBE_COLLABORATION_TYPE_PRIVATE;
    }

    /**
     * Builds the model lazily from href when none was given, copying the same fields the
     * constructor read, in reverse. href must already be set.
     */
    protected AssetLinkModel getFolderModel() {
        if (this.folderModel == null) {
            this.folderModel = AssetLinkModel.fromUri(this.href);
            this.folderModel.parentUri = this.displayName;
            this.folderModel.ownerName = this.entryPath;
            this.folderModel.assetName = this.assetId;
            this.folderModel.setCloud(getCloud());
        }
        return this.folderModel;
    }

    /**
    * Maps a folder sort field to the storage sort field.
    */
    protected static SortField mapSortField(FolderSortField sortField) {
        // A null sortField throws NullPointerException at the switch. Any unlisted value sorts by
        // name.
        SortField result = SortField.ADOBE_STORAGE_ORDER_BY_NAME;
        switch (sortField) {
            case ADOBE_ASSET_FOLDER_ORDER_BY_NAME:
                result = SortField.ADOBE_STORAGE_ORDER_BY_NAME;
                break;
            case ADOBE_ASSET_FOLDER_ORDER_BY_MODIFIED:
                result = SortField.ADOBE_STORAGE_ORDER_BY_MODIFIED;
                break;
            default:
                result = SortField.ADOBE_STORAGE_ORDER_BY_NAME;
                break;
        }
        return result;
    }

    /**
    * Maps a folder sort direction to the storage sort direction.
    */
    protected static SortDirection mapSortDirection(FolderSortDirection sortDirection) {
        // A null sortDirection throws NullPointerException at the switch. Any unlisted value sorts
        // ascending.
        SortDirection result = SortDirection.ADOBE_STORAGE_ORDER_ASCENDING;
        switch (sortDirection) {
            case ADOBE_ASSET_FOLDER_ORDER_ASCENDING:
                result = SortDirection.ADOBE_STORAGE_ORDER_ASCENDING;
                break;
            case ADOBE_ASSET_FOLDER_ORDER_DESCENDING:
                result = SortDirection.ADOBE_STORAGE_ORDER_DESCENDING;
                break;
            default:
                result = SortDirection.ADOBE_STORAGE_ORDER_ASCENDING;
                break;
        }
        return result;
    }

    /**
     * Creates the root folder for a cloud service, sorted by name ascending.
     * @param cloudService the cloud service
     * @return an AssetFolder object
     */
    protected static AssetFolder fromCloud(CloudService cloudService) {
        return AssetFolder.createForCloud(cloudService, SortField.ADOBE_STORAGE_ORDER_BY_NAME, SortDirection.ADOBE_STORAGE_ORDER_ASCENDING);
    }

    /**
     * Creates the root folder for a cloud service.
     * @param cloudService the cloud service
     * @param orderBy how the results should be sorted
     * @param orderDirection the sort direction
     * @return an AssetFolder object, or null on failure
     */
    protected static AssetFolder createForCloud(CloudService cloudService, SortField orderBy, SortDirection orderDirection) {
        try {
            // The root is always "/files/" and has a null parent href.
            AssetLinkModel rootLink = AssetLinkModel.fromUri(new URI("/files/"));
            rootLink.setCloud(cloudService);
            return new AssetFolder(rootLink, orderBy, orderDirection, null);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Instance initializer.
     * @param uri URI of the remote folder in a path convention
     * @param service the cloud service
     * @return an AssetFolder object
     */
    protected static AssetFolder fromUriForCloud(final URI uri, CloudService service) {
        return AssetFolder.create(uri, service, FolderSortField.ADOBE_ASSET_FOLDER_ORDER_BY_NAME, FolderSortDirection.ADOBE_ASSET_FOLDER_ORDER_ASCENDING);
    }

    /**
     * Instance initializer.
     * @param uri URI of the remote folder in a path convention
     * @param service the cloud service
     * @param orderBy how the results should be sorted
     * @param orderDirection the sort direction
     * @return an AssetFolder object
     */
    protected static AssetFolder create(final URI uri, CloudService service, FolderSortField orderBy, FolderSortDirection orderDirection) {
        if (uri == null) {
            return null;
        }
        AssetFolder folder = null;
        // One leading and one trailing slash are removed, so "/a/b/" becomes "a/b" and then
        // "/files/a/b/". "//a" keeps one slash and gives "/files//a/".
        String identifier = uri.getRawPath();
        if (identifier.startsWith("/")) {
            identifier = identifier.substring(1);
        }
        if (identifier.endsWith("/")) {
            identifier = identifier.substring(0, identifier.length() - 1);
        }

        try {
            // The raw, still-encoded path is reused, so it is not encoded a second time.
            final URI folderUri = new URI(String.format("/files/%s/", identifier));
            AssetLinkModel data = AssetLinkModel.fromUri(folderUri);

            URI parentUri = new URI(PathUtils.removeFileName(folderUri.getRawPath()));
            folder = new AssetFolder(data, mapSortField(orderBy),
                    mapSortDirection(orderDirection), parentUri);
            // The service passed in replaces the cloud taken from the model.
            folder.setCloudService(service);

        } catch (Exception e) {
            // On failure folder stays null, and null is returned.
            e.printStackTrace();
        }

        return folder;
    }

    /**
    * Returns true if the other object is an AssetFolder and equal to this asset.
    * @param other the object to compare equality with
    * @return a boolean value. Returns true if other object is equal or not.
    */
    @Override
    public boolean equals(Object other) {
        // Only another AssetFolder can be equal. hashCode stays the base one, so equal folders
        // still hash alike.
        if (other instanceof AssetFolder) {
            return super.equals(other);
        }
        return false;
    }

    /**
    * Returns the hash code of the object
    * @return an int value of the hash code
    */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
