/*
 * Robolectric tests of the profile picture flow: Unity calls OpenProfileGallery, MPoker starts
 * ProfileActivity, which asks for a picture with request 1000, then asks for a crop with request
 * 1001 when a crop activity can take it, and saves profile.png in the external cache with its
 * longer side at most 500 px. The result reaches the EpochNativeCallBack collected in answers.
 * Pictures are real PNGs written with ImageIO and served through FileProvider, DecodingMedia makes
 * MediaStore decode their real bytes, and the @Before step clears FileProvider's static cache so
 * each test's directories are used.
 */
package com.platform.epoch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProfileActivityTest.DecodingMedia.class)
public class ProfileActivityTest {
    /** Robolectric's legacy ImageDecoder gives every picture 100x100; this decodes the real one. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        /**
         * Decodes the picture's actual bytes, so the size checks below see the real dimensions.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // left open: closing a ParcelFileDescriptor stream needs java.io opened on JDK 17
            return BitmapFactory.decodeStream(resolver.openInputStream(uri));
        }
    }

    @Before
    public void forgetOtherTestsDirs() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; each test has its own dirs
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Each callback answer, prefixed with OnSuccess or OnError; the tests check only the first.
     */
    private final List<String> answers = new ArrayList<>();
    private ProfileActivity profile;

    /** Unity asks for the gallery; Android starts ProfileActivity, which asks for a picture (request 1000). */
    private IntentForResult openGallery() {
        MPoker mpoker = Robolectric.buildActivity(MPoker.class).setup().get();
        EpochCorePlayer.OpenProfileGallery(new EpochNativeCallBack() {
            public void OnSuccess(String msg) { answers.add("OnSuccess " + msg); }
            public void OnError(String msg) { answers.add("OnError " + msg); }
        });
        // ProfileActivity is launched with the intent MPoker started.
        profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(mpoker).getNextStartedActivity()).setup().get();
        IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(1000, pick.requestCode);
        // The picture request goes through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        return pick;
    }

    /** A picture in the external cache, as the gallery's content:// URI (served by ProfileProvider). */
    private static Uri png(String name, int width, int height) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes in the external cache, the directory the provider URI's "profile" path
        // maps to, as the output URI below shows.
        File file = new File(context.getExternalCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        // The authority must match the provider's; getUriForFile throws if the file lies outside
        // its configured roots.
        return FileProvider.getUriForFile(context, "com.zalvovan.mpoker.profile.provider", file);
    }

    private void assertSavedPng(int width, int height) throws Exception {
        File saved = new File(profile.getExternalCacheDir(), "profile.png");
        // On success the answer is the saved file's path.
        assertEquals("OnSuccess " + saved.getPath(), answers.get(0));
        BufferedImage image = ImageIO.read(saved);
        // Compared as "WxH" so a failure shows both sizes.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void pickCropAndSaveAtMost500px() throws Exception {
        // Registering an activity for the CROP action on content images makes the crop step
        // resolve, so ProfileActivity takes the crop path.
        ComponentName crop = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(crop, filter);

        IntentForResult pick = openGallery();
        Uri picked = png("picked.png", 1200, 800);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        IntentForResult cropping = shadowOf(profile).getNextStartedActivityForResult();
        // The crop request uses code 1001, works on the picked URI and writes to profile.png
        // through the provider.
        assertEquals(1001, cropping.requestCode);
        assertEquals(picked, cropping.intent.getData());
        Uri output = cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.zalvovan.mpoker.profile.provider/profile/profile.png", output.toString());
        // the crop app writes its square into the output file
        png("profile.png", 1000, 1000);
        shadowOf(profile).receiveResult(cropping.intent, Activity.RESULT_OK, null);
        // The 1000 × 1000 square is scaled down to 500 × 500.
        assertSavedPng(500, 500);
    }

    @Test
    public void withoutACropAppThePickedImageIsSaved() throws Exception {
        IntentForResult pick = openGallery();
        // Without a crop app the picked picture is saved directly: 1000 × 600 scales by 500 / 1000
        // to 500 × 300, keeping its aspect.
        Uri picked = png("picked.png", 1000, 600);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertSavedPng(500, 300);
    }

    @Test
    public void cancelGivesOnError() {
        IntentForResult pick = openGallery();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers OnError with the request code, 1000, and finishes the activity.
        assertEquals("OnError Profile Upload Error: 1000", answers.get(0));
        assertTrue(profile.isFinishing());
    }
}
