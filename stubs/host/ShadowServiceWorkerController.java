// Stand-in for the device's WebView provider, which Robolectric does not have: Capacitor's Bridge
// asks it for the service worker controller at start. No service worker ever runs here, so this
// one has no settings and lets the client go.
package host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
