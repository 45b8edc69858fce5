package com.lorsatro.backgroundFileUpload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Runs the plug-in through Cordova's PluginManager against the S3 and Cognito stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferBackgroundTest {
    /**
     * 12 MiB, or 12,582,912 bytes. The pause and initManager tests rely on an upload of this size
     * still being in progress when their call arrives.
     */
    private static final int MULTIPART_SIZE = 12 * 1024 * 1024;

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        host.exec("initManager", "[]");
    }

    private static byte[] makeFile(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so both 12 MiB files get the same
        // content. The returned array is later compared with the stored object.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private static String settings(String id, File file, String key) throws Exception {
        return new JSONObject().put("id", id).put("filePath", file.getAbsolutePath()).put("bucket", "evidence")
                .put("parameters", new JSONObject().put("key", key)).toString();
    }

    private static File stored(String key) {
        return new File(CordovaHost.S3_DIR, "evidence/" + key);
    }

    @Test
    public void uploadReportsProgressThenUploadedAndStoresTheBytes() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        byte[] bytes = makeFile(file, 64 * 1024);

        host.exec("upload", "[" + settings("video-1", file, "videos/small.bin") + "]");
        JSONObject uploaded = host.await("UPLOADED", 30000);

        assertNotNull(uploaded);
        assertEquals("video-1", uploaded.getString("id"));
        assertTrue(uploaded.getInt("awsUploadId") > 0);
        // A zero timeout still makes one pass and returns the first UPLOADING message in results.
        // The test expects that message to already report 100 percent, with bytesCurrent equal to
        // bytesTotal, here 65,536.
        JSONObject progress = host.await("UPLOADING", 0);
        assertEquals(100, progress.getInt("progress"));
        assertEquals(bytes.length, progress.getLong("bytesTotal"));
        assertEquals(bytes.length, progress.getLong("bytesCurrent"));
        assertArrayEquals(bytes, Files.readAllBytes(stored("videos/small.bin").toPath()));
    }

    @Test
    public void pausedMultipartUploadResumesWithItsRateToTheSameBytes() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        byte[] bytes = makeFile(file, MULTIPART_SIZE);
        String settings = settings("video-2", file, "videos/big.bin");
        // S3_DIR is a fixed folder, so an object left from an earlier run is deleted first;
        // otherwise the exists() check below could see stale data.
        stored("videos/big.bin").delete();

        host.exec("upload", "[" + settings + "]");
        int awsUploadId = host.await("UPLOADING", 30000).getInt("awsUploadId");
        host.exec("pauseUpload", "[" + awsUploadId + "]");
        assertEquals("OK", host.lastStatus());
        // Clearing the results means the UPLOADED wait and the later UPLOADING lookup see only
        // messages posted after the pause.
        host.results.clear();
        assertNull(host.await("UPLOADED", 3000));
        assertFalse(stored("videos/big.bin").exists());

        // Resume needs the original settings plus the awsUploadId taken from the first progress
        // message.
        host.exec("resumeUpload", "[" + new JSONObject(settings).put("awsUploadId", awsUploadId) + "]");
        assertNotNull(host.await("UPLOADED", 60000));
        assertTrue(host.await("UPLOADING", 0).has("transferRate"));
        assertArrayEquals(bytes, Files.readAllBytes(stored("videos/big.bin").toPath()));
    }

    @Test
    public void initManagerPausesRunningUploadsAndRemoveDeletesThem() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        makeFile(file, MULTIPART_SIZE);
        stored("videos/paused.bin").delete();

        host.exec("upload", "[" + settings("video-3", file, "videos/paused.bin") + "]");
        int awsUploadId = host.await("UPLOADING", 30000).getInt("awsUploadId");
        host.exec("initManager", "[]");
        assertNull(host.await("UPLOADED", 3000));
        assertFalse(stored("videos/paused.bin").exists());

        host.exec("removeUpload", "[" + awsUploadId + "]");
        assertEquals("OK", host.lastStatus());
        // The same id is removed twice, and the second call must answer Error.
        host.exec("removeUpload", "[" + awsUploadId + "]");
        assertEquals("Error", host.lastStatus());
    }

    @Test
    public void missingArgumentsAnswerAnErrorAndAnUnknownResumeFails() throws Exception {
        host.exec("removeUpload", "[]");
        assertEquals("Error", host.lastStatus());
        // get(0) is the removeUpload answer only if the initManager call in setUp posted no
        // result.
        assertTrue(new JSONObject(host.results.get(0).getMessage()).has("error"));

        host.exec("resumeUpload", "[{\"id\":\"video-4\",\"awsUploadId\":99999}]");
        // Resuming id 99999 must report FAILED carrying the caller's id, and it must do so within
        // one looper pass.
        assertEquals("video-4", host.await("FAILED", 0).getString("id"));
    }
}
