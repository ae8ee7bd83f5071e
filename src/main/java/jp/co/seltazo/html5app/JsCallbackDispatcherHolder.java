package jp.co.seltazo.html5app;

/**
 * Singleton holder for JsCallbackDispatcher
 */
class JsCallbackDispatcherHolder {
	/**
	 * The holder class is initialized lazily and in a thread-safe way on the first call to
	 * getInstance.
	 */
	static final JsCallbackDispatcher INSTANCE = new JsCallbackDispatcher();
}
