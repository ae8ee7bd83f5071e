/*
 * Callback that receives the cumulative number of bytes written so far.
 */
package jp.lantemex;

public interface ProgressListener {

	public void onProgress(long progress);

}
