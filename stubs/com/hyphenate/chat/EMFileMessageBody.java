// Stand-in for the chat SDK (com.hyphenate.chat): body with a file (image, voice). The sender's file is
// uploaded through the chat server's file store before sending; receivers get its http URL.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMFileMessageBody extends EMMessageBody {
    String localUrl;
    String remoteUrl;
    String fileName;

    /** Path of the local file: the picked/recorded file when sent, null when received. */
    public String getLocalUrl() {
        return localUrl;
    }

    /** http URL of the uploaded file (set once the upload is done, and on received messages). */
    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    JSONObject toJson(boolean withLocal) throws JSONException {
        JSONObject json = new JSONObject().put("url", remoteUrl).put("file_name", fileName);
        return withLocal ? json.put("local_url", localUrl) : json;
    }

    void readFiles(JSONObject json) {
        remoteUrl = json.optString("url", null);
        fileName = json.optString("file_name", null);
        localUrl = json.optString("local_url", null);
    }
}
