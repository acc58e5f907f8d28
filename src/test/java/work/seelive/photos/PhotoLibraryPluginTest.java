package work.seelive.photos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Base64;

import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryPluginTest {
  private WebPart app;

  @Before
  public void start() {
    app = new WebPart();
  }

  /** Puts a file into the media store as an app would, then sets what the device's scanner would. */
  private Uri add(Uri collection, String name, byte[] bytes, int type, long takenMs, long addedS,
      long modifiedS, int width, int height) throws Exception {
    ContentResolver resolver = app.activity.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(FileColumns.DISPLAY_NAME, name);
    Uri uri = resolver.insert(collection, values);
    try (OutputStream out = resolver.openOutputStream(uri)) {
      out.write(bytes);
    }
    values.clear();
    values.put(FileColumns.MEDIA_TYPE, type);
    values.put(FileColumns.SIZE, bytes.length);
    values.put(FileColumns.DATE_TAKEN, takenMs);
    values.put(FileColumns.DATE_ADDED, addedS);
    values.put(FileColumns.DATE_MODIFIED, modifiedS);
    values.put(FileColumns.WIDTH, width);
    values.put(FileColumns.HEIGHT, height);
    resolver.update(uri, values, null, null);
    return uri;
  }

  @Test
  public void readChunkReturnsTheBytesAtTheOffset() throws Exception {
    byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8};
    Uri photo = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", bytes,
        FileColumns.MEDIA_TYPE_IMAGE, 0, 0, 0, 0, 0);
    JSONObject answer = app.call("readChunk", "{\"uri\":\"" + photo + "\",\"offset\":2,\"length\":4}");
    assertEquals(Base64.encodeToString(new byte[] {3, 4, 5, 6}, Base64.NO_WRAP),
        answer.getJSONObject("data").getString("data"));
  }
}
