package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The Bluetooth radio under Robolectric's shadows. Robolectric's socket reads from a pipe that the
 * other side feeds (getInputStreamFeeder()) and writes to one it reads (getOutputStreamSink());
 * with this shadow a read ends as on a device: with an IOException "bt socket closed" when the other
 * side hangs up (feeder closed) or when the socket is closed. device() makes a remote device as
 * discovery and the bonded list report it (a device has a class).
 * Use: {@code @Config(shadows = BluetoothRadio.class)}.
 */
@Implements(BluetoothSocket.class)
public class BluetoothRadio extends ShadowBluetoothSocket {
	private InputStream in;

	/** A bonded remote device of the class "keyboard" (0x540). */
	public static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(0x540);
		parcel.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		return device;
	}

	@Implementation
	@Override
	protected synchronized InputStream getInputStream() {
		if (in == null) {
			in = new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n < 0) throw new IOException("bt socket closed, read return: " + n);
					return n;
				}
			};
		}
		return in;
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		getInputStreamFeeder().close();
	}
}
