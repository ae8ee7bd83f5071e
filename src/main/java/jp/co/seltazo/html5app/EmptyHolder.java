/*
 * An empty package-private class that has no fields or methods.
 */
package jp.co.seltazo.html5app;

class EmptyHolder {
}
