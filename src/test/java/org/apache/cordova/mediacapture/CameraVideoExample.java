package org.apache.cordova.mediacapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import br.com.quametia.edify.students.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Example, not part of the test run: starts the recorder by Intent as a caller would, taps record,
 * lets three seconds pass, taps stop and prints what comes back. The device's part (storage,
 * permissions, the engine's start and end callbacks) is played as in CameraVideoTest.
 * Run: mvn -B test -Dtest=CameraVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraVideoExample {
    @Test
    public void recordThreeSeconds() {
        CameraVideo activity = CameraVideoTest.openReadyToRecord();
        ImageView record = activity.findViewById(R.id.startStopRecord);

        record.performClick();
        // The tap only asks the engine to record. No camera reports back, so the start callback is
        // fired by hand.
        CameraVideoTest.device(activity).dispatchOnVideoRecordingStart();
        // Four readings: one at once, then one after each of three seconds of looper time. The
        // looper clock is advanced, not real time.
        for (int second = 0; second <= 3; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(second == 0 ? 0 : 1));
            System.out.println("timer: " + CameraVideoTest.timer(activity));
        }
        record.performClick();
        // The end callback is what leads to the result. idle() runs the work it posts, so the
        // result is set before it is read.
        CameraVideoTest.device(activity).dispatchOnVideoRecordingEnd();
        shadowOf(Looper.getMainLooper()).idle();

        int resultCode = shadowOf(activity).getResultCode();
        System.out.println("result: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode)
                + " " + shadowOf(activity).getResultIntent().getData());
    }
}
