/*
 * Holds the URL whitelist read from an XML file under the app's storage root and answers whether a
 * URL may be used, either for a named API or for a scope. loadWhitelist turns each allowed element
 * into a WhitelistRule and files it under an API key in apiRulesByName or under its Scope in
 * rulesByScope. configureStorage calls loadWhitelist and then records the app's file and cache
 * directory prefixes. Before matching, normalizeUrl rewrites file URLs under those directories to
 * short pseudo-schemes, and the rules compare the result with patterns built by toPattern. When a
 * lookup finds no rule list, the URL is allowed.
 */
package jp.co.seltazo.html5app.config;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class WhitelistPolicy
{
    /**
     * Maps each Scope to a Vector of WhitelistRule. It receives every rule outside API scope, plus
     * API-scope rules whose rules element has no api attribute.
     */
    final private HashMap            rulesByScope   = new HashMap();
    /**
     * Maps a lowercase key, either the api attribute alone or the api attribute joined to the
     * param attribute by a dot, to a Vector of WhitelistRule for that API.
     */
    final private HashMap            apiRulesByName = new HashMap();
    private Uri                      webRootUri;
    /**
     * The file: URIs of the app's internal and external files and cache directories. Each is null
     * when the context is null or the context returns no such directory.
     */
    private Uri                      filesUri;
    private Uri                      externalFilesUri;
    private Uri                      cacheUri;
    private Uri                      externalCacheUri;
    /**
     * String forms of the URIs with a trailing slash, so that a sibling directory whose name only
     * starts the same way, such as files2 beside files, does not match.
     */
    private String                webRootPrefix;
    private String                filesPrefix;
    private String                 externalFilesPrefix;
    private String                 cachePrefix;
    private String                 externalCachePrefix;


    WhitelistPolicy()
    {
    }

    /**
     * Returns the single instance kept in WhitelistPolicyHolder, which the JVM creates when that
     * class is first used.
     */
    public static WhitelistPolicy getInstance()
    {
        return WhitelistPolicyHolder.instance;
    }

    /**
     * Reloads the rules first, then clears all four storage prefixes and rebuilds each one from
     * the context. With a null context, only the web-root rewrite in normalizeUrl can still apply.
     */
    public void configureStorage(Context activityContext,
                                  File appStorageRoot)
    {
        // Configure new whitelist info
        loadWhitelist(appStorageRoot);

        // Configure new local storage info
        filesUri            = null;
        externalFilesUri    = null;
        cacheUri            = null;
        externalCacheUri    = null;
        filesPrefix         = null;
        externalFilesPrefix = null;
        cachePrefix         = null;
        externalCachePrefix = null;
        if (activityContext != null) {
            File dir = activityContext.getFilesDir();
            if (dir != null) {
                filesUri    = Uri.fromFile(dir);
                filesPrefix = filesUri.toString() + "/";
            }

            dir = activityContext.getExternalFilesDir(null);
            if (dir != null) {
                externalFilesUri    = Uri.fromFile(dir);
                externalFilesPrefix = externalFilesUri.toString() + "/";
            }

            dir = activityContext.getCacheDir();
            if (dir != null) {
                cacheUri    = Uri.fromFile(dir);
                cachePrefix = cacheUri.toString() + "/";
            }

            dir = activityContext.getExternalCacheDir();
            if (dir != null) {
                externalCacheUri    = Uri.fromFile(dir);
                externalCachePrefix = externalCacheUri.toString() + "/";
            }
        }
    }

    /**
     * Parses the whitelist file with a pull parser and a small state machine over ParseStage. The
     * root element applican-whitelist holds top-level allowed elements, which go to the default
     * scope, and rules elements, whose scope attribute chooses the Scope for the allowed elements
     * nested in them. Element names and scope values are matched without regard to case.
     */
    public void loadWhitelist(File appStorageRoot)
    {
        Scope    ruleScope     = Scope.SCOPE_DEFAULT;
        UrlFormat  urlFormat      = UrlFormat.FORMAT_WILDCARDS;
        // When appStorageRoot is not null, File(parent, child) resolves this child under it
        // despite the leading slash.
        File     whitelistXml =
            new File(appStorageRoot, "/contents/web/whitelist.xml");

        // Prepare info for WebView asset path -> local:// construction.
        if (appStorageRoot != null) {
            File dir = new File(appStorageRoot, "/contents/web/");

            // When the directory is missing, the web-root fields keep whatever values they held
            // before.
            if (dir.exists() && dir.isDirectory()) {
                webRootUri    = Uri.fromFile(dir);
                webRootPrefix = webRootUri.toString() + "/";
            }
        }

        // Both maps are emptied before the file is opened. A missing file is ignored below, so it
        // leaves no rules, and every check then allows the URL; a parse error partway through
        // keeps only the rules read before it.
        rulesByScope.clear();
        apiRulesByName.clear();

        Reader theReader = null;
        try {
            XmlPullParser theParser = Xml.newPullParser();
            theReader = new FileReader(whitelistXml);
            theParser.setInput(theReader);

            ParseStage   stage        = ParseStage.WHITELIST_XML_PARSING_STAGE_ROOT;
            int        eventType    = theParser.getEventType();
            // Collects the text of the element opened most recently. It is replaced at every start
            // tag and set to null once used, so only the innermost element's text becomes a rule.
            StringBuilder contentBuffer = null;
            String     apiName      = null;
            String     apiFilename  = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String name = theParser.getName().trim();
                        // Restarting the buffer here drops any text that came before a nested
                        // element.
                        contentBuffer   = new StringBuilder();

                        switch (stage) {
                            case WHITELIST_XML_PARSING_STAGE_ROOT: {
                                if ("applican-whitelist".equalsIgnoreCase(name)) {
                                    stage = ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                }
                            }
                            break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST: {
                                // A top-level allowed element always belongs to the default scope
                                // and carries no API.
                                if ("allowed".equalsIgnoreCase(name)) {
                                    ruleScope = Scope.SCOPE_DEFAULT;
                                    urlFormat = getFormat(theParser);
                                    stage     =
                                        ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED;
                                    apiName    = null;
                                    apiFilename = null;
                                } else if ("rules".equalsIgnoreCase(name)) {
                                    // A missing or unknown scope attribute falls back to the
                                    // default scope.
                                    String theScope =
                                        theParser.getAttributeValue(null, "scope");

                                    if ("default".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_DEFAULT;
                                    } else if ("launch_url".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_LAUNCH_URL;
                                    } else if ("launch_browser".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_LAUNCH_BROWSER;
                                    } else if ("launch_webview".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_LAUNCH_WEBVIEW;
                                    } else if ("launch_tab".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_LAUNCH_TAB;
                                    } else if ("urlscheme".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_URLSCHEME;
                                    } else if ("api".equalsIgnoreCase(theScope)) {
                                        ruleScope = Scope.SCOPE_API;
                                    } else {
                                        ruleScope = Scope.SCOPE_DEFAULT;
                                    }

                                    // Only API-scope rules keep the api and param attributes;
                                    // these decide which map the nested allowed elements go to.
                                    if (Scope.SCOPE_API == ruleScope) {
                                        apiName =
                                            theParser.getAttributeValue(null, "api");
                                        apiFilename =
                                            theParser.getAttributeValue(null, "param");
                                    } else {
                                        apiName     = null;
                                        apiFilename = null;
                                    }

                                    // Nested allowed elements use the ruleScope, apiName and
                                    // apiFilename set here.
                                    stage =
                                        ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                }
                            }
                            break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                                if ("allowed".equalsIgnoreCase(name)) {
                                    // Each nested allowed element may choose its own format, while
                                    // the scope and API come from the enclosing rules element.
                                    urlFormat = getFormat(theParser);
                                    stage    =
                                        ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED;
                                }
                                break;
                        }
                    }
                    break;
                    case XmlPullParser.TEXT: {
                        String theText = theParser.getText();
                        // Text may arrive in several events, so it is appended. Text read while
                        // the buffer is null, as before the first start tag, is ignored.
                        if (theText != null && contentBuffer != null) {
                            contentBuffer.append(theText);
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        // A non-null buffer marks the first end tag after a start tag. The outer
                        // end tag of a nested pair finds the buffer null and records nothing.
                        if (contentBuffer != null) {
                            String builtString = contentBuffer.toString();
                            switch (stage) {
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                    // Example: a rules element with scope api, api Foo and param
                                    // Bar files its allowed patterns under the key foo.bar;
                                    // without a param the key is just foo. Both parts are
                                    // lowercased with the default locale, as the lookup in
                                    // isUrlAllowedForApi expects.
                                    if (Scope.SCOPE_API == ruleScope && apiName != null) {
                                        apiName = apiName.toLowerCase(Locale.getDefault());
                                        StringBuilder sb = new StringBuilder(apiName);
                                        if (apiFilename != null) {
                                            apiFilename = apiFilename.toLowerCase(Locale.getDefault());
                                            sb.append('.');
                                            sb.append(apiFilename);
                                        }
                                        String           lookupName = sb.toString();
                                        Vector lookupRules =
                                            (Vector)apiRulesByName.get(lookupName);
                                        if (lookupRules == null) {
                                            lookupRules = new Vector();
                                            apiRulesByName.put(lookupName, lookupRules);
                                        }

                                        lookupRules.add(new WhitelistRule(this,
                                                                           ruleScope,
                                                                           lookupName,
                                                                           builtString,
                                                                           urlFormat));
                                    } else {
                                        Vector lookupRules =
                                            (Vector)rulesByScope.get(ruleScope);
                                        if (lookupRules == null) {
                                            lookupRules = new Vector();
                                            rulesByScope.put(ruleScope, lookupRules);
                                        }
                                        // The element text is passed untrimmed to become the
                                        // rule's pattern.
                                        lookupRules.add(new WhitelistRule(this,
                                                                           ruleScope,
                                                                           builtString,
                                                                           urlFormat));
                                    }
                                break;
                                default:
                                    break;
                            }
                            contentBuffer = null;
                        }

                        // Every end tag steps the stage back one level without checking the tag
                        // name: an allowed stage returns to its parent, rules returns to
                        // applican-whitelist, and applican-whitelist returns to the root.
                        switch (stage) {
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                stage = ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES_ALLOWED:
                                stage = ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES;
                                break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                stage = ParseStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                                break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_RULES:
                                stage = ParseStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                break;
                        }
                    }
                    break;
                }

                eventType = theParser.next();
            }

        } catch (FileNotFoundException ignored) {
        } catch (XmlPullParserException xmlPullParserException) {
            Log.e("Error", "XML Pull parser error: " + xmlPullParserException.getLocalizedMessage());
        } catch (IOException exception) {
            Log.e("Error", "IO error: " + exception.getLocalizedMessage());
        } finally {
            // The reader is closed whether parsing finished or failed, and any error while closing
            // is ignored.
            if (theReader != null) {
                try {
                    theReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Checks a URL for an API that has no param.
     */
    public boolean isUrlAllowed(String urlString, String apiName)
    {
        return isUrlAllowedForApi(urlString, apiName, null);
    }

    /**
     * Returns false for a null URL. Rules for the API are looked up by api.param first, then by
     * api alone. When one of these lists exists, the URL passes only if one of its rules matches,
     * and no other list is consulted. Otherwise the SCOPE_API list is used, or failing that the
     * default list, and with neither the URL is allowed. Example: api Foo with filename Bar tries
     * foo.bar, then foo.
     */
    public boolean isUrlAllowedForApi(String urlString, String apiName, String filename)
    {
        if (urlString == null) {
            return false;
        }

        // Rewrites file URLs under app storage to the pseudo-schemes that the rules are written
        // in.
        urlString = normalizeUrl(urlString);

        // Look for API-specific rules: first by api and param, then by api alone.
        Vector rules = null;
        if (apiName != null) {
            // Lowercased with the default locale, as the keys were when stored, so the lookup
            // ignores case.
            apiName = apiName.toLowerCase(Locale.getDefault());
            if (filename != null) {
                filename = filename.toLowerCase(Locale.getDefault());
                rules    = (Vector)this.apiRulesByName.get(apiName + "."
                                                                    + filename);
            }
            if (rules == null) {
                rules = (Vector)this.apiRulesByName.get(apiName);
            }
        }

        if (rules != null) {
            for (Iterator theIterator = rules.iterator();
                theIterator.hasNext(); ) {
                WhitelistRule crtRule =
                    (WhitelistRule)theIterator.next();

                if (crtRule.matchesApiUrl(apiName, urlString)) {
                    return true;
                }
            }

            return false;
        } else {
            // Retrieve the rules for the SCOPE_API. If we don't have any, go for
            // the SCOPE_DEFAULT ones instead
            rules = (Vector)this.rulesByScope.get(Scope.SCOPE_API);
            if (rules == null) {
                rules =
                    (Vector)this.rulesByScope.get(Scope.SCOPE_DEFAULT);
            }
            // If no rules were set, the URL is allowed
            if (rules == null) {
                return true;
            }

            for (Iterator theIterator = rules.iterator();
                theIterator.hasNext(); ) {
                WhitelistRule crtRule =
                    (WhitelistRule)theIterator.next();

                if (crtRule.matchesUrl(urlString)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Checks a URL against one scope's list, falling back to the default list, and allows it when
     * neither list exists. SCOPE_API goes through isUrlAllowed with no API name, which reads the
     * same two lists. A null URL fails every rule, but passes when no list exists.
     */
    public boolean isUrlAllowedForScope(String urlString, Scope ruleScope)
    {
        if (Scope.SCOPE_API == ruleScope) {
            return isUrlAllowed(urlString, null);
        }
        urlString = normalizeUrl(urlString);

        Vector rules =
            (Vector)this.rulesByScope.get(ruleScope);
        if (rules == null) {
            rules =
                (Vector)this.rulesByScope.get(Scope.SCOPE_DEFAULT);
        }
        // If no rules were set, the URL is allowed
        if (rules == null) {
            return true;
        }

        for (Iterator theIterator = rules.iterator();
            theIterator.hasNext(); ) {
            WhitelistRule crtRule =
                (WhitelistRule)theIterator.next();

            if (crtRule.matchesUrl(urlString)) {
                return true;
            }
        }

        return false;
    }


    /**
     * A format attribute with any value selects regular expressions; only a missing attribute
     * gives wildcards.
     */
    private final static UrlFormat getFormat(XmlPullParser parserToCheck)
    {
        String formatName =
            parserToCheck.getAttributeValue(null, "format");
        return (formatName == null) ? UrlFormat.FORMAT_WILDCARDS : UrlFormat.FORMAT_REGEXP;
    }

    static final String normalizeSchemeAndHost(UrlFormat   urlFormat,
                                                String urlString)
    {
        if (UrlFormat.FORMAT_REGEXP != urlFormat) {
            if (urlString != null) {
                Uri parsedUri = Uri.parse(urlString);
                String scheme = parsedUri.getScheme();
                if (("http".equalsIgnoreCase(scheme)  ||
                     "https".equalsIgnoreCase(scheme)) &&
                    (parsedUri.getHost() != null)) {
                    Uri.Builder builder = parsedUri.buildUpon();
                    builder.scheme(parsedUri.getScheme().toUpperCase(Locale.getDefault()));
                    // The host is replaced inside the authority, so any user info and port stay as
                    // written.
                    builder.authority(parsedUri.getAuthority().
                                           replace(parsedUri.getHost(), parsedUri.getHost().toUpperCase(Locale.getDefault())));
                    Uri newUri = builder.build();
                    if (newUri != null) {
                        urlString = newUri.toString();
                    }
                }
            }
        }

        return urlString;
    }

    static final String toPattern(UrlFormat urlFormat,
                                   String    urlString)
    {
        // Upper-case the scheme and host parts of the URL that the user
        // provided. This helps with case-sensitive comparisons since both URI
        // schemes and host names are supposed to be case-insentive.
        urlString = normalizeSchemeAndHost(urlFormat, urlString);

        if (UrlFormat.FORMAT_REGEXP != urlFormat) {
            urlString =
                urlString.replace(".", "\\.").replace("?", ".{1}").replace("*",
                                                                            ".*?");
        }

        return urlString;
    }


    private String normalizeUrl(String toNormalize)
    {
        if (null != toNormalize) {
            if (webRootPrefix != null &&
                toNormalize.startsWith(webRootPrefix)) {
                toNormalize =
                        "local://" + toNormalize.substring(webRootPrefix.length());
            } else if (filesPrefix != null &&
                toNormalize.startsWith(filesPrefix)) {
                toNormalize =
                        "app-file://" + toNormalize.substring(filesPrefix.length());
            } else if (externalFilesPrefix != null &&
                toNormalize.startsWith(externalFilesPrefix)) {
                toNormalize =
                        "app-ext-file://" + toNormalize.substring(externalFilesPrefix.length());
            } else if (cachePrefix != null &&
                toNormalize.startsWith(cachePrefix)) {
                toNormalize =
                        "app-cache://" + toNormalize.substring(cachePrefix.length());
            } else if (externalCachePrefix != null &&
                toNormalize.startsWith(externalCachePrefix)) {
                toNormalize =
                        "app-ext-cache://" + toNormalize.substring(externalCachePrefix.length());
            }
        }

        return toNormalize;
    }

}
