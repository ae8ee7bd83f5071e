/*
 * Holds the shared WhitelistPolicy that getInstance returns.
 */
package jp.co.seltazo.html5app.config;

final class WhitelistPolicyHolder
{
    static final WhitelistPolicy instance = new WhitelistPolicy();
}
