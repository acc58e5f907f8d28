/*
 * Exposes native media-library operations to the web layer: permission prompts, listing images and
 * videos from MediaStore, reading file slices as base64, producing thumbnails, deleting items, and
 * driving the upload foreground service and its notifications. Media permission is checked through
 * an alias chosen by API level, and list rejects without it. On API 30+ deletion is asynchronous:
 * delete stores the pending call and count in fields, and handleOnActivityResult resolves it when
 * the consent dialog returns. bgUpdate posts under UploadService's notification id to replace it
 * in place, while bgStop uses the next id for a separate completion notice.
 */
package work.seelive.photos;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * واجهة أندرويد الأصلية لاستكشاف مكتبة الهاتف.
 */
@CapacitorPlugin(
    name = "PhotoLibrary",
    permissions = {
        @Permission(alias = "media", strings = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}),
        @Permission(alias = "storage", strings = {"android.permission.READ_EXTERNAL_STORAGE"}),
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
    },
    requestCodes = {PhotoLibraryPlugin.RC_DELETE}
)
public class PhotoLibraryPlugin extends Plugin {

  // Picks the alias declared in the annotation: API 33+ grants image and video access through the
  // newer media permissions, older versions through the single storage permission.
  private String alias() {
    return Build.VERSION.SDK_INT >= 33 ? "media" : "storage";
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    // An existing grant resolves immediately without a dialog; otherwise the prompt's outcome
    // arrives in permissionCallback.
    if (getPermissionState(alias()) == PermissionState.GRANTED) {
      call.resolve(new JSObject().put("granted", true));
      return;
    }
    // The last argument must equal the name of the @PermissionCallback method, because Capacitor
    // looks the callback up by that string.
    requestPermissionForAlias(alias(), call, "permissionCallback");
  }

  @PermissionCallback
  private void permissionCallback(PluginCall call) {
    // Re-reads the state after the prompt, so a denial or dismissal resolves with granted false
    // instead of rejecting the call.
    boolean ok = getPermissionState(alias()) == PermissionState.GRANTED;
    call.resolve(new JSObject().put("granted", ok));
  }

