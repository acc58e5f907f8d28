// Stand-in for the system's confirmation of a media delete (API 30+). On a device,
// MediaStore.createDeleteRequest asks the media provider for a PendingIntent to the system's
// confirmation screen. Robolectric's media provider has no `call`, so this one makes that
// PendingIntent itself, with the uris to delete. Started for a result, it is only recorded; the
// user's answer goes back to the activity under its request code.
package host;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.class)
public class ShadowDeleteRequest extends ShadowMediaStore {
  @Implementation(minSdk = Build.VERSION_CODES.R)
  protected static PendingIntent createDeleteRequest(ContentResolver resolver, Collection<Uri> uris) {
    Intent confirm = new Intent("host.action.CONFIRM_DELETE")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
    return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, confirm,
        PendingIntent.FLAG_IMMUTABLE);
  }
}
