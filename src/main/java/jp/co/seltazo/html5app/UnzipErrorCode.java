/*
 * Unzip result kinds, each carrying a numeric code, with 0 meaning no error.
 */
package jp.co.seltazo.html5app;

enum UnzipErrorCode {
    ERROR_UNZIP_NO_ERROR(0),
    ERROR_UNZIP_INVALID_PATHS(1),
    ERROR_UNZIP_UNZIP_ERROR(2);

    int code;

    private UnzipErrorCode(int n) {
        this.code = n;
    }
}
