/*
 * Makes independent copies of org.json trees. Each overload walks its container and calls the
 * other overload for nested containers, so objects and arrays at any depth are duplicated while
 * leaf values are put into the new container as they are. A null source gives a null result.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCopier
{
  /* Nested objects and arrays are copied recursively; other values are shared. */
  public static JSONObject deepCopy(JSONObject source)
  {
    JSONObject copy = null;
    if (source != null)
    {
      copy = new JSONObject();
      Iterator<String> keys = source.keys();
      while (keys.hasNext())
      {
        String key = keys.next();
        try
        {
          Object value = source.get(key);
          // The class must match exactly, so a subclass of JSONObject or JSONArray is shared
          // rather than copied.
          if (value.getClass().equals(JSONObject.class)) {
            copy.put(key, deepCopy((JSONObject)value));
          } else if (value.getClass().equals(JSONArray.class)) {
            copy.put(key, deepCopy((JSONArray)value));
          } else {
            copy.put(key, value);
          }
        }
        catch (JSONException e)
        {
          // A key whose value cannot be read or stored is left out, and copying goes on with the
          // remaining keys.
          e.printStackTrace();
        }
      }
    }
    return copy;
  }
  
  public static JSONArray deepCopy(JSONArray source)
  {
    JSONArray copy = null;
    if (source != null)
    {
      copy = new JSONArray();
      int length = source.length();
      for (int i = 0; i < length; i++) {
        try
        {
          Object value = source.get(i);
          if (value.getClass().equals(JSONObject.class)) {
            // Putting at index i keeps every element at its original position in the copy.
            copy.put(i, deepCopy((JSONObject)value));
          } else if (value.getClass().equals(JSONArray.class)) {
            copy.put(i, deepCopy((JSONArray)value));
          } else {
            copy.put(i, value);
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    return copy;
  }
}
