/*
 * Drives the plugin's permission and background upload calls through WebPart and checks what the
 * Android side does in response. For permission calls, the test waits for the dialog the call
 * opens and replays the system's answer to the activity. The upload calls start, update and stop
 * UploadService. The test reads the service's notification, wake lock and Wi-Fi lock back from
 * Robolectric shadows. The fields are built for each test instance, so every test starts from a
 * freshly launched activity.
 */
package work.seelive.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndUploadTest {
  private final WebPart app = new WebPart();
  /**
   * Granting permissions and reading which services were started or stopped both go through this
   * shadow of the application.
   */
  private final ShadowApplication application = shadowOf(app.activity.getApplication());
  private final ShadowNotificationManager notifications =
      shadowOf(app.activity.getSystemService(NotificationManager.class));

  /** Calls the method, answers the permission dialog that it opens as the user would, and returns
   *  the permissions asked for and the call's answer. */
  private String answerDialog(String method, boolean grant) throws Exception {
    ShadowActivity activity = shadowOf(app.activity);
    String id = app.post(method, "{}");
    // post returns before the dialog opens, so the main looper is run until a started-for-result
    // intent shows up.
    WebPart.until(() -> activity.peekNextStartedActivityForResult() != null);
    Intent dialog = activity.getNextStartedActivityForResult().intent;
    String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    // Every asked permission gets the same answer. On a grant, the shadow also records the
    // permissions as held, so later checks by the plugin see them.
    int[] results = new int[asked.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) application.grantPermissions(asked);
    // Delivers the answer the way the system's permission screen does: an activity result carrying
    // the names and one result for each name.
    activity.receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    // The names go through a TreeSet, so the text is sorted and has no duplicates, e.g.
    // "[android.permission.READ_MEDIA_IMAGES, android.permission.READ_MEDIA_VIDEO] true".
    return new TreeSet<>(Arrays.asList(asked)) + " " + app.answer(id).getJSONObject("data").getBoolean("granted");
  }

  /** The notification's text and progress bar. */
  private static String shown(Notification n) {
    // Missing progress extras read as 0, so a notification without a bar shows as "text 0/0".
    return n.extras.get(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
        + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
  }

  @Test
  public void requestPermissionAsksForPhotosAndVideosUntilGranted() throws Exception {
    String media = "[android.permission.READ_MEDIA_IMAGES, android.permission.READ_MEDIA_VIDEO] ";
    // A denied answer resolves false and leaves the permissions unheld, so the next call opens the
    // dialog again.
    assertEquals(media + false, answerDialog("requestPermission", false));
    assertEquals(media + true, answerDialog("requestPermission", true));
    // Once held, the call resolves at once, with no dialog to answer.
    assertTrue(app.call("requestPermission", "{}").getJSONObject("data").getBoolean("granted"));
  }

  @Test
  public void requestNotificationsAsksForThePermission() throws Exception {
    assertEquals("[android.permission.POST_NOTIFICATIONS] true", answerDialog("requestNotifications", true));
  }

  @Test
  public void theUploadNotificationFollowsStartUpdateAndStop() throws Exception {
    application.grantPermissions("android.permission.POST_NOTIFICATIONS");
    app.call("bgStart", "{\"title\":\"T\",\"text\":\"1 of 4\",\"progress\":1,\"max\":4}");
    // bgStart only records a start request. The test builds the service from the recorded intent
    // and runs create and startCommand itself.
    ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
        application.getNextStartedService()).create().startCommand(0, 1);
    Notification n = notifications.getNotification(UploadService.NOTIF_ID);
    assertEquals("upload T 1 of 4 1/4", n.getChannelId() + " " + n.extras.get(Notification.EXTRA_TITLE) + " " + shown(n));
    // The service runs in the foreground with the data sync type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    ShadowWifiManager wifi = shadowOf(app.activity.getApplication().getSystemService(WifiManager.class));
    // While the service runs, it holds the wake lock and one active Wi-Fi lock.
    assertEquals("true 1", wakeLock.isHeld() + " " + wifi.getActiveLockCount());

    app.call("bgUpdate", "{\"text\":\"2 of 4\",\"progress\":2,\"max\":4}");
    // bgUpdate replaces the notification under the same id instead of adding one, so the manager
    // still holds a single notification.
    assertEquals("1 2 of 4 2/4", notifications.size() + " " + shown(notifications.getNotification(UploadService.NOTIF_ID)));

    app.call("bgStop", "{\"text\":\"done\"}");
    // bgStop asks for the service to stop. Destroying it here then lets the locks be checked as
    // released.
    assertEquals(UploadService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals("false 0", wakeLock.isHeld() + " " + wifi.getActiveLockCount());
    // The final notice uses the next id, so it stays apart from the ongoing one. It has no bar and
    // is not ongoing, so the user can dismiss it.
    Notification done = notifications.getNotification(UploadService.NOTIF_ID + 1);
    assertEquals("done 0/0 ongoing false", shown(done) + " ongoing " + ((done.flags & Notification.FLAG_ONGOING_EVENT) != 0));
  }

  @Test
  public void withoutProgressOrTextTheBarAndTheFinalNoticeAreLeftOut() throws Exception {
    app.call("bgUpdate", "{\"text\":\"waiting\"}");
    // With text but no progress or max, the bar reads 0/0.
    assertEquals("waiting 0/0", shown(notifications.getNotification(UploadService.NOTIF_ID)));
    application.grantPermissions("android.permission.POST_NOTIFICATIONS");
    app.call("bgStop", "{\"text\":\"done\"}");
    app.call("bgStop", "{}");
    // After a stop with text followed by a stop without text, no final notice is left under the
    // next id.
    assertNull(notifications.getNotification(UploadService.NOTIF_ID + 1));
  }

  @Test
  public void theStopActionStopsTheServiceWithoutANotification() {
    ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
        new Intent(UploadService.ACTION_STOP)).create().startCommand(0, 1);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals(0, notifications.size());
  }
}
