/*
 * Static helpers that test whether a URI or URL uses http or https, extract its host plus path,
 * and strip either its fragment or one named query parameter. A null input yields null, false or
 * an empty string instead of throwing.
 */
package jp.co.seltazo.html5app.config;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriUtils
{
  public static Uri removeQueryParameter(Uri uri, String name)
  {
    if (uri != null)
    {
      Uri.Builder builder = uri.buildUpon();
      String query = uri.getEncodedQuery();
      if (query != null)
      {
        // Each match is one name with an optional =value, compared in encoded form; for example,
        // removing a from a=1&b=2&a leaves b=2.
        Matcher matcher = Pattern.compile("([^?=&]+)(=([^&]*))?").matcher(query);
        Vector parts = new Vector();
        // This pattern always has three groups, so the groupCount test never keeps a pair by
        // itself, and a pair is dropped exactly when its name equals name.
        while (matcher.find())
          if (((1 != matcher.groupCount()) && (3 != matcher.groupCount())) || (!matcher.group(1).equals(name)))
            parts.add(matcher.group(0));
        builder.encodedQuery(TextUtils.join("&", parts));
        uri = builder.build();
      }
    }
    return uri;
  }

  public static boolean isHttpUri(Uri uri)
  {
    return uri != null ? isHttpScheme(uri.getScheme()) : false;
  }

  public static boolean isHttpScheme(String scheme)
  {
    // The match ignores case, so HTTPS counts; a null scheme gives false.
    return ("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme));
  }

  public static String getHostAndPath(Uri uri)
  {
    StringBuilder builder = new StringBuilder();
    if (uri != null)
    {
      String host = uri.getHost();
      String path = uri.getPath();
      if (!TextUtils.isEmpty(host))
        builder.append(host);
      if (!TextUtils.isEmpty(path))
        builder.append(path);
    }
    return builder.toString();
  }

  public static boolean isHttpUrl(String url)
  {
    boolean result = false;
    if (url != null)
    {
      Uri uri = Uri.parse(url);
      result = isHttpUri(uri);
    }
    return result;
  }

  public static Uri removeFragment(Uri uri)
  {
    if (uri != null)
    {
      Uri.Builder builder = uri.buildUpon();
      builder.fragment(null);
      uri = builder.build();
    }
    return uri;
  }

  public static String getHostAndPathFromUrl(String url)
  {
    String result = "";
    if (url != null)
    {
      Uri uri = Uri.parse(url);
      result = getHostAndPath(uri);
    }
    return result;
  }
}
