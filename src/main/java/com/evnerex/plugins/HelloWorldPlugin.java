/*
 * Handles the Cordova "lgecho" action by passing a download id, URL, file name and size from
 * JavaScript to DownloadActivity as intent extras, then replying "success" to the caller.
 */
package com.evnerex.plugins;

import android.content.Intent;

import com.evnerex.sesmobile.DownloadActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HelloWorldPlugin extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Any action other than "lgecho" returns false, which Cordova treats as unrecognised.
    boolean ret = true;
    if (action.equals("lgecho")) {

      // Four arguments are read by position; a missing one makes getString throw JSONException out
      // of execute.
      String downloadid = args.getString(0);
      String url = args.getString(1);
      String filename = args.getString(2);
      String size = args.getString(3);
      echo(downloadid, url, filename, size, callbackContext);
    } else {
      ret = false;
    }
    return ret;
  }

  private void echo(String downloadid, String url, String filename, String size, CallbackContext callbackContext) {
    // Only the URL is checked, so empty id, name or size values still start the activity.
    if (url != null && url.length() > 0) {
      callbackContext.success(startDownloadActivity(downloadid, url, filename, size));
    }
    else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

  private String startDownloadActivity(String downloadid, String url, String filename, String size) {

    Intent intent = new Intent(cordova.getActivity(), DownloadActivity.class);

    intent.putExtra("FILE_URL", url);
    intent.putExtra("KEY_NAME_DOWNLOAD_ID", downloadid);
    intent.putExtra("DOWNLOAD_FILE_NAME", filename);
    intent.putExtra("SIZE", size);

    cordova.getActivity().startActivity(intent);

    // The reply means only that the activity was launched, not that any download finished.
    return "success";
  }

}
