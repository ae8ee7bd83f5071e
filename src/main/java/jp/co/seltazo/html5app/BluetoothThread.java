/*
 * Runs one Bluetooth request from the web page on its own thread and reports the outcome by
 * loading javascript calls into the activity's page. The action string picks one of four paths:
 * start device discovery, list bonded devices, listen as an RFCOMM server, or connect as an RFCOMM
 * client. The two socket paths store the socket and output stream on the activity, so other code
 * can write to the peer while this thread keeps reading. Both socket paths share the activity's
 * bluetoothClosing flag to tell a requested shutdown from a dropped link, and each chunk they read
 * is passed to the page as a message event.
 */
package jp.co.seltazo.html5app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class BluetoothThread extends Thread {

  /**
   * Every result, socket and flag this thread touches lives on this activity.
   */
  final WebActivity activity;
  String action = null;
  /**
   * Request parameters from the page; only the connect path reads them, for the "address" key.
   */
  JSONObject args = null;
  int callbackId = 0;
  
  /**
   * The same UUID publishes the server record and opens the client socket, so both sides of the
   * app meet on one service.
   */
  final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public BluetoothThread(WebActivity webActivity, String action, JSONObject args, int callbackId) {
    activity = webActivity;
    this.action = action;
    this.args = args;
    this.callbackId = callbackId;
  }

  /**
   * An action string that matches no branch ends the thread without sending any event.
   */
  public void run() {
    String javascript;
    
    if (action.equals("discover")) {
      activity.app.trace(">>> discover");
      
      try {
        // The receiver is registered once per activity; the flag stops a second discover call from
        // registering it again.
        if (!activity.bluetoothReceiverRegistered) {
          activity.bluetoothReceiverRegistered = true;
          
          IntentFilter mBtFilter = new IntentFilter();
          mBtFilter.addAction(BluetoothDevice.ACTION_FOUND);
          mBtFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
          
          activity.registerReceiver(activity.bluetoothReceiver, mBtFilter);
        }
        
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // A new array replaces the previous scan's list before discovery starts.
        activity.discoveredDevices = new JSONArray();
        
        // startDiscovery only begins the scan and returns at once, so no success event is sent
        // from this thread.
        mBluetoothAdapter.startDiscovery();
      } catch (Exception e) {
        // Any failure, such as a null default adapter on a device without Bluetooth, becomes a
        // _discoverError event; the text is escaped because it sits inside a single-quoted string
        // literal.
        activity.loadJavascript("javascript:applican.bluetooth._discoverError({code:'UNKNOWN_ERROR', message:'" + WebActivity.escapeJavascript(e.toString()) + "'});");
      }
    } else if (action.equals("getBondedDevices")) {
      activity.app.trace(">>> getBondedDevices");
      JSONArray devices = new JSONArray();
      try {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        
        for (BluetoothDevice device : pairedDevices) {
          activity.app.trace(device.getName() + ", " + device.getAddress() + ", " + device.getBondState() + ", " + device.getBluetoothClass().getDeviceClass());
          
          JSONObject deviceInfo = new JSONObject();
          // A device whose fields fail to go into JSON is skipped silently, and the rest are still
          // listed.
          try {
            deviceInfo.put("name", device.getName());
            deviceInfo.put("address", device.getAddress());
            deviceInfo.put("deviceClass", device.getBluetoothClass().getDeviceClass());
            deviceInfo.put("state", device.getBondState());
            
            devices.put(deviceInfo);
          } catch (Exception e) {
          }
        }
        
        // An empty bonded set yields "[]", which still goes to the success callback.
        javascript = "javascript:applican.bluetooth._getBondedDevicesSuccess(" + devices.toString() + ");";
        activity.loadJavascript(javascript);
      } catch (Exception e) {
        activity.app.trace(e.toString());
        javascript = "javascript:applican.bluetooth._getBondedDevicesError({code:'UNKNOWN_ERROR', message:'" + WebActivity.escapeJavascript(e.toString()) + "'});";
        activity.loadJavascript(javascript);
      }
    } else if (action.equals("watchConnection")) {
      activity.app.trace(">>> watchConnection");
      try {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // BluetoothAdapter を取得
        // A null server socket is reported as an error below instead of entering the accept loop.
        activity.bluetoothServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("applican_bluetooth", serialUuid);
        if (activity.bluetoothServerSocket != null) {
          // Clears any socket and stream left from an earlier session before accepting.
          activity.bluetoothSocket = null;
          activity.bluetoothOutputStream = null;

          InputStream is = null;
          while (true) {
            // accept blocks until one client connects; after that the loop only reads, so one run
            // serves a single client.
            if (activity.bluetoothSocket == null) {
              activity.bluetoothSocket = activity.bluetoothServerSocket.accept();
              activity.app.trace(">>accept");
              if (activity.bluetoothSocket != null) {
                javascript = "javascript:applican.bluetooth._btSvOnOpen();";
                activity.loadJavascript(javascript);
              }
            }

            if (activity.bluetoothSocket != null) {
              // The streams are fetched once per socket, and is stays set for the rest of the
              // loop.
              if (is == null) {
                is = activity.bluetoothSocket.getInputStream();
                activity.bluetoothOutputStream = activity.bluetoothSocket.getOutputStream();
              }
              
              byte[] buffer = new byte[1024 * 10];
              
              // read blocks until data arrives. A return of -1 means the peer closed and becomes
              // an IOException whose text contains "closed", so the catch block reports it as a
              // close rather than an error.
              int readBytes = is.read(buffer);
              if (readBytes < 0) throw new IOException("stream closed, read return: " + readBytes);
              activity.app.trace(new String(buffer, 0, readBytes));
              if (readBytes > 0) {
                // Each chunk of up to 10240 bytes is decoded with the default charset and sent as
                // one message event.
                javascript = "javascript:applican.bluetooth._btSvOnMessage('" + WebActivity.escapeJavascript((new String(buffer, 0, readBytes))) + "');";
                activity.loadJavascript(javascript);
              }
            }
            
            // The flag is checked only after a read returns, so a blocked read ends through an
            // exception when the socket closes. Leaving by this return skips the catch block, so
            // this thread neither calls closeBluetooth nor resets the flag.
            if (activity.bluetoothClosing) {
              return;
            }
            
            // Short pause between reads; an interrupt is ignored.
            try {
              Thread.sleep(100);
            } catch (Exception e) {
            }
            
          }
        } else {
          javascript = "javascript:applican.bluetooth._btSvOnError({code:'UNKNOWN_ERROR', message:'listenUsingRfcommWithServiceRecord faild.'});";
          activity.loadJavascript(javascript);
        }
      } catch (Exception inputIOException) {
        // When closing was requested, no close or error event is sent. Otherwise the exception
        // text decides: a message containing "close" is reported as a normal close, and any other
        // message as an error.
        if (!activity.bluetoothClosing) {
          String msg = inputIOException.toString();
          activity.app.trace(msg);
          if (msg != null && msg.indexOf("close")>=0) {
            javascript = "javascript:applican.bluetooth._btSvOnClose();";
            activity.loadJavascript(javascript);
          } else {
            javascript = "javascript:applican.bluetooth._btSvOnError({code:'UNKNOWN_ERROR', message:'" + WebActivity.escapeJavascript(inputIOException.toString()) + "'});";
            activity.loadJavascript(javascript);
          }
        }
        // On every exit through the catch the sockets are released, and the flag is then reset so
        // the next session starts with it cleared.
        activity.closeBluetooth();
        
        activity.bluetoothClosing = false;
      }
    } else if (action.equals("connect")) {
      activity.app.trace(">>> connect");
      try {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // BluetoothAdapter を取得
        
        // Discovery is cancelled first because a running scan can slow or break a connect.
        mBluetoothAdapter.cancelDiscovery();
        
        // A missing "address" key throws a JSONException and a malformed address throws an
        // IllegalArgumentException; both end in the catch block below.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(args.getString("address"));
        activity.bluetoothSocket = device.createRfcommSocketToServiceRecord(serialUuid);
        // connect blocks until the link is up or fails, so the open event fires only after
        // success.
        activity.bluetoothSocket.connect();
        
        javascript = "javascript:applican.bluetooth._btClOnOpen();";
        activity.loadJavascript(javascript);
        
        activity.app.trace(">>> connect ok");
        
        InputStream is = activity.bluetoothSocket.getInputStream();
        activity.bluetoothOutputStream = activity.bluetoothSocket.getOutputStream();
        while (true) {
          byte[] buffer = new byte[1024 * 10]; // buffer store for the stream
          
          // Same read rule as the server path: -1 becomes an IOException reported as a close.
          int readBytes = is.read(buffer);
          if (readBytes < 0) throw new IOException("stream closed, read return: " + readBytes);
          activity.app.trace(new String(buffer, 0, readBytes));
          if (readBytes > 0) {
            javascript = "javascript:applican.bluetooth._btClOnMessage('" + WebActivity.escapeJavascript((new String(buffer, 0, readBytes))) + "');";
            activity.loadJavascript(javascript);
          }
          
          try {
            Thread.sleep(100);
          } catch (Exception e) {
          }
          
          // The flag is checked after the sleep. Breaking here leaves without the catch block, so
          // this thread neither calls closeBluetooth nor resets the flag.
          if (activity.bluetoothClosing) {
            break;
          }
        }
      } catch (Exception inputIOException) {
        // Here a message containing either "close" or "abort" counts as a normal close; any other
        // message is reported as an error.
        if (!activity.bluetoothClosing) {
          String msg = inputIOException.toString();
          activity.app.trace(msg);
          if (msg != null && ((msg.indexOf("close")>=0) || (msg.indexOf("abort")>=0))) {
            javascript = "javascript:applican.bluetooth._btClOnClose();";
            activity.loadJavascript(javascript);
          } else {
            javascript = "javascript:applican.bluetooth._btClOnError({code:'UNKNOWN_ERROR', message:'" + WebActivity.escapeJavascript(inputIOException.toString()) + "'});";
            activity.loadJavascript(javascript);
          }
        }
        activity.closeBluetooth();
        
        activity.bluetoothClosing = false;
      }
    }
  }
}
