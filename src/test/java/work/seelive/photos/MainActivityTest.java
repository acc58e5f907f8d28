/*
 * Boots the app through WebPart as the launcher would, then checks three things: the bridge loaded
 * its own app URL into the web view, the bridge's local server answers that URL with the page
 * carrying the expected title, and the PhotoLibrary plugin is registered.
 */
package work.seelive.photos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startOpensTheAppPageFromAssetsWithThePluginRegistered() throws Exception {
    WebPart app = new WebPart();
    assertTrue(app.activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    Bridge bridge = app.activity.getBridge();
    // The shadow records the last loadUrl call, so this is the address the bridge opened at start.
    String url = shadowOf(app.webView).getLastLoadedUrl();
    assertEquals(bridge.getAppUrl(), url);
    // Asks the local server directly for the root path, as the web view would, and reads the whole
    // response body as UTF-8.
    String page = new String(bridge.getLocalServer().shouldInterceptRequest(get(url + "/"))
        .getData().readAllBytes(), UTF_8);
    assertTrue(page, page.contains("<title>صوري</title>"));
    assertNotNull(bridge.getPlugin("PhotoLibrary"));
    System.out.println("Loaded " + url + " from assets/public, title "
        + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + "; plugin PhotoLibrary registered");
  }

  /**
   * A minimal main-frame GET with no headers, which the local server accepts as a page request.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
