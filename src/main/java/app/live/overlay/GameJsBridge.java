/*
 * Bridges JavaScript in a WebView to the native live-push controller. JavaScript calls
 * JsInterface.invokeHandler with a method name, a JSON or plain-text parameter and a callback id.
 * The name is looked up in methodIds and posted as a Message whose what is that id, with the
 * parameter and callback id in a Bundle. messageHandler then runs on the thread whose looper it
 * was created on, acts on the WXLivePush singleton and answers through ResponseCallback.onResult
 * with the same callback id. Unknown names are posted as id 0 with a prepared error JSON, so every
 * reply leaves from the handler thread.
 */
package app.live.overlay;

import app.awesome.WXLivePush;
import app.garvavex.awesome.LiveUtils;
import garvavex.upload.DeviceInfo;
import garvavex.upload.NetworkUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.audio.AudioCapture;
import com.tencent.wx.gamelive.pusher.RtmpPusher;
import com.tencent.wx.gamelive.render.TextureRender;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameJsBridge {

	/// GameJsBridge context
	public final Context context;
	/**
	 * Receives every reply and must be assigned before any message reaches messageHandler, because
	 * every handled id except 14 and unknown ones calls it.
	 */
	public ResponseCallback callback;

	/**
	 * Instance to expose to the WebView; as an inner class it posts to this bridge's
	 * messageHandler.
	 */
	public JsInterface jsInterface = new JsInterface();
	
	/**
	 * Maps JavaScript method names to the ids handled in messageHandler; the numbers here and the
	 * case labels there must stay in step, and 0 is kept free for prepared replies.
	 */
	public static final Map<String, Integer> methodIds = new HashMap<String, Integer>();

	static {
		methodIds.put("callGame", 1);
		methodIds.put("isWechatInstalled", 2);
		methodIds.put("isAudioRecordGranted", 3);
		methodIds.put("getSystemInfo", 4);
		methodIds.put("setMicMute", 5);
		methodIds.put("setSize", 6);
		methodIds.put("setTouchPassthrough", 7);
		methodIds.put("setMediaFormat", 8);
		methodIds.put("setWebViewFocusable", 9);
		methodIds.put("setScrollRange", 10);
		methodIds.put("setExtraSetting", 11);
		methodIds.put("setSEI", 12);
		methodIds.put("getHeadsetState", 13);
		methodIds.put("log", 14);
		methodIds.put("uploadLog", 15);
		methodIds.put("closeActivityWebView", 16);
		methodIds.put("openLiveWebView", 17);
	}

	/**
	 * Handles bridge requests by their id from methodIds; id 0 delivers a prepared result to the callback.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i("WxGameJsBridge", "WxGameJsBridge handleMessage");
			// Every message carries a Bundle with param and callbackid, filled in by
			// invokeHandler.
			Bundle bundle = (Bundle) msg.obj;
			String param;
			long callbackId;
			switch (msg.what) {
			// Id 0 carries a ready reply, such as the unsupported-method error, and forwards it
			// unchanged.
			case 0:
				callback.onResult(bundle.getString("param"), bundle.getLong("callbackid"));
				return;
			case 1:
				WXLivePush.getInstance().invokeGame(bundle.getString("param"));
				break;
			case 2:
				Context context = GameJsBridge.this.context;
				PackageInfo info = null;
				try {
					// A missing package throws NameNotFoundException and leaves info null, so
					// installed becomes false instead of the call failing.
					info = context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				boolean installed = info != null;
				JSONObject installedResult = new JSONObject();
				try {
					installedResult.put("isWechatInstalled", installed);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onResult(installedResult.toString(), bundle.getLong("callbackid"));
				return;
			case 3:
				JSONObject grantedResult = new JSONObject();
				try {
					grantedResult.put("isAudioRecordGranted", WXLivePush.getInstance().recordPermissionGranted);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onResult(grantedResult.toString(), bundle.getLong("callbackid"));
				return;
			case 4:
				String model = DeviceInfo.model;
				String osName = "Android";
				String osVersion = android.os.Build.VERSION.RELEASE;
				int osApi = android.os.Build.VERSION.SDK_INT;
				// Builds for example "Android 13 / API-33" for release 13 on SDK 33.
				String os = String.format(Locale.getDefault(),
						"%s %s / API-%d",
						osName,
						osVersion,
						osApi);
				ActivityManager manager = (ActivityManager) GameJsBridge.this.context.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(outInfo);
				// Converts bytes to decimal megabytes with integer division, e.g. 3,900,000,000
				// bytes gives 3900.
				long totalMemorySize = outInfo.totalMem / 1000000;

				JSONObject systemInfo = new JSONObject();
				try {
					systemInfo.put("deviceModel", model);
					systemInfo.put("hardware", TextureRender.getRenderer());
					systemInfo.put("operatingSystem", os);
					systemInfo.put("systemMemorySize", totalMemorySize);
					systemInfo.put("netType", NetworkUtil.getNetworkType(GameJsBridge.this.context));
					systemInfo.put("osType", 2);
					systemInfo.put("osVersion", osVersion);
					systemInfo.put("apiLevel", osApi);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("WxGameJsBridge", "REQ_JS_GetSystemInfo: " + systemInfo.toString());
				callback.onResult(systemInfo.toString(), bundle.getLong("callbackid"));
				return;
			case 5:
				param = bundle.getString("param");
				boolean mute = false;
				try {
					JSONObject micMuteParam = new JSONObject(param);
					// Any positive mute value mutes, e.g. 1 or 2, while 0 or a negative value
					// unmutes; a missing key throws and the reply is false.
					mute = micMuteParam.getInt("mute") > 0;
					WXLivePush livePush = WXLivePush.getInstance();
					// The flag is stored even when the capture below is not switched.
					livePush.muted = mute;
					AudioCapture audioCapture = livePush.audioCapture;
					// voice capture is only switched when recording is permitted
					if (audioCapture != null && livePush.recordPermissionGranted) {
						if (mute) {
							audioCapture.disableVoiceAudio();
						} else {
							audioCapture.enableVoiceAudio();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 6:
				param = bundle.getString("param");
				try {
					JSONObject sizeParam = new JSONObject(param);
					int width = sizeParam.getInt("width");
					int height = sizeParam.getInt("height");

					LiveControllerView view = WXLivePush.getInstance().widgetHolder;
					// Resizing touches views, so it is posted to the UI thread of the widget's
					// context, which must be an Activity; without a widget nothing changes and the
					// reply is still true.
					if (view != null && view.context != null && view.container != null) {
						((Activity) view.context).runOnUiThread(new SetSizeTask(view, width, height));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 7:
				param = bundle.getString("param");
				try {
					JSONObject passthroughParam = new JSONObject(param);
					int enable = passthroughParam.getInt("enable");
					// A positive enable needs a reservedRect object with all four edges, and a
					// missing edge throws and answers false; the rect is applied only when a
					// widget exists.
					if (enable > 0) {
						JSONObject reservedRect = passthroughParam.getJSONObject("reservedRect");
						int left = reservedRect.getInt("left");
						int top = reservedRect.getInt("top");
						int right = reservedRect.getInt("right");
						int bottom = reservedRect.getInt("bottom");
						
						WXLivePush livePush = WXLivePush.getInstance();
						Rect rect = new Rect(left, top, right, bottom);
						LiveControllerView lockView = livePush.widgetHolder;
						if (lockView != null) {
							livePush.updateWidgetRect(true, rect);
						}
					} else {
						// Enable of 0 or below clears the reserved area by passing null.
						LiveControllerView view = WXLivePush.getInstance().widgetHolder;
						if (view != null) {
							WXLivePush.getInstance().updateWidgetRect(false, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 8:
				param = bundle.getString("param");
				try {
					JSONObject mediaFormat = new JSONObject(param);
					// Every field is optional and absent keys fall back to these defaults, e.g. an
					// empty object {} gives 720, 2000, 30 fps, gop 2, 16000 Hz and mix factor
					// 0.125; only unparsable JSON answers false.
					int resolution = mediaFormat.optInt("resolution", 720);
					int bitrate = mediaFormat.optInt("bitrate", 2000);
					int fps = mediaFormat.optInt("fps", 30);
					int gop = mediaFormat.optInt("gop", 2);
					int audioPreProcess = mediaFormat.optInt("audio_preprocess_flag", 0);
					int sampleRate = mediaFormat.optInt("sample_rate", 16000);
					float gameMixFactor = (float) mediaFormat.optDouble("game_mix_factor", 0.125);
					int readFbo = mediaFormat.optInt("read_fbo", -1);
                    boolean srgb = mediaFormat.optBoolean("srgb", false);
                    boolean vocalEnhance = mediaFormat.optBoolean("vocal_enhance", false);
                    boolean gvoiceLiveMode = mediaFormat.optBoolean("enable_gvoice_live_mode", false);
					Log.i("WxGameJsBridge",
							"videoResolution: " + resolution + "  videoBitrate: " + bitrate + " videoFps:" + fps + " gop:" + gop + " gameMixFactor："
									+ gameMixFactor + " sampleRate: " + sampleRate + " vocalEnhance:" + vocalEnhance + " gvoiceLiveMode:" + gvoiceLiveMode);
					WXLivePush.getInstance().updateLiveParams(resolution, bitrate, fps, gop, gameMixFactor, sampleRate, audioPreProcess, readFbo, srgb, vocalEnhance, gvoiceLiveMode);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 9:
				param = bundle.getString("param");
				try {
					JSONObject paramObject = new JSONObject(param);
					// Only exactly 1 counts as focusable, so 2 and 0 both give false.
					boolean focusable = paramObject.getInt("focusable") == 1;
					Log.i("WxGameJsBridge", "setWebViewFocusable  focusable" + focusable);
					WXLivePush.getInstance().setWebViewFocusable(focusable);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 10:
				param = bundle.getString("param");
				try {
					JSONObject scrollRangeParam = new JSONObject(param);
					// Unlike setTouchPassthrough, enable here must be a JSON boolean or its string
					// form; a number makes getBoolean throw and the reply is false.
					boolean enable = scrollRangeParam.getBoolean("enable");
					if (enable) {
						JSONObject scrollRect = scrollRangeParam.getJSONObject("scrollRect");
						int left = scrollRect.getInt("left");
						int top = scrollRect.getInt("top");
						int right = scrollRect.getInt("right");
						int bottom = scrollRect.getInt("bottom");

						WXLivePush.getInstance().updateWebViewRect(true, new Rect(left, top, right, bottom));
					} else {
						WXLivePush.getInstance().updateWebViewRect(false, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 11:
				param = bundle.getString("param");
				Log.i("WxGameJsBridge", "setExtraSetting  param:" + param);

				WXLivePush settingPush = WXLivePush.getInstance();
				// The raw string is kept on the controller even when no pusher exists yet, and is
				// also handed to the pusher when there is one.
				settingPush.extraSetting = param;
				RtmpPusher settingPusher = settingPush.rtmpPusher;
				if (settingPusher != null) {
					settingPusher.setExtraSetting(param);
				}
				break;
			case 12:
				param = bundle.getString("param");
				Log.i("WxGameJsBridge", "setSEI  param:" + param);

				WXLivePush seiPush = WXLivePush.getInstance();
				// the SEI payload arrives base64 encoded; invalid input is logged and answered false
				byte[] sei = null;
				try {
					sei = Base64.decode(param, Base64.DEFAULT);
				} catch (IllegalArgumentException e) {
					Log.i("WXGarvaVex.WXLivePush", "invalid sei");
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				if (sei != null) {
					RtmpPusher seiPusher = seiPush.rtmpPusher;
					if (seiPusher != null) {
						// Decoded bytes become a String with the platform default charset before
						// sending; without a pusher the SEI is dropped but the reply is still
						// true.
						seiPusher.sendSEI(new String(sei));
					}
				}
				break;
			case 13:
				// Passes -1 rather than a state read here, and the reply is true in every case.
				WXLivePush.getInstance().sendHeadsetState(-1);
				break;
			case 14:
				param = bundle.getString("param");
				try {
					JSONObject logParam = new JSONObject(param);
					String logMsg = logParam.getString("msg");
					Log.i("WxGameJsBridge", "JS Log: " + logMsg);
					// Logging never answers the callback, either on success or on malformed input.
					return;

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			case 15:
				param = bundle.getString("param");

				try {
					JSONObject logParam = new JSONObject(param);
					String startTime = logParam.getString("startTime");
					String endTime = logParam.getString("endTime");

					// Both times are turned into seconds by LiveUtils.parseTimeToSeconds; upload
					// happens only once the ilink layer is initialised, otherwise nothing is sent
					// and the reply is still true.
					int startTimeSeconds = LiveUtils.parseTimeToSeconds(startTime);
					int endTimeSeconds = LiveUtils.parseTimeToSeconds(endTime);

					if (WXLivePush.getInstance().ilinkInited) {
						IlinkliveInstance.getInstance().ilinklive.uploadLogfiles(startTimeSeconds, endTimeSeconds);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					callback.onResult("false", bundle.getLong("callbackid"));
					return;
				}
				break;
			case 16:
				WXLivePush.getInstance().closeActivityWebView();
				break;
			case 17:
				Log.i("WxGameJsBridge", "h5 require to open LiveWebview");
				param = bundle.getString("param");
				String url = "";
				try {
					JSONObject jsonParam = new JSONObject(param);
					// A missing liveUrl or an unparsable param leaves url empty, which keeps the
					// current URL; the widget is shown in every case.
					url = jsonParam.optString("liveUrl", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!"".equals(url)) {
					WXLivePush.getInstance().setLiveUrl(url);
				}

				WXLivePush.getInstance().showLiveWidget();
				break;
			default:
				// Unknown ids end without any reply.
				return;
			}
			// Commands that leave the switch with break reach here and answer true; paths that
			// return have already replied or stay silent on purpose.
			callback.onResult("true", bundle.getLong("callbackid"));
		}
	};

	/**
	 * Receives the result of a bridge call together with its callback id.
	 */
	public interface ResponseCallback {

		void onResult(String message, long callbackId);
	}

	/**
	 * The context must supply a package manager and the activity service for ids 2 and 4.
	 */
	public GameJsBridge(Context context) {
		this.context = context;
	}

	/**
	 * Called from JavaScript; forwards each call to the message handler.
	 */
	public class JsInterface {

		@JavascriptInterface
		public void invokeHandler(String methodName, String param, long callbackId) {
			Log.i("WxGameJsBridge", "invokeHandler: " + methodName + ", para: " + param + ", callbackid: " + callbackId);
			if (methodIds.containsKey(methodName)) {
				Message msg = new Message();
				msg.what = methodIds.get(methodName);
				Bundle bundle = new Bundle();
				bundle.putString("param", param);
				bundle.putLong("callbackid", callbackId);
				msg.obj = bundle;
				messageHandler.sendMessage(msg);
			} else {
				// The error JSON has err_code -1 and an err_msg naming the method, e.g. for "foo"
				// the message ends in ":foo".
				JSONObject errorInfo = new JSONObject();
				try {
					errorInfo.put("err_code", -1);
					errorInfo.put("err_msg", "Not supported this function yet:" + methodName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// report the error back through the handler as a plain result
				Message msg = new Message();
				// Id 0 makes handleMessage pass param straight to the callback.
				msg.what = 0;

				Bundle bundle = new Bundle();
				bundle.putLong("callbackid", callbackId);
				bundle.putString("param", errorInfo.toString());
				msg.obj = bundle;

				messageHandler.sendMessage(msg);
			}
		}
	}
}
