/*
 * Registers the photo library plugin with the Capacitor bridge before the bridge activity
 * initializes.
 */
package work.seelive.photos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PhotoLibraryPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
