/*
 * Shows one file download described by intent extras, enqueues it with the system download
 * manager, and polls its progress every second until it succeeds or fails. The download id is kept
 * in the activity's private preferences under the key passed in the intent, so reopening with the
 * same key reuses the existing download instead of enqueueing another. Cancelling removes both the
 * download and that stored id. onCreate must set downloadId before the button listeners or
 * showProgress read it.
 */
package com.evnerex.sesmobile;

import static android.app.DownloadManager.*;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadActivity extends Activity {

  private DownloadManager downloadManager;
  private long downloadId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_activity);
    Intent intent = getIntent();
    String fileName = intent.getStringExtra("DOWNLOAD_FILE_NAME");
    ((TextView) findViewById(R.id.file_name)).setText(fileName);
    ((TextView) findViewById(R.id.file_size)).setText(intent.getStringExtra("SIZE"));

    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    String key = intent.getStringExtra("KEY_NAME_DOWNLOAD_ID");
    // -1 means no download has been stored yet for this key.
    downloadId = getPreferences(MODE_PRIVATE).getLong(key, -1);
    if (downloadId == -1) {
      downloadId = downloadManager.enqueue(new Request(Uri.parse(intent.getStringExtra("FILE_URL")))
          .setTitle(fileName)
          .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName));
      // Saving the id here is what lets a later launch with the same key skip the enqueue.
      getPreferences(MODE_PRIVATE).edit().putLong(key, downloadId).apply();
    }

    findViewById(R.id.open_button).setOnClickListener(v -> startActivity(
        new Intent(Intent.ACTION_VIEW, downloadManager.getUriForDownloadedFile(downloadId))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
    // Removing the preference entry as well lets the next launch with this key start a fresh
    // download.
    findViewById(R.id.download_cancel).setOnClickListener(v -> {
      downloadManager.remove(downloadId);
      getPreferences(MODE_PRIVATE).edit().remove(key).apply();
      finish();
    });
    showProgress();
  }

  private void showProgress() {
    Cursor cursor = downloadManager.query(new Query().setFilterById(downloadId));
    // The "none once cancelled" case also ends the polling chain, because nothing is rescheduled.
    if (cursor.moveToFirst()) { // none once cancelled
      int status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
      long soFar = cursor.getLong(cursor.getColumnIndex(COLUMN_BYTES_DOWNLOADED_SO_FAR));
      long total = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_SIZE_BYTES));
      TextView percent = findViewById(R.id.download_precent);
      if (total > 0) {
        // Multiplying before dividing keeps integer precision: 1000 of 2000 bytes gives
        // 1000*100/2000 = 50. A total of zero or less is skipped, which also avoids dividing by
        // zero.
        int done = (int) (soFar * 100 / total);
        ((ProgressBar) findViewById(R.id.download_progress)).setProgress(done);
        percent.setText(done + "%");
      }
      if (status == STATUS_SUCCESSFUL) {
        findViewById(R.id.open_button).setVisibility(View.VISIBLE);
      } else if (status == STATUS_FAILED) {
        percent.setText(R.string.download_fail);
      } else {
        // Any other status, such as pending, running or paused, schedules this same check one
        // second later on the view's handler.
        percent.postDelayed(this::showProgress, 1000);
      }
    }
    // Reached on every path, so the cursor is closed even when no row exists.
    cursor.close();
  }
}
