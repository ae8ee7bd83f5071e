/*
 * Passes every write to the wrapped stream, then reports the running total of bytes written to its
 * listener.
 */
package jp.lantemex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

	private final ProgressListener listener;
	private long bytesWritten;

	public CountingOutputStream(final OutputStream out,final ProgressListener listener) {

		super(out);

		this.listener = listener;
		this.bytesWritten = 0;

	}

	@Override
	public void write(int b) throws IOException {
	    out.write(b);
	    bytesWritten++;
	    this.listener.onProgress(bytesWritten);
	}

	/**
	 * This override sends a chunk to the wrapped stream in one call and counts it once by len,
	 * instead of handling it byte by byte.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
	    out.write(b, off, len);
	    bytesWritten += len;
	    this.listener.onProgress(bytesWritten);
	}

}
