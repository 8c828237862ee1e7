/* Stand-in for the Adobe Creative SDK's storage error codes (the SDK can't be had). */
package com.adobe.creativesdk.foundation.storage;

public enum AssetErrorCode {
	AdobeAssetErrorCancelled, AdobeAssetErrorNetworkFailure, AdobeAssetErrorUnexpectedResponse
}
