/*
 * Runs a two-step flow: a camera app writes a photo into a private cache file exposed through a
 * FileProvider URI, then the image review screen reads that file, and the review result is passed
 * back to this activity's caller. The photo and uri fields hold the single capture in progress.
 * While they are set, a new capture is refused. cleanup revokes the URI grants, deletes the file
 * and clears both fields. Request code 1 marks the camera step and 2 the review step, and the file
 * name is saved across recreation so the flow can resume.
 */
package in.valranix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/** Launches the camera and hands a captured photo to image review. */
public final class CapturePhotoActivity extends Activity {
  /**
   * Non-null only between a started capture and cleanup; uri refers to this same file whenever
   * both are set.
   */
  private File photo;
  private Uri uri;
  private TextView status;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    HawkUi ui = new HawkUi(this, "Photograph a message",
        "Your camera app takes the photo. ScamHawk keeps its temporary copy in private cache and asks before image recognition. No photo is sent to the analysis server.");
    status = ui.card("Take a clear photo of the message. Avoid people, private documents and sensitive details.");
    ui.button("Open camera", this::capture);
    if (state != null) {
      String name = state.getString("photo");
      // Only names shaped like the ones createTempFile produces here are restored, and since the
      // pattern has no path separator the file always resolves inside the captures directory.
      if (name != null && name.matches("capture_[A-Za-z0-9._-]+\\.jpg")) {
        photo = new File(new File(getCacheDir(), "captures"), name);
        uri = FileProvider.getUriForFile(this, getPackageName() + ".captures", photo);
      }
    }
  }

  private void capture() {
    if (photo != null) {
      status.setText("Finish the current camera or image review first.");
      return;
    }
    try {
      File dir = new File(getCacheDir(), "captures");
      if (!dir.exists() && !dir.mkdirs()) throw new IOException();
      File[] old = dir.listFiles();
      if (old != null) {
        for (File f : old) {
          // Prunes leftover captures older than 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms),
          // such as files from an earlier flow that ended without cleanup.
          if (f.isFile() && f.getName().startsWith("capture_")
              && System.currentTimeMillis() - f.lastModified() > 24L * 60L * 60L * 1000L) {
            f.delete();
          }
        }
      }
      photo = File.createTempFile("capture_", ".jpg", dir);
      uri = FileProvider.getUriForFile(this, getPackageName() + ".captures", photo);
      Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // The ClipData carries the URI so the read and write grant flags reach whichever camera app
      // handles the intent.
      camera.setClipData(ClipData.newRawUri("Photo", uri));
      startActivityForResult(camera, 1);
    } catch (Exception e) {
      // Any failure, including no camera app to handle the intent, releases the half-created file
      // and grant.
      cleanup();
      status.setText("Camera unavailable. Choose a screenshot from the home screen instead.");
    }
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (photo != null) outState.putString("photo", photo.getName());
  }

  @Override protected void onActivityResult(int request, int response, Intent data) {
    super.onActivityResult(request, response, data);
    if (request == 1) {
      // A zero-length file means the camera reported success without writing an image, so it is
      // handled like a cancelled capture.
      if (response == RESULT_OK && photo != null && photo.length() > 0) {
        Intent review = new Intent(this, ImageReviewActivity.class)
            .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        review.setClipData(ClipData.newRawUri("Photo", uri));
        startActivityForResult(review, 2);
      } else {
        cleanup();
        status.setText("No photo captured. You can try again.");
      }
    } else if (request == 2) {
      // Pass the review result back, then delete the temporary photo.
      if (response == RESULT_OK && data != null) setResult(RESULT_OK, data);
      cleanup();
      finish();
    }
  }

  private void cleanup() {
    if (uri != null) revokeUriPermission(uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (photo != null) photo.delete();
    photo = null;
    uri = null;
  }

  @Override protected void onDestroy() {
    // Only a finishing activity deletes the photo; on a configuration change the file is kept so
    // the name restored in onCreate still points at it.
    if (isFinishing()) cleanup();
    super.onDestroy();
  }
}
