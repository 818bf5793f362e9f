/*
 * Lets the user pick a profile image and hands it back as a file path through a static callback.
 * onCreate opens the gallery chooser, and a picked image goes to a system crop activity that
 * writes a 200x200 PNG to profile.png in the external cache through a FileProvider URI. When no
 * crop handler exists, it goes straight to saving. Saving reads the image, scales it so neither
 * side exceeds 500 pixels, rewrites profile.png and reports its path. Success and error paths
 * clear the callback and finish, so SetEpochNativeCallBack must be called before each launch.
 */
package com.platform.epoch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Static so the caller can set it before starting the activity; it is nulled after a result,
     * so one setting serves one pick.
     */
    private static EpochNativeCallBack listener;
    /** The image SaveSelectImage reads: the crop's output, or the picked image when nothing crops. */
    private Uri imageUri;

    public static void SetEpochNativeCallBack(EpochNativeCallBack l) {
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picking starts at once; no layout is set here.
        StartGalleryActivity();
    }

    public void StartGalleryActivity() {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.setType("image/*");
        startActivityForResult(Intent.createChooser(gallery, "Select Profile"), EpochCorePlayer.REQUEST_CODE_SELECT_PROFILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EpochCorePlayer.REQUEST_CODE_SELECT_PROFILE:
            case EpochCorePlayer.REQUEST_CODE_CROP_PROFILE:
                // Cancelling either step reports the request code as an error, e.g. backing out of
                // the gallery gives "Profile Upload Error: " followed by the select request code.
                if(resultCode == Activity.RESULT_OK) {
                    if (requestCode == EpochCorePlayer.REQUEST_CODE_SELECT_PROFILE) {
                        CropSelectImage(data.getData());
                    } else if (requestCode == EpochCorePlayer.REQUEST_CODE_CROP_PROFILE) {
                        SaveSelectImage();
                    }
                } else {
                    listener.OnError("Profile Upload Error: "+requestCode);
                    listener = null;
                    this.finish();
                }
                break;
        }
    }

    public void CropSelectImage(Uri uri) {
        try {
            // Crop output target is profile.png in the external cache, exposed through the app's
            // ".profile.provider" authority so another app can write to it.
            Uri cachedUri = GetCachedUri(new File(getApplicationContext().getExternalCacheDir(), "profile.png"));

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(uri, "image/*");

            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // A 1:1 aspect and 200x200 output ask for a square thumbnail; with return-data false
            // the crop app writes to EXTRA_OUTPUT instead of returning a bitmap in the result.
            cropIntent.putExtra("outputX", 200);
            cropIntent.putExtra("outputY", 200);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("return-data", false);
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cachedUri);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

            // The crop app needs write access to the cache URI to store its output there.
            GrantUriPermissions(cropIntent, cachedUri);

            // With no crop handler, the crop step is skipped and the picked image is saved at once.
            if (isStartAbleActivity(cropIntent)) {
                startActivityForResult(cropIntent, EpochCorePlayer.REQUEST_CODE_CROP_PROFILE);
            } else {
                // Setting imageUri makes SaveSelectImage read the picked image rather than the
                // cache file, which no crop has written.
                imageUri = uri;
                SaveSelectImage();
            }
        } catch (Exception e) {
            listener.OnError("Crop Image Error === " + e);
            listener = null;
            this.finish();
        }
    }

    private void GrantUriPermissions(Intent intent, Uri cachedUri) {
        // Every activity that can handle the crop intent gets access, since which one will run is
        // not settled here.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, cachedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    public boolean isStartAbleActivity(Intent intent) {
        return (intent.resolveActivity(getPackageManager()) != null);
    }

    private Uri GetCachedUri(File file) {
        Context appContext = getApplicationContext();
        return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".profile.provider", file);
    }

    public void SaveSelectImage() {
        try {
            File cachedFile = new File(getApplicationContext().getExternalCacheDir(), "profile.png");
            // After a crop imageUri is still null, so the file the crop wrote is read back through
            // the provider URI.
            Bitmap photo = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri != null ? imageUri : GetCachedUri(cachedFile));
            // e.g. a 1200x800 image becomes 500x333, while a 400x300 image is saved at its own
            // size.
            if (photo.getHeight() > 500 || photo.getWidth() > 500) {
                photo = resizeBitmapImage(photo, 500);
            }
            FileOutputStream fos = new FileOutputStream(cachedFile);
            // The result overwrites the same profile.png, so after a crop it replaces the crop
            // app's output file.
            photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            listener.OnSuccess(cachedFile.getPath());
        } catch (Exception e) {
            // Any failure, such as an unreadable URI or a write error, reports one generic
            // message; finally still clears the listener and finishes.
            listener.OnError("Image Not Save");
        } finally {
            listener = null;
            this.finish();
        }
    }

    /**
     * Scales so the longer side equals maxResolution, keeping the aspect ratio and at least 1
     * pixel on the shorter side; e.g. 1000x3000 with 500 gives rate 0.1667, width 166, height 500.
     * Squares take the height branch, and images within the limit keep their size.
     */
    public Bitmap resizeBitmapImage(Bitmap source, int maxResolution) {
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = width;
        int newHeight = height;
        float rate = 0.0f;

        if (width > height) {
            if (maxResolution < width) {
                rate = maxResolution / (float) width;
                newHeight = Math.max((int) (height * rate), 1);
                newWidth = maxResolution;
            }
        } else {
            if (maxResolution < height) {
                rate = maxResolution / (float) height;
                newWidth = Math.max((int) (width * rate), 1);
                newHeight = maxResolution;
            }
        }

        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

}
