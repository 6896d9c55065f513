package galtafen.android.scanner;

/**
 * The source from which the Android application was launched.
 */
enum IntentSource {
	
	/**
	 * Records how the app was started; NONE stands for no recognized launch source.
	 */
	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
	NONE

}
