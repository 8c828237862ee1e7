/* Stand-in for the Adobe Creative SDK's cloud service types (the SDK can't be had). */
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

public enum CloudServiceType {
	AdobeCloudServiceTypeStorage
}
