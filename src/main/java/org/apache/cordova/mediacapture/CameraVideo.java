/*
 * Records a single video with the CameraView library and returns the resulting file to the calling
 * activity. onCreate looks up the layout and views by resource name at runtime, wires the flip and
 * record buttons, and reads the storage state. The camera is opened in onResume and closed in
 * onPause. A record tap calls takeVideo; the Listener's start callback then sets the recording
 * flag and starts a one-second timer. A second tap stops the take and registers it with the media
 * store, and the end callback returns the file URI as RESULT_OK and finishes.
 */
package org.apache.cordova.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

public class CameraVideo extends Activity {
    private boolean mIsRecordingVideo = false;
    private CameraView cameraView;
    private ImageView camFlipButton;
    /**
     * Holds the application package name for every getIdentifier lookup; it is set at the top of
     * onCreate, before any view or drawable is resolved.
     */
    private static String package_name = "";
    private ImageView startStopRecord;

    /**
     * Milliseconds of recording shown so far, advanced only by recordVideoTimerRunnable and reset
     * to 0 when a take is stopped.
     */
    private long recordTimer = 0;
    private Handler timerHandler = new Handler();

    private TextView textViewTimer;
    /**
     * Set when a take starts and later read by addVideo and onVideoRecordingEnd, so both refer to
     * the same file.
     */
    private File videoFile;//Video file object

    /**
     * Derived from the storage state in onCreate; only the writable flag is consulted when
     * choosing where to save.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWritable = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        package_name = getApplication().getPackageName();

        setContentView(getApplication().getResources().getIdentifier("camera_video","layout", package_name));

        cameraView = findViewById(getApplication().getResources().getIdentifier("camera","id", package_name));
        textViewTimer = findViewById(getApplication().getResources().getIdentifier("textViewTimer", "id", package_name));
        camFlipButton = findViewById(getApplication().getResources().getIdentifier("btnFlipCam", "id", package_name));
        startStopRecord = findViewById(getApplication().getResources().getIdentifier("startStopRecord", "id", package_name));

        // The Listener drives the recording flag, the button icons and the timer from the camera's
        // own callbacks.
        cameraView.addCameraListener(new Listener());
        
        camFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.toggleFacing();
            }
        });

        //Check Permission Write storage if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous and its result is not awaited, so the record click
            // re-checks the permission at tap time.
            String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 112);
            }
        }

        // The state is read once at creation, so a later mount or unmount is not reflected in the
        // flags.
        String state = Environment.getExternalStorageState();

        //Check external storage state
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWritable = true;
        } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWritable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWritable = false;
        }

        startStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag turns true only in onVideoRecordingStart, not on this click. A second
                // tap before the camera reports the start is ignored while the take is under way.
                if (mIsRecordingVideo) {
                    // Stopping only ends capture; the result is returned and the activity finished
                    // later, in onVideoRecordingEnd.
                    cameraView.stopVideo();// here we finished the video
                    
                    // timer
                    timerHandler.removeCallbacks(recordVideoTimerRunnable);
                    mIsRecordingVideo = false;
                    
                    // setting camera buttons
                    camFlipButton.setVisibility(View.VISIBLE);
                    // Add video to gallery
                    addVideo(videoFile);

                    // Restores the idle record icon that onVideoRecordingStart replaced with the
                    // pause icon.
                    startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record", "drawable", package_name));
                    textViewTimer.setText("00:00");
                    
                    recordTimer = 0;
                    
                    // Closing here releases the camera straight after the stop, before the
                    // activity finishes.
                    cameraView.close();
                } else if (!cameraView.isTakingVideo()) {
                    // The public camera folder needs writable storage and the storage permission;
                    // otherwise the take goes to the app's own external files dir.
                    if(mExternalStorageWritable && hasPermissions(CameraVideo.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

                        // The name carries the epoch time in milliseconds, so each tap yields a
                        // distinct file under DCIM/Camera.
                        videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera", "demoapp-video-"+ new Date().getTime() + ".mp4");
                        
                    } else {
                    
                        videoFile = new File(CameraVideo.this.getApplicationContext().getExternalFilesDir(null), "demoapp-video-"+ new Date().getTime() + ".mp4");
                        
                    }
                    
                    cameraView.takeVideo(videoFile);// here we start the video
                    
                }
            }
        });
    }

    /**
     * Runs on the Handler created with the activity, so it can update textViewTimer directly.
     */
    Runnable recordVideoTimerRunnable = new Runnable() {
        @Override
        public void run() {

            recordTimer += 1000;//accumulate milliseconds since video record started
            textViewTimer.setText(setClock(recordTimer));

            // Reschedules itself every second until removeCallbacks runs on stop or destroy.
            timerHandler.postDelayed(this, 1000);
        }
    };

    public void startRecordVideoTimer() {
        // The first tick comes after one second, so the display shows 00:01 once a second has
        // been recorded.
        timerHandler.postDelayed(recordVideoTimerRunnable, 1000);
    }

    /**
     * Splits milliseconds into clock fields; "##00" pads each field to two digits. For example,
     * 3,725,000 ms gives 1 h, 2 min and 5 s, shown as "01:02:05", while 65,000 ms gives "01:05".
     * Hours are taken modulo 60.
     */
    private String setClock(long recordTimer) {
        String time;

        long secs, mins, hours;

        secs = (recordTimer / 1000) % 60;
        mins = (recordTimer / 1000 / 60) % 60;

        hours = (recordTimer / 1000 / 60 / 60) % 60;

        DecimalFormat format = new DecimalFormat("##00");

        // 3,600,000 ms is one hour; below that, the hours field is left out.
        if (recordTimer >= 3600000) {
            time = format.format(hours) + ":" + format.format(mins) + ":" + format.format(secs);
        } else {
            time = format.format(mins) + ":" + format.format(secs);
        }

        return time;
    }

    private class Listener extends CameraListener {

        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);
            // Only the reason is logged; the recording flag and the UI are left unchanged.
            Log.e("Record:", "Got CameraException #" + exception.getReason());

        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            Log.i("Record:", "onVideoRecordingStart!");

            // The record button treats this as the moment a take becomes stoppable.
            mIsRecordingVideo = true;

            //setting camera buttons
            camFlipButton.setVisibility(View.INVISIBLE);

            startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record_pause", "drawable", package_name));

            //start record video timer
            startRecordVideoTimer();

        }

        @Override
        public void onVideoRecordingEnd() {
            // Passes the recorded file back as a file URI in the result intent's data.
            Intent returnIntent = new Intent();

            returnIntent.setData(Uri.fromFile(videoFile));
            setResult(Activity.RESULT_OK,returnIntent);

            finish();
        }

    }
    
    /**
     * Returns false at the first permission that is not granted. It returns true below Android M,
     * when context or permissions is null, or when the list is empty.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    //Add Video to Gallery/Media content provider
    private Uri addVideo(File videoFile) {
        // Inserts a media-store row with a title, the MIME type and the file's absolute path so
        // the video appears in the gallery; the caller ignores the returned URI.
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.TITLE, "Gravado com Demoapp");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opening in onResume and closing in onPause releases the camera whenever the activity is
        // not in the foreground.
        cameraView.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer first keeps the runnable from touching views after the activity is
        // destroyed.
        timerHandler.removeCallbacks(recordVideoTimerRunnable);
        cameraView.destroy();
    }
    
}
