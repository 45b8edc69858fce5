package com.lorsatro.backgroundFileUpload;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Example, not part of the test run: plays Cordova's part to run initManager and then an upload
 * of the file the user names, against the S3 and Cognito stand-in, and prints each result.
 * Run: mvn -B test -Dtest=UploadExample -Dupload.file=PATH [-Dupload.bucket=B] [-Dupload.key=K]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void upload() throws Exception {
        // The defaults are pom.xml, bucket "evidence" and a key equal to the file's name.
        File file = new File(System.getProperty("upload.file", "pom.xml"));
        String bucket = System.getProperty("upload.bucket", "evidence");
        String key = System.getProperty("upload.key", file.getName());
        CordovaHost host = new CordovaHost();

        host.exec("initManager", "[]");
        host.exec("upload", "[" + new JSONObject().put("id", "example").put("filePath", file.getAbsolutePath())
                .put("bucket", bucket).put("parameters", new JSONObject().put("key", key)) + "]");
        if (host.results.isEmpty()) { // an error answers at once; the transfer reports through the looper
            // Waits up to a minute. At the timeout this returns null, and the results received so
            // far are printed anyway.
            host.await("UPLOADED", 60000);
        }

        for (PluginResult result : host.results) {
            System.out.println(PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
        }
        System.out.println("stand-in object: " + new File(CordovaHost.S3_DIR, bucket + "/" + key).getAbsolutePath());
    }
}
