/*
 * Runs the CameraVideo activity under Robolectric and plays the outside world: granted
 * permissions, storage state, the user's taps and the camera engine's start and end callbacks. It
 * then checks the views, the timer text, where the video file goes, the MediaStore insert and the
 * result Intent. A recording follows a fixed order: a first click on startStopRecord,
 * dispatchOnVideoRecordingStart before the timer counts, a second click, then
 * dispatchOnVideoRecordingEnd before the activity finishes. The static helpers are shared with
 * CameraVideoExample.
 */
package org.apache.cordova.mediacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.quametia.edify.students.R;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.engine.CameraEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** Starts the recorder by Intent; the test plays the user's taps and the camera device's part. */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoTest {

    /**
     * Grants only the listed permissions. setup() takes the activity through create, start and
     * resume, so its views and permission requests exist on return.
     */
    static CameraVideo open(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(CameraVideo.class, new Intent(app, CameraVideo.class)).setup().get();
    }

    /** A device with mounted storage and every permission granted, as a recording needs. */
    static CameraVideo openReadyToRecord() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The engine's callbacks, fired as the device would report a recording's start and end. */
    static CameraEngine.Callback device(CameraVideo activity) {
        // Reads the CameraView's private mCameraCallbacks field by reflection, because its
        // dispatch methods are how the test fakes the device's reports. If the library renames
        // that field, this helper breaks.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "mCameraCallbacks");
    }

    static String timer(CameraVideo activity) {
        return ((TextView) activity.findViewById(R.id.textViewTimer)).getText().toString();
    }

    @Test
    public void opensWithItsViewsAsksForStorageAndFlipsTheCamera() {
        // WRITE_EXTERNAL_STORAGE is left out so the activity must ask for it, which it does with
        // request code 112.
        CameraVideo activity = open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraView camera = activity.findViewById(R.id.camera);

        assertEquals("00:00", timer(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The camera opens on the back lens, and one click on btnFlipCam switches it to the front.
        assertEquals(Facing.BACK, camera.getFacing());
        activity.findViewById(R.id.btnFlipCam).performClick();
        assertEquals(Facing.FRONT, camera.getFacing());
    }

    @Test
    public void recordsTimesStopsAndReturnsTheFile() {
        CameraVideo activity = openReadyToRecord();
        ImageView record = activity.findViewById(R.id.startStopRecord);

        record.performClick();
        // videoFile is chosen when the record button is clicked. With mounted storage and all
        // three permissions granted, it goes into DCIM/Camera.
        File video = ReflectionHelpers.getField(activity, "videoFile");
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
                video.getParentFile());
        device(activity).dispatchOnVideoRecordingStart();
        // The start callback's effects appear only after the main looper runs what was posted to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnFlipCam).getVisibility());
        // getCreatedFromResId shows which drawable the record icon was built from, proving it
        // became the pause icon.
        assertEquals(R.drawable.bt_record_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals("00:00", timer(activity));
        // idleFor advances Robolectric's clock by exactly one second, so the timer moves from
        // 00:00 to 00:01, then to 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", timer(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", timer(activity));

        // The second click already inserts the MediaStore row with the file's path, resets the
        // timer and shows the flip button again, all before the end callback arrives.
        record.performClick();
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(video.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertEquals("00:00", timer(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFlipCam).getVisibility());

        // The activity finishes with RESULT_OK and the file's Uri only once the end callback has
        // run on the looper.
        device(activity).dispatchOnVideoRecordingEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(video), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void readOnlyStorageOrADeniedPermissionRecordsIntoTheAppsOwnFolder() {
        // The first pass has read-only storage, the second has mounted storage, and neither grants
        // any permission. Both must fall back to getExternalFilesDir(null), and the state string
        // tells which case failed.
        for (String state : new String[]{Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_MOUNTED}) {
            ShadowEnvironment.setExternalStorageState(state);
            CameraVideo activity = open();

            activity.findViewById(R.id.startStopRecord).performClick();

            File video = ReflectionHelpers.getField(activity, "videoFile");
            assertEquals(state, activity.getExternalFilesDir(null), video.getParentFile());
        }
    }

    @Test
    public void aCameraErrorIsLoggedAndTheScreenStaysOpen() throws Exception {
        CameraVideo activity = open(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // Polls in real time for up to 10 seconds, idling the main looper on each pass, until a
        // log tagged "Record:" appears. If none appears, get(0) fails with an index error rather
        // than an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("Record:").isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogsForTag("Record:").get(0).msg.startsWith("Got CameraException #"));
        assertFalse(activity.isFinishing());
    }
}
