/*
 * Multipart request body that wraps the target stream in CountingOutputStream while writing, so
 * the listener hears the running byte total.
 */
package jp.lantemex;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressEntity extends MultipartEntity  {

	private final ProgressListener listener;

	public ProgressEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

}
