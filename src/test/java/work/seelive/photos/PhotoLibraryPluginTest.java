/*
 * Exercises the PhotoLibrary plugin's list, readChunk, thumbnail and delete calls against
 * Robolectric's media store. Each test launches a fresh activity in start, fills the store with
 * add, and calls the plugin through WebPart, reading either the data or the error of the answer.
 * Delete is checked on two paths. At API 30 and above, the plugin asks the system for a
 * confirmation, and the test answers it through the activity result. Below API 30, the plugin
 * removes the rows itself.
 */
package work.seelive.photos;

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryPluginTest {
  private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
  private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
  private WebPart app;

  @Before
  public void start() {
    app = new WebPart();
  }

  /** Puts a 640x480 file into the media store as an app would, then sets what the device's
   *  scanner would. */
  private Uri add(Uri collection, String name, byte[] bytes, long takenMs, long addedS, long modifiedS)
      throws Exception {
    ContentResolver resolver = app.activity.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(FileColumns.DISPLAY_NAME, name);
    Uri uri = resolver.insert(collection, values);
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write(bytes);
    }
    values.clear();
    // Compares by reference, which holds because callers pass the IMAGES or VIDEOS constants
    // themselves.
    values.put(FileColumns.MEDIA_TYPE, collection == VIDEOS ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE);
    values.put(FileColumns.SIZE, bytes.length);
    values.put(FileColumns.DATE_TAKEN, takenMs);
    values.put(FileColumns.DATE_ADDED, addedS);
    values.put(FileColumns.DATE_MODIFIED, modifiedS);
    values.put(FileColumns.WIDTH, 640);
    values.put(FileColumns.HEIGHT, 480);
    resolver.update(uri, values, null, null);
    return uri;
  }

  /** The listed items, a line each, with the given fields. */
  private String list(String options, String... fields) throws Exception {
    JSONArray items = app.call("list", options).getJSONObject("data").getJSONArray("items");
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < items.length(); i++) {
      for (String field : fields) lines.append(items.getJSONObject(i).get(field)).append(' ');
      lines.append('\n');
    }
    return lines.toString();
  }

  private void grantMedia() {
    shadowOf(app.activity.getApplication()).grantPermissions(
        "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
  }

  private String error(String method) throws Exception {
    return app.call(method, "{}").getJSONObject("error").getString("message");
  }

  @Test
  public void listReturnsMediaNewestFirstWithTheirFields() throws Exception {
    grantMedia();
    Uri old = add(IMAGES, "old.jpg", new byte[3], 1_000_000, 1, 7);
    Uri undated = add(IMAGES, "undated.png", new byte[2], 0, 2_000, 0);
    Uri video = add(VIDEOS, "new.mp4", new byte[4], 3_000_000, 1, 0);
    // Without a date taken or modified, the item falls back to the date added, also in the sort.
    assertEquals(video.getLastPathSegment() + " " + video + " new.mp4 video/mp4 4 3000000 1000 640 480 Movies/ true \n"
        + undated.getLastPathSegment() + " " + undated + " undated.png image/png 2 2000000 2000000 640 480 Pictures/ false \n"
        + old.getLastPathSegment() + " " + old + " old.jpg image/jpeg 3 1000000 7000 640 480 Pictures/ false \n",
        list("{}", "id", "uri", "name", "mime", "size", "takenAt", "modifiedAt", "width", "height", "path", "isVideo"));
  }

  @Test
  public void listLeavesOutVideosOnRequestAndWhatCameBeforeSinceMs() throws Exception {
    grantMedia();
    add(IMAGES, "before.jpg", new byte[1], 1_000, 1, 0);
    add(IMAGES, "added.jpg", new byte[1], 0, 5_000, 0);
    add(VIDEOS, "video.mp4", new byte[1], 9_000_000, 1, 0);
    // before.jpg is taken at 1000 ms, below sinceMs 2000000. added.jpg has no date taken, so it
    // uses added 5000 s, which is 5000000 ms, and stays. The video would pass the date but is
    // dropped by includeVideo false.
    assertEquals("added.jpg \n", list("{\"includeVideo\":false,\"sinceMs\":2000000}", "name"));
  }

  @Test
  public void callsWithoutPermissionOrUriAreRejected() throws Exception {
    // No media permission is granted here and no uri is passed, so list fails on permission and
    // readChunk and thumbnail fail on the missing uri.
    assertEquals("no permission uri required uri required",
        error("list") + " " + error("readChunk") + " " + error("thumbnail"));
  }

  @Test
  public void readChunkReturnsTheBytesAtTheOffset() throws Exception {
    Uri file = add(IMAGES, "a.jpg", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 1, 1, 1);
    // Offset 2 and length 4 over the bytes 1 to 8 select 3, 4, 5, 6. These are compared as Base64
    // without line breaks.
    JSONObject answer = app.call("readChunk", "{\"uri\":\"" + file + "\",\"offset\":2,\"length\":4}");
    assertEquals(Base64.encodeToString(new byte[] {3, 4, 5, 6}, Base64.NO_WRAP),
        answer.getJSONObject("data").getString("data"));
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void thumbnailIsAJpegScaledDownFromThePhoto() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    Uri photo = add(IMAGES, "p.jpg", jpeg.toByteArray(), 1, 1, 1);
    JSONObject data = app.call("thumbnail", "{\"uri\":\"" + photo + "\"}").getJSONObject("data");
    byte[] thumb = Base64.decode(data.getString("data"), Base64.DEFAULT);
    Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
    // The 800x600 photo comes back at 400x300, half on each side, both in the reported size and in
    // the decoded JPEG.
    assertEquals("400x300 400x300", data.getInt("width") + "x" + data.getInt("height") + " "
        + decoded.getWidth() + "x" + decoded.getHeight());
  }

  @Test
  public void deleteAsksTheSystemAndResolvesWithTheUsersAnswer() throws Exception {
    Uri a = add(IMAGES, "a.jpg", new byte[1], 1, 1, 1);
    Uri b = add(VIDEOS, "b.mp4", new byte[1], 1, 1, 1);
    ShadowActivity activity = shadowOf(app.activity);
    // The same delete runs twice: a confirmation resolves with both uris deleted, and a cancel
    // resolves with 0.
    for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
      // Keeping the previous request lets the wait tell the new request apart from the one the
      // first pass left behind.
      ShadowActivity.IntentSenderRequest before = activity.getLastIntentSenderRequest();
      String id = app.post("delete", "{\"uris\":[\"" + a + "\",\"" + b + "\"]}");
      WebPart.until(() -> activity.getLastIntentSenderRequest() != before);
      assertEquals(PhotoLibraryPlugin.RC_DELETE, activity.getLastIntentSenderRequest().requestCode);
      // Hands the user's answer to the activity under RC_DELETE, as the confirmation screen's
      // result would arrive.
      activity.callOnActivityResult(PhotoLibraryPlugin.RC_DELETE, answer, null);
      assertEquals(answer == Activity.RESULT_OK ? 2 : 0, app.answer(id).getJSONObject("data").getInt("deleted"));
    }
  }

  @Test
  public void deleteBelowApi30RemovesTheRowsItself() throws Exception {
    Uri a = add(IMAGES, "a.jpg", new byte[1], 1, 1, 1);
    // The SDK level is set to 29 so the plugin takes the path without a confirmation request. An
    // empty list resolves with 0, and a single uri removes its row.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    assertEquals(0, app.call("delete", "{\"uris\":[]}").getJSONObject("data").getInt("deleted"));
    assertEquals(1, app.call("delete", "{\"uris\":[\"" + a + "\"]}").getJSONObject("data").getInt("deleted"));
    // Querying the item's own uri finds no row once it is deleted.
    try (Cursor left = app.activity.getContentResolver().query(a, null, null, null, null)) {
      assertEquals(0, left.getCount());
    }
  }
}
