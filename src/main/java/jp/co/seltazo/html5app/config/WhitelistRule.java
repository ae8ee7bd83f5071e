/*
 * Represents one whitelist entry. The constructors turn the pattern text into a regular expression
 * through WhitelistPolicy.toPattern, and the match methods test a candidate URL against it after
 * applying the same scheme and host normalization. URLs with the local scheme, which normalizeUrl
 * produces for files under the web root, match every rule. toString prints the scope, the API name
 * when there is one, and the stored expression.
 */
package jp.co.seltazo.html5app.config;

import android.net.Uri;
import android.text.TextUtils;

class WhitelistRule
{
    /**
     * The format given at construction. It decides whether candidate URLs are normalized before
     * matching, as the pattern was.
     */
    private final UrlFormat format;
    private final Scope    scope;
    /**
     * The regular expression produced by toPattern. String.matches requires the whole URL to match
     * it.
     */
    private final String    pattern;
    private final String    api;
    final WhitelistPolicy owner;

    /**
     * Builds an API-scope rule. apiName is the key, such as foo.bar, that the policy filed the
     * rule under.
     */
    WhitelistRule(WhitelistPolicy   policy,
                   Scope      ruleScope,
                   String     apiName,
                   String      conditionPattern,
                   UrlFormat    urlFormat)
    {
        owner   = policy;
        scope   = ruleScope;
        api     = apiName;
        pattern = WhitelistPolicy.toPattern(urlFormat, conditionPattern);
        format  = urlFormat;
    }

    WhitelistRule(WhitelistPolicy   policy,
                   Scope      ruleScope,
                   String      conditionPattern,
                   UrlFormat    urlFormat)
    {
        owner   = policy;
        scope   = ruleScope;
        api     = null;
        pattern = WhitelistPolicy.toPattern(urlFormat, conditionPattern);
        format  = urlFormat;
    }

    boolean matchesUrl(String urlToCheck)
    {
        if (urlToCheck == null) {
            return false;
        } else {
            if ("local".equalsIgnoreCase(Uri.parse(urlToCheck).getScheme())) {
                return true;
            } else {
                urlToCheck =
                        WhitelistPolicy.normalizeSchemeAndHost(format, urlToCheck);

                return urlToCheck.matches(pattern);
            }
        }
    }

    /**
     * Matches in the same way as matchesUrl.
     */
    boolean matchesApiUrl(String apiName, String urlToCheck)
    {
        if (urlToCheck == null) {
            return false;
        } else {
            if ("local".equalsIgnoreCase(Uri.parse(urlToCheck).getScheme())) {
                return true;
            } else {
                urlToCheck =
                        WhitelistPolicy.normalizeSchemeAndHost(format, urlToCheck);

                return urlToCheck.matches(pattern);
            }
        }
    }

    @Override
    public String toString()
    {
        // Rules with no API name, or an empty one, leave out the api field.
        if (TextUtils.isEmpty(api))
        {
            return "scope=" + scope + ", condition=" + pattern;
        }
        else
        {
            return "scope=" + scope + ", api=" + api + ", condition=" + pattern;
        }
    }
}
