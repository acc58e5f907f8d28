package work.seelive.photos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does, and calls the plugin as Capacitor's JavaScript does. */
final class WebPart {
  private static final String ANSWER = "window.Capacitor.fromNative(";
  final MainActivity activity;
  final WebView webView;
  private int lastId;

  WebPart() {
    // The device's WebView provider, which the bridge checks for a recent version at start.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.webview";
    provider.versionName = "133.0.6943.137";
    ShadowWebView.setCurrentWebViewPackage(provider);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("work.seelive.photos");
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts a call to the bridge's message handler and returns its callback id. */
  String post(String method, String options) throws Exception {
    String id = String.valueOf(++lastId);
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", "PhotoLibrary").put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return id;
  }

  /** What the bridge hands back to the web view for the call, or null when nothing came. */
  JSONObject answer(String id) throws Exception {
    String mark = "\"callbackId\":\"" + id + "\"";
    until(() -> lastScript().contains(mark));
    String js = lastScript();
    return js.contains(mark) ? new JSONObject(js.substring(ANSWER.length(), js.length() - 1)) : null;
  }

  private String lastScript() {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    return js != null && js.startsWith(ANSWER) ? js : "";
  }

  /** Runs the main looper until the condition holds, for up to five seconds. */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }
}
