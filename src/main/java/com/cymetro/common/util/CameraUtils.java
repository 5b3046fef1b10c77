/*
 * Launches a camera app that saves a photo into file; the result arrives in the fragment's
 * onActivityResult with requestCode.
 */
package com.cymetro.common.util;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class CameraUtils {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startCameraCapture(Fragment fragment, File file, int requestCode) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the app's package name, so a FileProvider with that authority must
        // cover the file's directory. The grant flags let the camera app write through this URI.
        Uri capturedImageUri = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName(), file);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        fragment.startActivityForResult(camera, requestCode);
    }
}