  @PluginMethod
  public void list(PluginCall call) {
    if (getPermissionState(alias()) != PermissionState.GRANTED) {
      call.reject("no permission");
      return;
    }
    // Read as a long from the raw data, because a millisecond epoch does not fit in an int; 0 sets
    // no lower bound.
    long sinceMs = call.getData().optLong("sinceMs", 0L);
    boolean includeVideo = call.getBoolean("includeVideo", true);

    ContentResolver resolver = getContext().getContentResolver();
    // The combined Files collection returns images and videos from one cursor, and MEDIA_TYPE in
    // the selection narrows the rows.
    Uri collection = MediaStore.Files.getContentUri("external");

    // The loop reads columns by position (0 is _ID, 9 MEDIA_TYPE, 10 the path column), so
    // reordering or inserting entries here must update every c.getX(n) index below.
    String[] projection = new String[]{
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        // RELATIVE_PATH exists from API 29; below it the file path column holds the location.
        Build.VERSION.SDK_INT >= 29 ? MediaStore.Files.FileColumns.RELATIVE_PATH : MediaStore.Files.FileColumns.DATA
    };

    // Images are always matched and videos are OR-ed in only when includeVideo is true; the
    // parentheses added on the next statement keep that OR from binding to the AND clauses.
    String mediaSel = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    if (includeVideo) {
      mediaSel += " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }
    // DATE_TAKEN holds milliseconds and DATE_ADDED seconds, so the cutoff is bound once in each
    // unit; a row passes if either date reaches it, and zero-size rows are excluded.
    String selection = "(" + mediaSel + ") AND " + MediaStore.Files.FileColumns.SIZE + " > 0"
        + " AND (" + MediaStore.Files.FileColumns.DATE_TAKEN + " >= ? OR "
        + MediaStore.Files.FileColumns.DATE_ADDED + " >= ?)";
    // Example: sinceMs 1700000000500 binds 1700000000500 for DATE_TAKEN and 1700000000 for
    // DATE_ADDED, the division dropping the sub-second remainder.
    String[] args = new String[]{String.valueOf(sinceMs), String.valueOf(sinceMs / 1000)};
    // Newest first by capture time: NULLIF turns a DATE_TAKEN of 0 into NULL, so COALESCE falls
    // back to DATE_ADDED scaled to milliseconds and both keys compare in one unit.
    String sort = "COALESCE(NULLIF(" + MediaStore.Files.FileColumns.DATE_TAKEN + ",0),"
        + MediaStore.Files.FileColumns.DATE_ADDED + "*1000) DESC";

    JSArray items = new JSArray();
    // try-with-resources closes the cursor even when building the JSON throws; a null cursor
    // leaves the item list empty instead of failing.
    try (Cursor c = resolver.query(collection, projection, selection, args, sort)) {
      if (c != null) {
        while (c.moveToNext()) {
          long id = c.getLong(0);
          int mediaType = c.getInt(9);
          boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
          // The Files _ID is appended to the Images or Videos collection by media type; these
          // content URIs are what readChunk, thumbnail and delete later receive.
          Uri content = ContentUris.withAppendedId(
              isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              id);
          long takenMs = c.getLong(4);
          long addedMs = c.getLong(5) * 1000L;
          long modMs = c.getLong(6) * 1000L;
          String mime = c.getString(2);
          // A missing MIME type defaults by media type, so every item carries a non-null mime.
          if (mime == null) mime = isVideo ? "video/mp4" : "image/jpeg";

          JSObject o = new JSObject();
          o.put("id", String.valueOf(id));
          o.put("uri", content.toString());
          o.put("name", c.getString(1));
          o.put("mime", mime);
          o.put("size", c.getLong(3));
          // Times are reported in milliseconds, and a zero capture or modification time falls back
          // to the added time, e.g. DATE_TAKEN 0 with DATE_ADDED 1700000000 gives takenAt
          // 1700000000000.
          o.put("takenAt", takenMs > 0 ? takenMs : addedMs);
          o.put("modifiedAt", modMs > 0 ? modMs : addedMs);
          o.put("width", c.getInt(7));
          o.put("height", c.getInt(8));
          // Holds a directory relative to the storage volume on API 29+, but the full file path on
          // older versions.
          o.put("path", c.getString(10));
          o.put("isVideo", isVideo);
          items.put(o);
        }
      }
    } catch (Exception e) {
      // Any query or column error rejects the whole call, discarding items already collected.
      call.reject("query failed: " + e.getMessage());
      return;
    }
    call.resolve(new JSObject().put("items", items));
  }

  /**
   * يقرأ شريحة من ملف محلي (content/file URI) ويُعيدها base64،
   * فلا يُحمَّل الملف كاملاً في الذاكرة.
   */
  @PluginMethod
  public void readChunk(PluginCall call) {
    String uriStr = call.getString("uri");
    long offset = call.getData().optLong("offset", 0L);
    // offset and length are in bytes, the length defaulting to 4 MiB; a chunk shorter than length
    // means the stream ended, and empty data means offset was at or past the end.
    int length = call.getInt("length", 4 * 1024 * 1024);
    if (uriStr == null) { call.reject("uri required"); return; }
    // Each call reopens the stream and skips from the start, so later chunks cost more skipping
    // than earlier ones.
    try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(uriStr))) {
      if (in == null) { call.reject("cannot open"); return; }
      long skipped = 0;
      while (skipped < offset) {
        long s = in.skip(offset - skipped);
        // skip may return 0 without reaching the end; reading one byte tells end of stream (stop)
        // apart from a stalled skip (advance by one), e.g. offset 10 with skip always returning 0
        // reads ten single bytes.
        if (s <= 0) { if (in.read() < 0) break; s = 1; }
        skipped += s;
      }
      byte[] buf = new byte[length];
      int read = 0, r;
      while (read < length && (r = in.read(buf, read, length - read)) >= 0) read += r;
      // Only the bytes actually read are encoded; NO_WRAP keeps the base64 free of line breaks.
      String b64 = Base64.encodeToString(buf, 0, read, Base64.NO_WRAP);
      call.resolve(new JSObject().put("data", b64));
    } catch (Exception e) {
      call.reject("read failed: " + e.getMessage());
    }
  }

  // ===== إشعار رفع دائم + حماية من قتل النظام =====

  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // Below API 33 posting notifications needs no runtime permission, so the call resolves granted
    // true without prompting.
    if (Build.VERSION.SDK_INT >= 33
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "notifCallback");
      return;
    }
    call.resolve(new JSObject().put("granted", true));
  }

  @PermissionCallback
  private void notifCallback(PluginCall call) {
    call.resolve(new JSObject().put("granted",
        getPermissionState("notifications") == PermissionState.GRANTED));
  }

  // Carries the notification fields for onStartCommand; progress -1 means no progress bar, since
  // UploadService.build only sets one for values of 0 or more.
  private Intent svcIntent(PluginCall call) {
    Intent i = new Intent(getContext(), UploadService.class);
    i.putExtra("title", call.getString("title", "صوري"));
    i.putExtra("text", call.getString("text", "عم أرفع…"));
    i.putExtra("progress", call.getInt("progress", -1));
    i.putExtra("max", call.getInt("max", 100));
    return i;
  }

  @PluginMethod
  public void bgStart(PluginCall call) {
    try {
      // API 26+ requires startForegroundService, after which the service must call
      // startForeground, which onStartCommand does on each start; calling bgStart while running
      // redelivers new fields to it.
      if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(svcIntent(call));
      else getContext().startService(svcIntent(call));
      call.resolve();
    } catch (Exception e) {
      call.reject("cannot start service: " + e.getMessage());
    }
  }

  @PluginMethod
  public void bgUpdate(PluginCall call) {
    try {
      NotificationManager nm = (NotificationManager)
          getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
      // Reposting under NOTIF_ID replaces the service's ongoing notification in place, updating
      // progress without another service start.
      nm.notify(UploadService.NOTIF_ID, UploadService.build(getContext(),
          call.getString("title", "صوري"), call.getString("text", ""),
          call.getInt("progress", -1), call.getInt("max", 100), true));
      call.resolve();
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  @PluginMethod
  public void bgStop(PluginCall call) {
    try {
      // Stopping the service runs its onDestroy, which releases the wake and Wi-Fi locks.
      getContext().stopService(new Intent(getContext(), UploadService.class));
      NotificationManager nm = (NotificationManager)
          getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
      String done = call.getString("text", null);
      boolean canNotify = Build.VERSION.SDK_INT < 33
          || getPermissionState("notifications") == PermissionState.GRANTED;
      // With a final text and permission, a dismissible completion notice goes under NOTIF_ID + 1,
      // apart from the ongoing id; otherwise any earlier completion notice there is cancelled.
      if (done != null && canNotify) {
        nm.notify(UploadService.NOTIF_ID + 1, UploadService.build(getContext(),
            call.getString("title", "صوري"), done, -1, 100, false));
      } else {
        nm.cancel(UploadService.NOTIF_ID + 1);
      }
      call.resolve();
    } catch (Exception e) { call.reject(e.getMessage()); }
  }

  /** مصغّرة يُولّدها الأندرويد جاهزة (loadThumbnail). */
  @PluginMethod
  public void thumbnail(PluginCall call) {
    String uriStr = call.getString("uri");
    // Requested square bound in pixels, default 360.
    int size = call.getInt("size", 360);
    if (uriStr == null) { call.reject("uri required"); return; }
    try {
      Bitmap bmp;
      // loadThumbnail (API 29+) fits the Size bounds; older versions use the legacy MINI_KIND
      // thumbnails, which ignore size.
      if (Build.VERSION.SDK_INT >= 29) {
        bmp = getContext().getContentResolver().loadThumbnail(
            Uri.parse(uriStr), new Size(size, size), null);
      } else {
        // The id comes from the URI's last path segment, so the URI must end in a numeric id like
        // those from list; the video table is tried only when the image table has no thumbnail.
        @SuppressWarnings("deprecation")
        Bitmap b = MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
            ContentUris.parseId(Uri.parse(uriStr)), MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (b == null) {
          b = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(),
              ContentUris.parseId(Uri.parse(uriStr)), MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        bmp = b;
      }
      if (bmp == null) { call.reject("no thumbnail"); return; }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Quality 85 for requests above 800 px, 80 otherwise; width and height report the bitmap's
      // real size, which may differ from size.
      bmp.compress(Bitmap.CompressFormat.JPEG, size > 800 ? 85 : 80, out);
      JSObject r = new JSObject();
      r.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
      r.put("width", bmp.getWidth());
      r.put("height", bmp.getHeight());
      // Recycled only after its dimensions are read, since a recycled bitmap can no longer be
      // used.
      bmp.recycle();
      call.resolve(r);
    } catch (Exception e) {
      call.reject("thumbnail failed: " + e.getMessage());
    }
  }

  // ===== حذف أصلي ضمن الألبوم (Scoped Storage) =====
  private PluginCall deleteCall;
  // Together with deleteCall, holds the pending delete on the API 30+ path until the consent
  // result arrives.
  private int deleteCount;
  // Listed in the annotation's requestCodes and matched in handleOnActivityResult to pick out the
  // delete consent result.
  static final int RC_DELETE = 4711;

  @PluginMethod
  public void delete(PluginCall call) {
    JSArray arr = call.getArray("uris");
    if (arr == null) { call.reject("uris required"); return; }
    List<Uri> uris = new ArrayList<>();
    try {
      for (int i = 0; i < arr.length(); i++) uris.add(Uri.parse(arr.getString(i)));
    } catch (Exception e) { call.reject("bad uris"); return; }
    // An empty list resolves 0 without showing any dialog.
    if (uris.isEmpty()) { call.resolve(new JSObject().put("deleted", 0)); return; }

    ContentResolver resolver = getContext().getContentResolver();
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        PendingIntent pi = MediaStore.createDeleteRequest(resolver, uris);
        // Stored before launching the dialog so handleOnActivityResult can find the call to
        // resolve.
        deleteCall = call;
        deleteCount = uris.size();
        getActivity().startIntentSenderForResult(
            pi.getIntentSender(), RC_DELETE, null, 0, 0, 0);
        // النتيجة تأتي في handleOnActivityResult
      } catch (Exception e) {
        call.reject("delete request failed: " + e.getMessage());
      }
    } else {
      // Below API 30 each URI is deleted directly and a failure counts as zero, e.g. three URIs
      // with one failing resolve deleted 2.
      int deleted = 0;
      for (Uri u : uris) {
        try { deleted += resolver.delete(u, null, null); } catch (Exception ignored) {}
      }
      call.resolve(new JSObject().put("deleted", deleted));
    }
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    // On RESULT_OK the requested count is reported, not a per-item count, and on cancel 0;
    // clearing deleteCall afterwards keeps a later result from resolving the same call twice.
    if (requestCode == RC_DELETE && deleteCall != null) {
      boolean granted = resultCode == android.app.Activity.RESULT_OK;
      deleteCall.resolve(new JSObject().put("deleted", granted ? deleteCount : 0));
      deleteCall = null;
    }
  }
}
