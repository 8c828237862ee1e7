/*
 * String helpers that pick the last segment out of a path or URL, join two paths with a single
 * slash, and cut the last segment out of a path.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

public class PathUtils
{
  public static String getFileName(String path)
  {
    if (path != null) {
      // Example: "a/b/c.txt?v=1" gives "c.txt", and "a/b/" gives "b". A path with no slash does
      // not match and is returned unchanged.
      return path.replaceFirst(".*/([^/?]+).*", "$1");
    }
    return null;
  }
  
  public static String joinPaths(String relativePath, String basePath)
  {
    if (relativePath.startsWith("/")) {
      relativePath = relativePath.substring(1);
    }
    if (basePath.endsWith("/")) {
      basePath = basePath.substring(0, basePath.lastIndexOf("/"));
    }
    return basePath + "/" + relativePath;
  }
  
  public static String removeFileName(String path)
  {
    String fileName = getFileName(path);
    // For "a/b/" the file name is "b", so the trailing slash is added and "b/" is removed, which
    // leaves "a/".
    if (path.endsWith("/")) {
      fileName = fileName + "/";
    }
    int index = path.lastIndexOf(fileName);
    if (index < 0) {
      return path;
    }
    return path.substring(0, index) + path.substring(index + fileName.length());
  }
}
