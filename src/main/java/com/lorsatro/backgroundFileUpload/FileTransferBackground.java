/*
 * Bridges JavaScript calls to background S3 uploads through the AWS transfer utility, with each
 * action picked by name in execute and answered through a kept Cordova callback. The transfer
 * utility, the S3 client and the credential provider are static and built once, so all plugin
 * instances share them, and initManager must run before removeUpload, pauseUpload, resumeUpload or
 * upload can reach them. Each upload or resume attaches a listener that turns transfer events into
 * UPLOADING, UPLOADED or FAILED JSON messages. While an upload progresses, a one-second timer
 * samples the bytes sent and keeps a readable transfer rate, which the progress messages carry and
 * which is reset when an upload finishes or fails.
 */
package com.lorsatro.backgroundFileUpload;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtilityOptions;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferBackground extends CordovaPlugin {

    private static final String BUCKET_REGION = "us-east-1";
    private static final String COGNITO_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";

    /**
     * Null until initManager runs initTransfer; shared by every instance because it is static.
     */
    private static TransferUtility transferUtility;

    /**
     * Holds only the observer from the most recent upload or resume, replaced on each call.
     */
    private static TransferObserver uploadObserver;
    private static AmazonS3Client sS3Client;
    private static CognitoCachingCredentialsProvider sCredProvider;
    /**
     * Replaced on every execute call, and listeners read this field when an event fires, so events
     * from earlier uploads are reported through the latest callback.
     */
    private CallbackContext uploadCallback;
    /**
     * Whole seconds since the epoch of the last progress message sent; starting at 0 lets the
     * first progress event through. It is shared by all uploads of this instance.
     */
    private Long lastProgressTimestamp = 0L;
    private boolean hasBeenDestroyed = false;
    private Timer transferRateTimer;
    /**
     * Cumulative byte counts, not per-second deltas. The rate is derived from differences between
     * neighbouring samples. The rate timer's thread and the listener's reset both use it.
     */
    private List<Long> lastMinuteTransferHistory = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Written by the progress listener and read by the rate timer's thread once a second.
     */
    private long bytesSent;
    /**
     * Set by the rate timer, read into progress messages, and null after a reset or before the
     * first sample.
     */
    private String transferRate;

    /**
     * Any action not matched below, including an unknown name, is treated as a new upload. Any
     * exception from a handler, such as a missing transfer utility or a bad id, becomes an ERROR
     * result with the message under "error". The method returns true in every case.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

        try {
            this.uploadCallback = callbackContext;

            if (action.equalsIgnoreCase("removeUpload")) {
                removeUpload(data.length() > 0 ? data.get(0).toString() : null, this.uploadCallback);
            } else if (action.equalsIgnoreCase("pauseUpload")) {
                pauseUpload(data.length() > 0 ? data.get(0).toString() : null, this.uploadCallback);
            } else if (action.equalsIgnoreCase("resumeUpload")) {
                resumeUpload(data.length() > 0 ? (JSONObject) data.get(0) : null, this.uploadCallback);
            } else if (action.equalsIgnoreCase("initManager")) {
                initManager();
            } else {
                upload(data.length() > 0 ? (JSONObject) data.get(0) : null, this.uploadCallback);
            }
        } catch (Exception e) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("error", e.getMessage());

                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, payload);
                pr.setKeepCallback(true);
                this.uploadCallback.sendPluginResult(pr);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return true;
    }

    /**
     * The settings JSON is passed through as a string; an empty argument list gives null here, and
     * the call then throws into execute's error path.
     */
    private void upload(JSONObject fileTransferSettingsJSON, CallbackContext callbackContext) throws Exception {
        FileTransferSettings fileTransferSettings = new FileTransferSettings(fileTransferSettingsJSON.toString());
        sendVideoToAmazon(fileTransferSettings);
    }

    /**
     * Pausing all uploads and removing their listeners means transfers kept from an earlier run
     * report nothing until resumeUpload attaches a new listener. Refresh reloads each observer's
     * state so the logged values are current.
     */
    private void initManager() {
        initTransfer(cordova.getContext());

        //pausar tudo
        transferUtility.pauseAllWithType(TransferType.UPLOAD);

        // limpar os ouvintes das transferencias existentes
        List<TransferObserver> uploadObservers = transferUtility.getTransfersWithType(TransferType.UPLOAD);
        for (TransferObserver uploadObserver : uploadObservers) {
            uploadObserver.cleanTransferListener();
            uploadObserver.refresh();
            LogMessage("ID DO UPLOAD: " + uploadObserver.getId());
            LogMessage("STATUS DO UPLOAD: " + uploadObserver.getState());
            LogMessage("MB TOTAL: " + bytesToMb(uploadObserver.getBytesTotal()));
            LogMessage("MB ENVIADOS: " + bytesToMb(uploadObserver.getBytesTransferred()));
        }
    }

    private void LogMessage(String message) {
        Log.d("FileTransferBG", message);
    }


    /**
     * The id comes in as a string and is parsed to the integer transfer id; a null or non-numeric
     * id throws NumberFormatException, which execute reports as an error. The result status
     * mirrors whether the record was deleted.
     */
    private void removeUpload(String uploadId, CallbackContext callbackContext) {
        LogMessage("Iniciou remoção de upload");
        boolean sucessoRemover = transferUtility.deleteTransferRecord(Integer.parseInt(uploadId));
        PluginResult pr = new PluginResult(
                sucessoRemover ? PluginResult.Status.OK : PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
    }

    /**
     * Same parsing as removeUpload; the status is OK only if the transfer utility reports the
     * pause succeeded.
     */
    private void pauseUpload(String uploadId, CallbackContext callbackContext) {
        LogMessage("Pausando upload");
        boolean sucesso = transferUtility.pause(Integer.parseInt(uploadId));
        PluginResult pr = new PluginResult(sucesso ? PluginResult.Status.OK : PluginResult.Status.ERROR);
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
    }

    /**
     * The S3 object key is read from the "key" entry of the settings parameters. The transfer id
     * is stored on the payload before the listener is attached, so that messages built from this
     * payload can report it.
     */
    private void sendVideoToAmazon(final FileTransferSettings payload) {

        Log.v("upload_log", "sendVideoToAmazon evidence: " + payload.filePath);

        uploadObserver = transferUtility.upload(payload.bucket, payload.parameters.get("key"), new File(payload.filePath));
        uploadObserver.refresh();
        payload.setAwsUploadId(uploadObserver.getId());

        uploadObserver.setTransferListener(uploadListener(payload));
    }

    /**
     * A null observer from resume is reported as a FAILED message without an exception. Otherwise
     * old listeners are removed before the new one is set, so a resumed transfer reports through a
     * single listener.
     */
    private void resumeUpload(final JSONObject fileTransferSettingsJSON, CallbackContext callbackContext) throws Exception {
        FileTransferSettings fileTransferSettings = new FileTransferSettings(fileTransferSettingsJSON.toString());

        LogMessage("Iniciou resumo do upload");
        uploadObserver = transferUtility.resume(fileTransferSettings.awsUploadId);

        if (uploadObserver == null) {
            onUploadError(fileTransferSettings);
        } else {
            uploadObserver.refresh();
            uploadObserver.cleanTransferListener();
            uploadObserver.setTransferListener(uploadListener(fileTransferSettings));

            LogMessage("UPLOAD STATE: " + uploadObserver.getState());
            LogMessage("MB TOTAL: " + bytesToMb(uploadObserver.getBytesTotal()));
            LogMessage("MB ENVIADOS: " + bytesToMb(uploadObserver.getBytesTransferred()));
        }
    }

    /**
     * The stack trace is captured before the callback check, and both the error and stackTrace
     * fields get an empty suffix when no exception is given. The rate sampling is reset before the
     * error is sent.
     */
    private void onUploadError(FileTransferSettings payload, Exception ex) {
        try {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);

            if (ex != null) ex.printStackTrace(pw);

            if (this.uploadCallback == null || hasBeenDestroyed) return;


            JSONObject errMsg = new JSONObject();
            errMsg.put("id", payload.id);
            errMsg.put("error", "upload failed: " + (ex != null ? ex.getMessage() : ""));
            errMsg.put("stackTrace", "upload failed: " + (ex != null ? errors.toString() : ""));
            errMsg.put("state", "FAILED");
            resetTransferRate();

            PluginResult pg = new PluginResult(PluginResult.Status.ERROR, errMsg);
            pg.setKeepCallback(true);
            this.uploadCallback.sendPluginResult(pg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the id and FAILED state, for failures that have no exception, such as a transfer
     * id that cannot be resumed.
     */
    private void onUploadError(FileTransferSettings payload) {
        try {
            if (this.uploadCallback == null || hasBeenDestroyed) return;

            JSONObject errMsg = new JSONObject();
            errMsg.put("id", payload.id);
            errMsg.put("state", "FAILED");
            resetTransferRate();

            PluginResult pg = new PluginResult(PluginResult.Status.ERROR, errMsg);
            pg.setKeepCallback(true);
            this.uploadCallback.sendPluginResult(pg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the transfer utility once. Two threads allow at most two transfers to run at the same
     * time.
     */
    private static void initTransfer(Context context) {
        if (transferUtility == null) {
            TransferUtilityOptions transferUtilityOptions = new TransferUtilityOptions();
            transferUtilityOptions.setTransferThreadPoolSize(2);

            // The network loss handler is registered so the transfer utility can react to
            // connectivity changes, on the application context because it outlives the activity.
            context.getApplicationContext().registerReceiver(TransferNetworkLossHandler.getInstance(context),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            transferUtility = TransferUtility.builder()
                    .transferUtilityOptions(transferUtilityOptions)
                    .s3Client(getS3Client(context))
                    .context(context)
                    .build();
        }
    }

    /**
     * The provider is created once on the application context and reused by the S3 client.
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (sCredProvider == null) {
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    COGNITO_POOL_ID,
                    Regions.US_EAST_1
            );
        }

        return sCredProvider;
    }

    private static AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
            sS3Client.setRegion(Region.getRegion(Regions.fromName(BUCKET_REGION)));
            sS3Client.setNotificationThreshold(512);
        }
        return sS3Client;
    }

    /**
     * Every listener keeps the settings it was created with, so each message carries that upload's
     * id even when several uploads run at once.
     */
    private TransferListener uploadListener(final FileTransferSettings payload) {
        return new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.v("Upload STATE", state.toString());


                if (TransferState.COMPLETED == state) {
                    try {

                        // When no callback is available, nothing is sent and the return also skips
                        // the rate reset below.
                        if (FileTransferBackground.this.uploadCallback == null || hasBeenDestroyed) return;

                        JSONObject successMsg = new JSONObject();
                        successMsg.put("id", payload.id);
                        successMsg.put("completed", true);
                        successMsg.put("serverResponse", "200");
                        successMsg.put("state", "UPLOADED");
                        successMsg.put("statusCode", "200");
                        successMsg.put("awsUploadId", payload.awsUploadId);
                        resetTransferRate();

                        PluginResult pg = new PluginResult(PluginResult.Status.OK, successMsg);
                        pg.setKeepCallback(true);
                        FileTransferBackground.this.uploadCallback.sendPluginResult(pg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (TransferState.FAILED == state) {
                    // onUploadError returns early without resetting when there is no callback, so
                    // the reset here makes sure the rate timer stops in that case too.
                    onUploadError(payload);
                    resetTransferRate();
                }


            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                LogMessage("Bytes TOTAL" + total);
                LogMessage("Bytes ENVIADOS" + current);

                if (transferRateTimer == null)
                    estimateTransferRate();

                bytesSent = current;
                int percentage = (int) (((float) current / (float) total) * 100);

                try {
                    Long timestamp = System.currentTimeMillis() / 1000;
                    // Seconds are compared, not milliseconds, so at most one progress message is
                    // sent per wall-clock second and events in between only update bytesSent.
                    if (timestamp - lastProgressTimestamp >= 1) {
                        LogMessage("id:" + payload.id + " progress: " + percentage);
                        lastProgressTimestamp = timestamp;


                        if (FileTransferBackground.this.uploadCallback == null || hasBeenDestroyed) return;

                        JSONObject successMsg = new JSONObject();
                        successMsg.put("id", payload.id);
                        successMsg.put("progress", percentage);
                        successMsg.put("bytesTotal", total);
                        successMsg.put("bytesCurrent", current);
                        successMsg.put("transferRate", transferRate);
                        successMsg.put("state", "UPLOADING");
                        successMsg.put("awsUploadId", payload.awsUploadId);
                        PluginResult pg = new PluginResult(PluginResult.Status.OK, successMsg);
                        pg.setKeepCallback(true);
                        FileTransferBackground.this.uploadCallback.sendPluginResult(pg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onUploadError(payload, e);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                onUploadError(payload, ex);
            }
        };
    }

    /**
     * Samples bytesSent once a second from the timer's own thread and keeps up to 60 samples as a
     * sliding one-minute window. Locking on the list keeps the add, remove and summing from mixing
     * with the listener's clear.
     */
    private void estimateTransferRate() {
        transferRateTimer = new Timer();
        transferRateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {

                    synchronized (lastMinuteTransferHistory) {
                        // When the window already has 60 samples, the oldest is dropped first, so
                        // the size stays at 60.
                        if (lastMinuteTransferHistory.size() < 60) {
                            lastMinuteTransferHistory.add(bytesSent);
                        } else {

                            lastMinuteTransferHistory.remove(0);
                            lastMinuteTransferHistory.add(bytesSent);
                        }

                        long summationRatesFromEveryTwoSeconds = 0;

                        int size = lastMinuteTransferHistory.size();
                        for (int i = 1; i < size; i++) {
                            summationRatesFromEveryTwoSeconds += (lastMinuteTransferHistory.get(i)
                                    - lastMinuteTransferHistory.get(i - 1));
                        }

                        // Consecutive differences telescope to the last sample minus the first,
                        // averaged over the intervals between samples. For example, samples 0, 1000
                        // and 3000 sum to 3000 over 2 intervals, giving 1500 B/s. The cast binds to
                        // the sum before the division. A single sample has no interval and gives 0.
                        int averageTransferRate = (int) summationRatesFromEveryTwoSeconds / (size <= 1 ? 1 : size - 1);

                        transferRate = readableFileSize(averageTransferRate) + "/s";

                        Log.i("tag", "transferRate: " + transferRate);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1 * 1000);//run every 1000 milliseconds (1 second)
    }

    /**
     * Safe to call more than once; after it runs, the next progress event starts a new timer with
     * an empty history.
     */
    private void resetTransferRate() {

        if (transferRateTimer != null) {
            transferRateTimer.cancel();
            transferRateTimer = null;
        }

        transferRate = null;
        bytesSent = 0;
        lastMinuteTransferHistory.clear();
    }

    /**
     * The unit index is the floor of log base 1024 of the size. For example, 1536 gives
     * log10(1536) / log10(1024) ≈ 1.06, so index 1, and 1536 / 1024 = 1.5 is shown as "1.5 kB". A
     * value of 1023 gives index 0 and "1,023 B". Zero or a negative size gives "0".
     */
    private static String readableFileSize(long size) {
        if (size <= 0) return "0";

        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Integer division truncates at each step, so 1,572,864 bytes (1.5 MB) gives 1.
     */
    private long bytesToMb(long bytesSent) {
        return (bytesSent / 1024) / 1024;
    }


}
