/*
 * Runs a foreground service that keeps the process alive during uploads, shows an upload
 * notification, and holds a partial wake lock and a high-performance Wi-Fi lock. Each start intent
 * carries title, text and progress; onStartCommand rebuilds the notification and calls
 * startForeground every time but acquires the locks only once. onDestroy releases both locks. The
 * static build method is shared with PhotoLibraryPlugin so in-place updates and completion notices
 * use the same channel and layout.
 */
package work.seelive.photos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * إشعار رفع: foreground service يُبقي التطبيق حيّاً في الخلفية
 * (يمنع قتل النظام أثناء الرفع) + WakeLock + WifiLock، ويُحدّث شريط
 * الإشعار بالتقدّم.
 */
public class UploadService extends Service {
  static final String CHANNEL = "upload";
  /**
   * Also used by PhotoLibraryPlugin for in-place updates, with the next id reserved for the
   * completion notice.
   */
  static final int NOTIF_ID = 42;
  static final String ACTION_STOP = "work.seelive.photos.STOP";

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop action ends the service without calling startForeground; a null intent falls back to
    // default title, text and no progress bar.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String title = intent != null && intent.hasExtra("title") ? intent.getStringExtra("title") : "صوري";
    String text = intent != null && intent.hasExtra("text") ? intent.getStringExtra("text") : "عم أرفع…";
    int progress = intent != null ? intent.getIntExtra("progress", -1) : -1;
    int max = intent != null ? intent.getIntExtra("max", 100) : 100;

    Notification n = build(this, title, text, progress, max, true);
    // API 34+ requires passing a foreground service type to startForeground.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIF_ID, n);
    }
    // WakeLock + WifiLock: يمنعان النظام من إيقاف المعالج/الشبكة أثناء
    // الرفع في الخلفية. يُحرَّر WakeLock تلقائياً بعد 6 ساعات كحدّ أمان ضدّ التسرّب.
    if (wakeLock == null) {
      // Acquired only while no wake lock exists, so repeated starts for progress updates do not
      // stack locks; the wake lock times out after 21600000 ms (6 hours), while the Wi-Fi lock is
      // held until onDestroy.
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "photos:upload");
      wakeLock.acquire(6 * 60 * 60 * 1000L);
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "photos:upload");
      wifiLock.acquire();
    }
    // If the process is killed, the system does not recreate the service; uploads must call
    // bgStart again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The isHeld checks skip locks already released, such as a wake lock whose timeout expired,
    // since releasing an unheld wake lock throws.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    wakeLock = null;
    wifiLock = null;
    super.onDestroy();
  }

  static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      // Created only when absent; low importance shows the notification without sound.
      if (nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel ch = new NotificationChannel(
            CHANNEL, "رفع الصور", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("تقدّم رفع الصور للسيرفر");
        nm.createNotificationChannel(ch);
      }
    }
  }

  /**
   * ongoing true marks the upload notification as not swipeable, false makes the completion notice
   * dismissible; a negative progress omits the bar.
   */
  static Notification build(Context ctx, String title, String text, int progress, int max, boolean ongoing) {
    ensureChannel(ctx);
    Intent open = new Intent(ctx, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Tapping opens MainActivity, SINGLE_TOP reusing an instance already on top; FLAG_IMMUTABLE is
    // required for PendingIntents on API 31+.
    PendingIntent openPi = PendingIntent.getActivity(ctx, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(openPi)
        .setOngoing(ongoing)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_LOW);
    if (progress >= 0) b.setProgress(max, progress, false);
    return b.build();
  }
}
