/*
 * Names the rule sets a whitelist can hold; toString gives each constant the lowercase name that
 * the whitelist file's scope attribute uses to select it, and WhitelistRule prints it in its text
 * form.
 */
package jp.co.seltazo.html5app.config;

public enum Scope
{
    SCOPE_DEFAULT,
    SCOPE_LAUNCH_URL,
    SCOPE_LAUNCH_BROWSER,
    SCOPE_LAUNCH_WEBVIEW,
    SCOPE_LAUNCH_TAB,
    SCOPE_URLSCHEME,
    SCOPE_API;

    @Override
    public String toString()
    {
        // The empty value is returned only if a constant has no case below; each of the seven
        // constants has one.
        String returnValue = "";
        switch (this)
        {
        case SCOPE_DEFAULT:
            returnValue = "default";
            break;
        case SCOPE_LAUNCH_URL:
            returnValue = "launch_url";
            break;
        case SCOPE_LAUNCH_BROWSER:
            returnValue = "launch_browser";
            break;
        case SCOPE_LAUNCH_WEBVIEW:
            returnValue = "launch_webview";
            break;
        case SCOPE_LAUNCH_TAB:
            returnValue = "launch_tab";
            break;
        case SCOPE_URLSCHEME:
            returnValue = "urlscheme";
            break;
        case SCOPE_API:
            returnValue = "api";
            break;
        }
        return returnValue;
    }
}
