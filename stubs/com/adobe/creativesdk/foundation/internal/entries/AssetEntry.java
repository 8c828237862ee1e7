/* Stand-in for the Adobe Creative SDK's asset entry (the SDK can't be had); only its name is used. */
package com.adobe.creativesdk.foundation.internal.entries;

public class AssetEntry {
}
