/*
 * Routes a WebView's page events and navigation requests to WebActivity. Page start and finish
 * post LoadStartedTask and LoadFinishedTask to the activity's handler so toolbar changes run
 * there, and load errors swap in a bundled error page. shouldOverrideUrlLoading does most of the
 * work. It parses applican-api URLs into a type, action, JSON options and callback id and
 * dispatches them to the matching activity method, and it maps local URLs to files. Media and PDF
 * links open in an overlay player or an external viewer. Other URLs are loaded in place or handed
 * to another app only when the activity's scope check allows them.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.telrirex.premium.appli.lien.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.Scope;
import jp.co.seltazo.html5app.config.UriUtils;
import jp.lantemex.DialogUtils;
import jp.lantemex.TouchBlockerView;

class WebActivityClient extends WebViewClient {

	/**
	 * The activity whose views, flags and handler every callback here reads and writes; the posted
	 * tasks reach it through this field.
	 */
	final WebActivity activity;

	// ■■■■■■■■■■■■■■■■■■■■ コントラクタ ■■■■■■■■■■■■■■■■■■■■

	WebActivityClient(WebActivity webActivity) {
		this.activity = webActivity;
	}

	// ■■■■■■■■■■■■■■■■■■■■ WebViewClient実装 ■■■■■■■■■■■■■■■■■■■■

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// Resend POST data
		resend.sendToTarget();
	}

	/**
	 * Posts the finished-state toolbar update, then applies a one-shot history clear: the flag is
	 * reset after every finish, so only the load that set it wipes the back stack.
	 */
	@Override
	public void onPageFinished(WebView _view, String _url) {
		activity.handler.post(new LoadFinishedTask(this));

		// ロード完了後、履歴をクリアするかどうか
		if (activity.clearHistoryOnLoad) {
			activity.webView.clearHistory();
		}
		activity.clearHistoryOnLoad = false;

		// Gives the WebView focus again once loading ends, searching downward in focus order.
		activity.webView.requestFocus(View.FOCUS_DOWN);
	}
	
	/**
	 * Records the page URL as the base for relative sound and video paths, then decides whether
	 * the loading state is shown.
	 */
	@Override
	public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
		activity.app.trace("onPageStarted:" + _url);
		// ページからの相対の音・動画の基準 (gamesound / media / video)
		try {
			// A malformed URL leaves soundBase at its previous value rather than clearing it.
			activity.soundBase = new java.net.URL(_url);
		} catch (java.net.MalformedURLException e) {
		}
		// callIPlay receives the view here, while shouldOverrideUrlLoading passes null; a true
		// result only writes a trace, and LoadStartedTask is not posted.
		if (activity.callIPlay(_url, _view)) {
			activity.app.trace(">>>>>>>>>>stopLoading:" + _url);
		} else {
			activity.handler.post(new LoadStartedTask(this));
		}
	}

	/**
	 * 
	 * 読込エラー時
	 */
	@Override
	public void onReceivedError(WebView _view, int _errorCode, String _desc,
			String _url) {
		// shouldOverrideUrlLoading resets this flag on the next navigation request.
		activity.loadError = true;

		if (activity.loadingIndicator != null) {
			activity.loadingIndicator.hide();
		}

		// A pending history clear is dropped so that finishing the error page does not wipe the
		// back stack.
		activity.clearHistoryOnLoad = false;

		activity.app.trace("onReceivedError code:" + _errorCode + ", " + _desc + ", " + _url);

		// Replaces the failed page with the error page bundled in the app's assets.
		_view.loadUrl("file:///android_asset/html/net_error.html");

		// The toolbar is refreshed on the handler rather than directly inside this callback.
		activity.handler.post(new ToolbarStateUpdater(this));
	}

	/**
	 * 
	 * HTTP認証リクエスト要求時
	 */
	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		// 認証パスワードを取得
		String[] authInfo = view.getHttpAuthUsernamePassword(host, realm);
		// 指定した情報が存在する場合
		if ((authInfo != null) && (authInfo.length == 2)) {
			// 指定情報を使って認証
			handler.proceed(authInfo[0], authInfo[1]);
		} else {
			// 認証情報がなければ取り消す (ロードが止まったままにならないように)
			handler.cancel();
		}
	}

	/**
	 * 
	 * SSLエラー時（標準の処理に任せる）
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError e) {
		// The default WebViewClient behaviour cancels the load, so a page with a certificate error
		// is not shown.
		super.onReceivedSslError(view, handler, e);
	}

	/**
	 * The result is true on every path except the one that defers to super for a null URL string,
	 * so the WebView never navigates on its own; pages that are allowed are reloaded explicitly
	 * through loadUrl after prepareLoad.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView _view, String _urlStr) {
		boolean retVal = true;
		Uri uri = Uri.parse(_urlStr);
		String scheme = uri
				.getScheme();
		String fragment = uri.getFragment();
		String lastPart = uri.getLastPathSegment();

		activity.app.trace("shouldOverrideUrlLoading:" + _urlStr);

		// Every navigation request clears the error flag set by onReceivedError.
		activity.loadError = false;

		if ("applican-api".equalsIgnoreCase(scheme)) {
			// applican-api:-
			Pattern pattern = null;
			Matcher matcher = null;

			// CallbackId_3 というフラグメントからCallbackID:3を取得
			int callbackId = 0;
			// Example: the fragment callbackId_3 gives callbackId 3. No fragment, no match, or a
			// number too large for an int leaves 0.
			if (null != fragment) {
				pattern = Pattern.compile("callbackId_(\\d+)");
				matcher = pattern.matcher(fragment);

				if ((true == matcher.find())
						&& (1 == matcher.groupCount())) {
					try {
						callbackId = Integer.parseInt(matcher.group(1));
					} catch (NumberFormatException e) {
						// 数値への変換に失敗
						callbackId = 0;
					}
				}
				// The authority and path segments below are read from the URI with its fragment
				// removed.
				uri = UriUtils.removeFragment(uri);
			}
			String typeStr = uri.getAuthority();
			List<String> list = uri.getPathSegments();
			String actionStr = null;
			JSONObject json = null;
			String optionText = null;

			// 種類
			if (list != null && list.size() > 0) {
				actionStr = list.get(0);

				// JSONオプション情報の取得
				if (1 < list.size()) {
					try {
						json = new JSONObject(list.get(1));
					} catch (JSONException e) {
					}
					optionText = TextUtils.join("/",
							list.subList(1, list.size()));
				}
			}

			// 種類による処理の分岐
			if (typeStr != null && actionStr != null) {
				if (typeStr.equals("compass")) {
					activity.compass(actionStr, json);
				} else if (typeStr.equals("accelerometer")) {
					activity.accelerometer(actionStr, json);
				} else if (typeStr.equals("geolocation")) {
					activity.geolocation(actionStr, json);
				} else if (typeStr.equals("barcode")) {
					activity.barcode(actionStr, json);
				} else if (typeStr.equals("applican")) {
					activity.applican(actionStr, json);
				} else if (typeStr.equals("device")) {
					activity.device(actionStr, json, callbackId);
				} else if (typeStr.equals("camera")) {
					activity.camera(actionStr, json, optionText);
				} else if (typeStr.equals("notification")) {
					activity.notification(actionStr, json);
				} else if (typeStr.equals("localNotification")) {
					activity.localNotification(actionStr, json);
				} else if (typeStr.equals("file")) {
					activity.file(actionStr, json, callbackId);
				} else if (typeStr.equals("media")) {
					activity.media(actionStr, json, callbackId);
				} else if (typeStr.equals("contacts")) {
					activity.contacts(actionStr, json, callbackId);
				} else if (typeStr.equals("db")) {
					activity.db(actionStr, json, callbackId);
				} else if (typeStr.equals("simpleStorage")) {
					activity.simpleStorage(actionStr, json, callbackId);
				} else if (typeStr.equals("splashscreen")) {
					activity.splashscreen(actionStr, json, callbackId);
				} else if (typeStr.equals("googleAnalytics")) {
					activity.googleAnalytics(actionStr, json, callbackId);
				} else if (typeStr.equals("console")) {
					activity.console(actionStr, json);
				} else if (typeStr.equals("list")) {
					activity.list(actionStr, json, callbackId);
				} else if (typeStr.equals("video")) {
					activity.video(actionStr, json, callbackId);
				} else if (typeStr.equals("wifi")) {
					activity.wifi(actionStr, json, callbackId);
				} else if (typeStr.equals("popinfo")) {
					activity.popinfo(actionStr, json, callbackId);
				} else if (typeStr.equals("keyboard")) {
					activity.keyboard(actionStr, json, callbackId);
				} else if (typeStr.equals("capture")) {
					activity.capture(actionStr, json, callbackId);
				} else if (typeStr.equals("globalization")) {
					activity.globalization(actionStr, json, callbackId);
				} else if (typeStr.equals("tab")) {
					activity.tab(actionStr, json, callbackId);
				} else if (typeStr.equals("gamesound")) {
					activity.gamesound(actionStr, json, callbackId);
				} else if (typeStr.equals("http")) {
					activity.http(actionStr, json, callbackId);
				} else if (typeStr.equals("appc")) {
					activity.appc(actionStr, json, callbackId);
				} else if (typeStr.equals("purchase")) {
					activity.purchase(actionStr, json, callbackId);
				} else if (typeStr.equals("webSocket")) {
					activity.webSocket(actionStr, json, callbackId);
				} else if (typeStr.equals("slideMenu")) {
					activity.slideMenu(actionStr, json, callbackId);
				} else if (typeStr.equals("bluetooth")) {
					activity.bluetooth(actionStr, json, callbackId);
				} else if (typeStr.equals("webView")) {
					activity.webView(actionStr, json, callbackId);
				} else if (typeStr.equals("launcher")) {
					activity.launcher(actionStr, json, callbackId);
				}
				else if (typeStr.equals("utilities")) {
					activity.utilities(actionStr, json);
				}

			}
			return retVal;
		}
		// localスキームをファイルパスに変換
		else if ("local".equalsIgnoreCase(scheme)) {
			String localPath = activity.resolveLocalPath(UriUtils.getHostAndPath(uri));

			File dstFile = new File(localPath);

			if (dstFile.exists() && dstFile.isFile()) {
				Uri.Builder ub = Uri.fromFile(dstFile).buildUpon();
				ub.encodedQuery(uri.getEncodedQuery());
				ub.encodedFragment(uri.getEncodedFragment());

				uri = ub.build();
				_urlStr = uri.toString();
				scheme = uri.getScheme();
				fragment = uri.getFragment();
				lastPart = uri.getLastPathSegment();
			}
		}
		// On any non-bridge URL, a fragment of APP_WINDOW_CLOSE closes the activity instead of
		// navigating.
		if ("APP_WINDOW_CLOSE".equals(fragment)) {
			activity.finish();
			return retVal;
		}

		// Here callIPlay gets a null view; when it returns true, nothing else is done for this
		// URL.
		if (activity.callIPlay(_urlStr, null)) {
			return true;
		}

		Pattern pattern = null;
		Matcher matcher = null;
		boolean isTarget = false;
		String extension = null;

		// The extension is the last dot and what follows it in the final path segment, e.g.
		// movie.final.MP4 gives .MP4. A segment with no dot leaves extension null, which matches
		// no entry below.
		if (null != lastPart) {
			pattern = Pattern.compile("^(.*[^.]*)(\\.[^.]*)$");
			matcher = pattern.matcher(lastPart);

			if ((true == matcher.find()) && (2 == matcher.groupCount())) {
				extension = matcher.group(2);
			}
		}
		// Matching ignores case. A media extension with a scheme other than file, http or https
		// falls through to the PDF and navigation checks.
		String[] mediaExtensions = {".avi", ".mpg", ".mp4", ".m4v", ".m4a", ".mov", ".aac", ".mp3", ".wav"};
		for (String mediaExtension : mediaExtensions) {
			isTarget = mediaExtension.equalsIgnoreCase(
					extension);
			if (isTarget == true) {
				break;
			}
		}

		if (isTarget == true) {
			// 動画のscheme判別
			if ("file".equalsIgnoreCase(scheme)) {
				// Out-of-scope media is swallowed: true is still returned and nothing is shown.
				if (activity.isUrlAllowedInScope(_urlStr, Scope.SCOPE_DEFAULT)) {
					// Local files get a SurfaceView overlay, with videoPath holding the file and
					// the activity registered as the surface's callback.
					activity.videoPath = uri.getPath();
					activity.videoLayout = new RelativeLayout(activity.instance);
					activity.videoLayout.setBackgroundColor(Color.BLACK);
					activity.rootLayout.addView(activity.videoLayout, activity.app.relativeParamsFloat(0.f, 0.f,
							activity.app.baseWidth, activity.app.baseHeight));
					activity.videoLayout.addView(
							new TouchBlockerView(activity.instance),
							activity.app.relativeParamsFloat(0.f, 0.f, activity.app.baseWidth,
									activity.app.baseHeight));

					activity.videoSurface = new SurfaceView(activity.instance);
					activity.videoLayout
							.addView(activity.videoSurface, activity.app.relativeParamsFloat(0.f, 0.f,
									activity.app.baseWidth, activity.app.baseHeight));
					activity.surfaceHolder = activity.videoSurface.getHolder();
					activity.surfaceHolder.addCallback(activity.instance);
					activity.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					Button closeButton = new Button(activity.instance);
					closeButton.setText("Close");
					closeButton.setOnClickListener(new VideoStopClickListener(this));
					// The close button is 120x40, centred horizontally and placed 60 above the
					// bottom edge, or above the tab bar when it is visible; with a 640x960 base
					// and no tabs it sits at (260, 900).
					activity.videoLayout.addView(closeButton,
							activity.app.relativeParamsFloat(
									(activity.app.baseWidth - 120.0f) / 2.0f,
									activity.app.baseHeight - (AppConfig.tabVisibleFlag ? AppConfig.tabHeight : 0) - 60.0f, 120.0f, 40.0f));
					// Set on every path that opens a player or an external viewer.
					activity.mediaLaunched = true;
				}
				return true;

			} else if ("http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme)) {
				// Remote media streams in a VideoView at its natural size, centred by a full-size
				// LinearLayout, and VideoPreparedListener is attached to it.
				if (activity.isUrlAllowedInScope(_urlStr, Scope.SCOPE_DEFAULT)) {
					activity.videoLayout = new RelativeLayout(activity.instance);
					activity.videoLayout.setBackgroundColor(Color.BLACK);
					activity.rootLayout.addView(activity.videoLayout, activity.app.relativeParamsFloat(0.f, 0.f,
							activity.app.baseWidth, activity.app.baseHeight));
					activity.videoLayout.addView(
							new TouchBlockerView(activity.instance),
							activity.app.relativeParamsFloat(0.f, 0.f, activity.app.baseWidth,
									activity.app.baseHeight));
					LinearLayout ln = new LinearLayout(activity.instance);
					ln.setGravity(Gravity.CENTER);

					activity.videoLayout.addView(ln,	activity.app.relativeParamsFloat(0.f, 0.f, activity.app.baseWidth,
							activity.app.baseHeight));

					activity.videoView = new VideoView(activity.instance);
					ln.addView(
							activity.videoView,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					activity.videoView.setVideoPath(_urlStr);
					activity.videoView
							.setOnPreparedListener(new VideoPreparedListener(activity));
					Button closeButton = new Button(activity.instance);
					closeButton.setText("Close");
					closeButton.setOnClickListener(new VideoPauseClickListener(this));
					activity.videoLayout.addView(
							closeButton,
							activity.app
									.relativeParamsFloat((activity.app.baseWidth - 120.0f) / 2.0f,
											activity.app.baseHeight
													- (AppConfig.tabVisibleFlag ? AppConfig.tabHeight
															: 0) - 60.0f, 120.0f, 40.0f));
					activity.mediaLaunched = true;
				}
				return true;
			}
		}
		// A PDF outside the default scope is ignored but still consumes the navigation.
		if (".pdf".equalsIgnoreCase(extension)) {
			activity.app.trace("is pdf !!");
			if (!activity.isUrlAllowedInScope(_urlStr, Scope.SCOPE_DEFAULT)) {
				return true;
			}
			if ("file".equalsIgnoreCase(scheme)) {
				// A local PDF is copied into private app storage as tmp.pdf, replacing any earlier
				// copy; an empty tmpFile afterwards signals that the copy failed.
				String tmpFile = "tmp.pdf";

				FileInputStream in = null;
				FileOutputStream out = null;

				try {
					String srcFileName = uri.getPath();
					File srcFile = new File(srcFileName);
					in = new FileInputStream(srcFile);

					out = activity.openFileOutput(tmpFile,
							Context.MODE_PRIVATE);
					byte[] buf = new byte[4096];
					int len;
					// read returns -1 only at end of stream, so every chunk read, including an
					// empty one, is written before the loop stops.
					while ((len = in.read(buf)) >= 0) {
						out.write(buf, 0, len);
					}
					out.flush();
				} catch (Exception e) {
					activity.app.trace(e
							.toString());
					tmpFile = "";
				} finally {
					// The two streams are closed in separate try blocks, so a failure closing one
					// still lets the other close.
					try {
						if (out != null) {
							out.close();
						}
					} catch (Exception e) {
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (Exception e) {
					}
				}

				try {
					// Throwing here sends a failed copy to the same alert as a missing viewer app.
					if (tmpFile.length() == 0) {
						// コピーに失敗した (ファイルなし・書き込み不可): 起動できない
						throw new FileNotFoundException(uri.getPath());
					}
					// 非公開のコピーを content:// で読み取りだけ許可して渡す
					Intent pdfIntent = new Intent(
							Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(PdfCopyProvider.CONTENT_URI,
							"application/pdf");
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(pdfIntent);
					activity.mediaLaunched = true;
				} catch (Exception e) {
					DialogUtils.showAlert(
							activity.instance, "Error",
							activity.getResources()
									.getString(
											R.string.LabelCannotLaunchtheapplication));
				}
				return true;
			} else if ("http".equalsIgnoreCase(scheme)
					|| "https".equalsIgnoreCase(scheme)) {
				// A remote PDF is not downloaded; the URL goes straight to whatever app handles
				// it, and an alert is shown if starting it fails.
				try {
					Uri u = Uri.parse(_urlStr);
					Intent i = new Intent(Intent.ACTION_VIEW, u);
					activity.startActivity(i);
					activity.mediaLaunched = true;
				} catch (Exception e) {
					DialogUtils.showAlert(
							activity.instance, "Error",
							activity.getResources()
									.getString(
											R.string.LabelCannotLaunchtheapplication));
				}
				return true;
			}
		}
		// Remaining file and web URLs load in this WebView only when in the default scope, and
		// out-of-scope ones are silently dropped. Before loading, loadingFromHistory is cleared
		// and prepareLoad runs.
		if ("file".equalsIgnoreCase(scheme)
				|| "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			if (_urlStr != null) {
				if (activity.isUrlAllowedInScope(_urlStr, Scope.SCOPE_DEFAULT)) {
					activity.loadingFromHistory = false;
					activity.prepareLoad();
					_view.loadUrl(_urlStr);
				}
			} else {
				retVal = super.shouldOverrideUrlLoading(_view, _urlStr);
			}

		} else {
			// 独自スキームは許可されている場合のみ外部アプリで開く
			if (activity.isUrlAllowedInScope(_urlStr, Scope.SCOPE_URLSCHEME)) {
				activity.launchApp(_urlStr);
			}
		}

		return retVal;
	}

}
