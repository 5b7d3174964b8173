/*
 * Starts the system camera app to record a photo or video into a new file under the app's external
 * pictures or movies folder. Each capture creates the target file first, passes its path to
 * AppPreferences.setMediaPath, and hands the camera app a URI for the file with read and write
 * grants. The returned path is known before the capture happens; the result arrives later in
 * onActivityResult, with request code 1 for images and 2 for videos.
 */
package at.gallavel.emerec.mobile.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MediaCapture {

    private final Activity activity;

    public MediaCapture(Activity activity, Fragment fragment)
    {
        this.activity = activity;
        this.fragment = fragment;
    }

    private Fragment fragment;

    private final File createImageFile() throws IOException {
        // createTempFile inserts random characters between prefix and suffix, so two captures in
        // the same second still get distinct names.
        File image = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg", this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        Activity currentActivity = this.activity;
        AppPreferences.setMediaPath(currentActivity, image.getAbsolutePath());
        return image;
    }

    private final File createVideoFile() throws IOException {
        File video = File.createTempFile("mp4_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".mp4", this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES));
        Activity currentActivity = this.activity;
        AppPreferences.setMediaPath(currentActivity, video.getAbsolutePath());
        return video;
    }

    public final String captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String uri = "";
        // If no app handles the capture intent, nothing is started and the empty string is
        // returned.
        if (takePictureIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = this.createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                uri = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.activity, "at.gallavel.emerec.mobile.fileprovider", photoFile) : Uri.fromFile(photoFile));
                // Grants the camera app read and write permission on that URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // With a fragment the result goes to the fragment's onActivityResult, otherwise to
                // the activity's.
                if (this.fragment == null) {
                    this.activity.startActivityForResult(takePictureIntent, 1);

                } else {
                    if(this.fragment!=null){
                        fragment.startActivityForResult(takePictureIntent, 1);
                    }
                }
            }
        }
        return uri;
    }

    public final String captureVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String uri = "";
        if (takeVideoIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            File videoFile = null;
            try {
                videoFile = this.createVideoFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (videoFile != null) {
                uri = videoFile.getAbsolutePath();
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this.activity, "at.gallavel.emerec.mobile.fileprovider", videoFile) : Uri.fromFile(videoFile));
                takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Videos are always started from the activity, so their result never reaches the
                // fragment.
                this.activity.startActivityForResult(takeVideoIntent, 2);
            }
        }
        return uri;
    }
}
