package com.lorsatro.backgroundFileUpload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.AwsStandIn;

/**
 * Plays Cordova's part for the plug-in, as the app's WebView would: the real ConfigXmlParser
 * reads res/xml/config.xml and a real PluginManager runs each action. The JavaScript side only
 * records the results. The S3 and Cognito stand-in (stubs/) is started with the first host.
 */
public class CordovaHost {
    public static final File S3_DIR = new File("target/s3");
    private static boolean standInStarted;

    /**
     * Results arrive from plug-in threads while await iterates on the test thread. Copy-on-write
     * lets that iteration run without a ConcurrentModificationException.
     */
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager;

    public CordovaHost() throws Exception {
        if (!standInStarted) {
            // The port and keystore come from the system properties stubs.port and stubs.keystore,
            // which must both be set.
            AwsStandIn.start(Integer.getInteger("stubs.port"), S3_DIR,
                    new File(System.getProperty("stubs.keystore")), "changeit".toCharArray());
            standInStarted = true;
        }
        final Context app = RuntimeEnvironment.getApplication();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);

        // Only getPreferences and sendPluginResult do anything. Every other call answers false
        // where it returns boolean, and null otherwise.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPreferences":
                            return parser.getPreferences();
                        case "sendPluginResult":
                            results.add((PluginResult) args[0]);
                            return null;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        final ExecutorService threadPool = Executors.newCachedThreadPool();
        CordovaInterface cordova = new CordovaInterface() {
            public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            }

            public void setActivityResultCallback(CordovaPlugin plugin) {
            }

            public AppCompatActivity getActivity() {
                return null;
            }

            public Context getContext() {
                return app;
            }

            public Object onMessage(String id, Object data) {
                return null;
            }

            public ExecutorService getThreadPool() {
                return threadPool;
            }

            public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
            }

            public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
            }

            // Every permission is reported as granted, so no permission prompt is ever played.
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    /** Runs an action as cordova.exec would, with the arguments as a JSON array. */
    public void exec(String action, String argsJson) {
        pluginManager.exec("FileTransferBackground", action, "FileTransferBackground" + results.size(), argsJson);
    }

    /**
     * Waits in real time, running the main looper where the SDK posts its listener callbacks,
     * for a result whose message has the given state. Returns that message, or null at the timeout.
     */
    public JSONObject await(String state, long timeoutMillis) throws Exception {
        // The loop is do-while, so a timeout of 0 still checks once, against the results already
        // there.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The earliest matching result wins, even when later ones have the same state.
            for (PluginResult result : results) {
                // A message that is not a JSON object, such as a plain string, is read as empty
                // and never matches.
                JSONObject message = new JSONObject(result.getMessage().startsWith("{") ? result.getMessage() : "{}");
                if (state.equals(message.optString("state"))) {
                    return message;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The status of the last result, as Cordova names it: "OK", "Error"... */
    public String lastStatus() {
        // With no results yet this throws IndexOutOfBoundsException.
        return PluginResult.StatusMessages[results.get(results.size() - 1).getStatus()];
    }
}
