package jp.co.seltazo.html5app.config;

enum UrlFormat
{
    FORMAT_WILDCARDS,   // The default if not specified, wildcard pattern
    FORMAT_REGEXP;      // Java regexp pattern
}
