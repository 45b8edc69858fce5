package com.lorsatro.backgroundFileUpload;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The settings of one upload, read from the JSON object that JavaScript passes. Each field is
 * read from the JSON key of the same name.
 */
public class FileTransferSettings {
    /**
     * Fields stay public and are read directly by other code.
     */
    public String id;
    public String filePath;
    public String bucket;
    public Map<String, String> parameters = new HashMap<String, String>();
    public int awsUploadId;

    public FileTransferSettings(String json) throws JSONException {
        JSONObject settings = new JSONObject(json);
        // A key that is absent gives null here, not an empty string.
        id = settings.optString("id", null);
        filePath = settings.optString("filePath", null);
        bucket = settings.optString("bucket", null);
        // A missing or non-numeric awsUploadId reads as 0.
        awsUploadId = settings.optInt("awsUploadId");

        // An absent or non-object "parameters" leaves the map empty.
        JSONObject params = settings.optJSONObject("parameters");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parameters.put(key, params.getString(key));
            }
        }
    }

    public void setAwsUploadId(int awsUploadId) {
        this.awsUploadId = awsUploadId;
    }
}
