/*
 * Background thread that loads or refreshes the web contents. run() treats a missing stored
 * contents_version as a first load and otherwise as an update check. In bundled mode it may unpack
 * the asset web.zip, after asking the server whether it has a newer version, then post
 * LoadIndexRunnable. Otherwise it talks to the server in three steps: an Auth request that returns
 * a session id, an Info request that returns JSON with Version and ZIPFile, and a Download request
 * handed to StartZipDownloadRunnable. Results reach the posted Runnables through StoreActivity
 * fields such as sessionId, remoteVersion and zipFileName.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;
import jp.lantemex.ImageDownloader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

class ContentsDownloader
extends Thread
{
	/**
	 * Holds all shared state: run() reads and writes its fields, and every posted Runnable reaches
	 * the same activity through this field.
	 */
	final StoreActivity activity;
	ContentsDownloader(final StoreActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Used after the bundled zip is unpacked; LoadIndexRunnable then checks for index.html and
	 * either records the version or reports the error.
	 */
	final void finishLoading() {
		activity.handler.post(new LoadIndexRunnable(this));
	}
	
	/**
	 * Shows the generic unable-to-get-contents alert; LoadIndexRunnable also calls this when
	 * index.html is missing.
	 */
	final void showLoadError() {
		activity.showAlert(activity.getResources().getString(R.string.LabelError), activity.getResources().getString(R.string.LabelUnabletogetthecontents));
	}
	
	/**
	 * Once the unpack or server steps begin, each ending calls activity.retryLoad() except the
	 * handoff to StartZipDownloadRunnable.
	 */
	@Override
	public void run() {
		String zipUrl;
		// runs only once, and only when downloading is enabled
		if (!activity.intentHandled || activity.downloadRetry) return;
		// Setting this makes any later run() on the same activity return at the guard above until
		// something clears it.
		activity.downloadRetry = true;
		activity.handler.post(new HideOverlayRunnable(this));
		// Cleared so that a session id from an earlier run cannot pass the length checks below
		// when this run's Auth request fails.
		activity.sessionId = null;
		// Assumed true until a stored contents_version shows an earlier load; it later chooses
		// between first-load behaviour (progress message, error alerts, retry screen) and a silent
		// update check.
		activity.needsDownload = true;
		try {
			final String v = DialogUtils.readPreference(activity.context, "contents_version");
			activity.displayHelper.trace("load version 3 : " + v);
			// Any stored non-empty version means contents were loaded before; a failed read leaves
			// needsDownload true.
			if (v != null && v.length() > 0) activity.needsDownload = false;
		} catch (final Exception e) {
			
		}
		boolean downLocal = false;
		// With autoUpdate off and contents already stored, nothing below runs and the thread ends
		// after only hiding the overlay.
		if (AppConfig.autoUpdate||activity.needsDownload) {
			activity.handler.post(new ResetProgressRunnable(this));
			// Unpack and download destination, filesDir plus /contents/; zip entry names are
			// appended directly, so an entry web/index.html lands where LoadIndexRunnable looks.
			final String targetTop = activity.context.getFilesDir()
							.toString() + "/contents/";

			if (activity.needsDownload) {
				activity.postMessage(activity.getResources().getString(
						R.string.LabelNowgettingthedata));
			}

			zipUrl = AppConfig.zipUrl;
		
			if (AppConfig.loadLocal) {
				final String loadedLocal = DialogUtils.readPreference(activity.context,
						"loaded_local");
				// Both default to -1 when unparsable, so a missing "loaded_local" preference gives
				// loadedVersion -1.
				int bundledVersion = -1;
				int loadedVersion = -1;
				
				try	{ bundledVersion = Integer.valueOf(AppConfig.localVersion); } catch (NumberFormatException e) {}
				try	{ loadedVersion = Integer.valueOf(loadedLocal); } catch (NumberFormatException e) {}
				// Only true when local contents were never recorded (loadedVersion < 0); bundledVersion >= -1
				// holds for any parsed or defaulted value.
				if (bundledVersion>=loadedVersion && loadedVersion<0) downLocal = true;
			}
			String s = null;
			if (downLocal) {
				// Seconds since the epoch, sent as ut and hashed together with the device uuid and
				// AppConfig.secureKey, so the hash changes every second; e.g. uuid U and ut 100
				// hash the string U100 followed by the key.
				final int ut = (int)(System.currentTimeMillis()/1000);
				final String hash = DialogUtils.hashString(activity.displayHelper.uuid+ut+AppConfig.secureKey);
				activity.displayHelper.trace(">>hash:"+hash);
				// The separator depends on whether zipUrl already carries a query: a base such as
				// get?x=1 gets &Mode=Auth..., a base without a question mark gets ?Mode=Auth....
				if (AppConfig.zipUrl.indexOf("?")>0)
					zipUrl += "&Mode=Auth&uuid=" + activity.displayHelper.uuid + "&ut="+ut+"&hash="+hash;
				else
					zipUrl += "?Mode=Auth&uuid=" + activity.displayHelper.uuid + "&ut="+ut+"&hash="+hash;
				activity.displayHelper.trace(zipUrl);
		        try {
		        	byte[] b =  ImageDownloader.downloadBytes(zipUrl);
		        	// The response body itself is the session id, decoded with the platform
		        	// default charset.
		        	activity.sessionId = new String(b);
		        	activity.displayHelper.trace(">>session_id:"+new String(b));
		        } catch (Exception e) {
		        	activity.displayHelper.trace(e.getMessage());
		        }
		        
		        // A session id is accepted only at 2 to 100 characters; otherwise the server is
		        // not asked and downLocal stays true, so the bundled zip is unpacked.
		        if (activity.sessionId != null && activity.sessionId.length() >= 2 && activity.sessionId.length() <= 100) {
					String sjson = AppConfig.zipUrl;
					if (AppConfig.zipUrl.indexOf("?")>0)
						sjson += "&Mode=Info&uuid="	+ activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
					else
						sjson += "?Mode=Info&uuid="	+ activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
					activity.displayHelper.trace(sjson);
					s = null;
					try {
						// Each request builds a fresh client stored on the activity, and the
						// finally block shuts its connection manager down.
						activity.httpClient = new DefaultHttpClient();
						activity.httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);
						final HttpParams httpParameters = activity.httpClient.getParams();
						
						// Set the timeout in milliseconds until a connection is
						// established.
						final int timeoutConnection = 30000;
						HttpConnectionParams.setConnectionTimeout(httpParameters,
								timeoutConnection);
						// Set the default socket timeout (SO_TIMEOUT)
						// in milliseconds which is the timeout for waiting for data.
						final int timeoutSocket = 30000;
						HttpConnectionParams.setSoTimeout(httpParameters,
								timeoutSocket);
						final HttpGet httpget = new HttpGet(sjson);
						if ("".length() > 0) {
							final URI url = httpget.getURI();
							final CredentialsProvider cp = activity.httpClient
									.getCredentialsProvider();
							cp.setCredentials(new AuthScope(url.getHost(), url
									.getPort()),
									new UsernamePasswordCredentials("", ""));
						}
						final HttpResponse response = activity.httpClient.execute(httpget);
						activity.displayHelper.trace(">>>"+response.getStatusLine()
								.getStatusCode());
						// Any status below 400 is read as the body; lines are joined without
						// separators, which still leaves valid JSON for the parser.
						if (response.getStatusLine().getStatusCode() < 400) {
							final HttpEntity httpEntity = response.getEntity();
							final InputStream is = httpEntity.getContent();
							final InputStreamReader isr = new InputStreamReader(is);
							final BufferedReader br = new BufferedReader(isr);
							final StringBuilder sb = new StringBuilder();
							while (true) {
								String line = br.readLine();
								if (line == null)
									break;
								sb.append(line);
							}
							s = sb.toString();
							is.close();
						}
					} catch (final IOException e) {
						activity.displayHelper.trace(e.getMessage());
					} finally {
						activity.httpClient.getConnectionManager().shutdown();
					}
					activity.displayHelper.trace(">>>1" + s);
					// A missing body, one under 5 characters or bad JSON leaves downLocal true, so
					// the bundled zip is unpacked.
					if (s != null && s.length() >= 5) {
						try {
							activity.displayHelper.trace(">>>2" +s);
							final JSONObject o = new JSONObject(s);
							final String serverVersion = o.getString("Version");
							activity.displayHelper.trace(">>>>>" + serverVersion + ", " + AppConfig.localVersion);
							int currentVersion = 0;
							int downloadVersion = 0;
							try {
								currentVersion = Integer.parseInt(AppConfig.localVersion);
								downloadVersion = Integer.parseInt(serverVersion);
							} catch (final Exception e) {
							}
							// Only a server Version strictly greater than the bundled
							// AppConfig.localVersion switches to the download path; e.g. bundled 3
							// with server 4 downloads, server 3 keeps the bundled zip; a parse
							// failure leaves the server value at 0, which does not exceed a
							// non-negative bundled version.
							if (downloadVersion>currentVersion) downLocal = false;
						} catch (Exception e) {
							
						}
						
			        } 
		        }
			} // auth mode
			if (downLocal) {
				InputStream iis = null;
				try {
					iis = activity.getResources().getAssets()
							.open("contents/web.zip");
					activity.displayHelper.trace(">>>available:"+iis.available());
				} catch (final Exception e1) {}
				try {
					// If opening the asset failed, iis is null and the outer catch takes the failure;
					// finishLoading still runs, but the bundled version is not recorded.
					final ZipInputStream zis = new ZipInputStream(iis);
					ZipEntry ze;
					try {
						// Directories are created both for directory entries and for each file's
						// parent, so an archive that lists a file before its folder still unpacks.
						while ((ze = zis.getNextEntry()) != null) {
							final String zipElemName = ze.getName();
							final String zipFilePath = targetTop + zipElemName;
							if (ze.isDirectory()) {
								final File _dir = new File(zipFilePath);
								if (!_dir.exists()) {
									_dir.mkdirs();
								}
								zis.closeEntry();
							} else {
								final File _data = new File(zipFilePath);
								final File _dir = _data.getParentFile();
								if (!_dir.exists()) {
									_dir.mkdirs();
								}
								final BufferedOutputStream fos = new BufferedOutputStream(
										new FileOutputStream(_data));
								final int BUF_SIZE = 1024;
								final byte buf[] = new byte[BUF_SIZE];
								int size;
								// Copies the current entry in 1024-byte chunks; read returns -1 at
								// the end of this entry, not of the whole archive.
								while ((size = zis.read(buf)) != -1) {
									fos.write(buf, 0, size);
								}
								zis.closeEntry();
								fos.close();
							}
						}
					} catch (final FileNotFoundException e) {
						activity.displayHelper.trace(e.getMessage());
						downLocal = false;
					} catch (final IOException e) {
						activity.displayHelper.trace(e.getMessage());
						downLocal = false;
					}
					zis.close();
				} catch (final Exception e) {
					downLocal = false;
				}					
				activity.retryLoad();
				// Cleared by a failed unpack above, so the bundled version is recorded only after an
				// unpack that completed, and a failed one is tried again.
				if (downLocal) {
					// remoteVersion is the value LoadIndexRunnable writes to contents_version and
					// loaded_local once index.html exists.
					activity.remoteVersion = AppConfig.localVersion;
					DialogUtils.writePreference(activity.context, "loaded_local", AppConfig.localVersion);
				}
				finishLoading();
				return;
			}
			// get version string
			int ut = (int)(System.currentTimeMillis()/1000);
			// Server path, reached whenever downLocal is false: the Auth request is rebuilt with a
			// fresh timestamp and hash.
			String hash = DialogUtils.hashString(activity.displayHelper.uuid+ut+AppConfig.secureKey);
			activity.displayHelper.trace(">>hash:"+hash);
			if (AppConfig.zipUrl.indexOf("?")>0)
				zipUrl = AppConfig.zipUrl + "&Mode=Auth&uuid=" + activity.displayHelper.uuid + "&ut="+ut+"&hash="+hash;
			else
				zipUrl = AppConfig.zipUrl + "?Mode=Auth&uuid=" + activity.displayHelper.uuid + "&ut="+ut+"&hash="+hash;
			activity.displayHelper.trace(zipUrl);
	        try {
	        	// If this throws, sessionId keeps whatever the bundled-mode Auth request stored,
	        	// or null.
	        	byte[] b =  ImageDownloader.downloadBytes(zipUrl);
	        	activity.sessionId = new String(b);
	        	activity.displayHelper.trace(">>session_id:"+new String(b));
	        } catch (Exception e) {
	        	activity.displayHelper.trace(e.getMessage());
	        }
			
	        // Without a usable session id no Info or Download request can be made; only a first
	        // load reports the error and shows the retry screen.
	        if (activity.sessionId==null || activity.sessionId.length()<2 || activity.sessionId.length()>100) {
				activity.retryLoad();
				if (activity.needsDownload) {
					showLoadError();
					activity.showRetryScreen();
				}
				return;
	        }
	        
	        
			String sjson = AppConfig.zipUrl;
			if (AppConfig.zipUrl.indexOf("?")>0)
				sjson += "&Mode=Info&uuid="	+ activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
			else
				sjson += "?Mode=Info&uuid="	+ activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
			activity.displayHelper.trace(sjson);
			try {
				activity.httpClient = new DefaultHttpClient();
				activity.httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, null);
				final HttpParams httpParameters = activity.httpClient.getParams();
				
				// Set the timeout in milliseconds until a connection is
				// established.
				final int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				final int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeoutSocket);
				final HttpGet httpget = new HttpGet(sjson);
				if ("".length() > 0) {
					final URI url = httpget.getURI();
					final CredentialsProvider cp = activity.httpClient
							.getCredentialsProvider();
					cp.setCredentials(new AuthScope(url.getHost(), url
							.getPort()),
							new UsernamePasswordCredentials("", ""));
				}
				final HttpResponse response = activity.httpClient.execute(httpget);
				// A cancellation flagged while the Info request was running ends the run here; the
				// finally block still shuts the client down.
				if (activity.cancelled) {
					activity.retryLoad();
					return;
				}
				activity.displayHelper.trace(">>>"+response.getStatusLine()
						.getStatusCode());
				if (response.getStatusLine().getStatusCode() < 400) {
					final HttpEntity httpEntity = response.getEntity();
					final InputStream is = httpEntity.getContent();
					final InputStreamReader isr = new InputStreamReader(is);
					final BufferedReader br = new BufferedReader(isr);
					final StringBuilder sb = new StringBuilder();
					while (true) {
						String line = br.readLine();
						if (line == null)
							break;
						sb.append(line);
					}
					s = sb.toString();
					is.close();
				}
			} catch (final IOException e) {
				activity.displayHelper.trace(e.getMessage());
			} finally {
				activity.httpClient.getConnectionManager().shutdown();
			}
			activity.displayHelper.trace(">>>>>" + s);
			if (s != null && s.length() >= 5) {
				try {
					activity.displayHelper.trace(s);
					final JSONObject o = new JSONObject(s);
					activity.remoteVersion = o.getString("Version");
					activity.zipFileName = o.getString("ZIPFile");
					// Contents already exist, so this is only an update check: it never downloads,
					// only offers the update dialog, whose Yes button clears contents_version so a
					// following run behaves as a first load.
					if (!activity.needsDownload) {
						final String v = DialogUtils.readPreference(activity.context, "contents_version");
						activity.displayHelper.trace("load version 4 : " + v);
						int storedVersion = 0;
						int serverVersion = 0;
						try {
							storedVersion = Integer.parseInt(v);
							serverVersion = Integer.parseInt(activity.remoteVersion);
						} catch (final Exception e) {
						}
						// E.g. stored 3 with server 4 shows the dialog, stored 4 with server 4
						// does not; if the stored value fails to parse, the server value is never
						// parsed and both stay 0, so no dialog.
						if (serverVersion>storedVersion) {
							activity.handler.post(new ShowUpdateDialogRunnable(this));
						}
						activity.retryLoad();
						return;
					}
				} catch (final Exception e) {
					// Missing Version or ZIPFile keys, or unparsable JSON, land here and show the
					// alert even on an update check.
					activity.retryLoad();
					showLoadError();
					return;
				}
				// An empty ZIPFile value is handled like a failed request.
				if (activity.zipFileName == null
						|| activity.zipFileName.length() < 1) {
					activity.retryLoad();
					if (activity.needsDownload) {
						showLoadError();
						activity.showRetryScreen();
					}
					return;
				}
				activity.postMessage(activity.getResources().getString(
						R.string.LabelNowgettingthedata));
				zipUrl = AppConfig.zipUrl;
				if (AppConfig.zipUrl.indexOf("?")>0)
					zipUrl += "&Mode=Download&uuid=" + activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
				else
					zipUrl += "?Mode=Download&uuid=" + activity.displayHelper.uuid + "&sesid=" + activity.sessionId;
				activity.displayHelper.trace(zipUrl);
				// Reset so that a cancellation recorded earlier does not carry into the download
				// that follows.
				activity.cancelled = false;
				try {
					// Removes a leftover web.zip from an earlier attempt; LoadIndexRunnable
					// deletes it again after a successful load.
					DialogUtils.deleteFile(new File(activity.context
							.getFilesDir().toString()
							+ "/contents/" + "web.zip"));
				} catch (final Exception e) {
					activity.displayHelper.trace(e.getMessage());
				}
				try {
					File _data = new File(targetTop);
					if (!_data.exists()) {
						_data.mkdirs();
					}
				} catch (final Exception e) {
					activity.displayHelper.trace(e.getMessage());
				}
				// The download is started through the handler rather than from this thread, and
				// this run ends without calling retryLoad.
				activity.handler.post(new StartZipDownloadRunnable(this, zipUrl));
			} else {
				// No body, an error status or a body under 5 characters is handled the same way as
				// an invalid session id.
				activity.retryLoad();
				if (activity.needsDownload) {
					showLoadError();
					activity.showRetryScreen();
				}
			}
		}
	}
}
