/*
 * Severity levels that CsdkLogger maps to Android log priorities.
 */
package com.adobe.creativesdk.foundation.internal.utils.logging;

public enum LogLevel
{
  DEBUG,  INFO,  ERROR,  WARN;
}
