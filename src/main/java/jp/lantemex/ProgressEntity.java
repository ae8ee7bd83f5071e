package jp.lantemex;

import java.io.OutputStream;

public class ProgressEntity extends a.a.a.a.a.h  {

	private final ProgressListener listener;

	public ProgressEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) {
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

}
