// Stand-in for the chat SDK (com.hyphenate.chat): voice message body.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {
    private int length;

    public EMVoiceMessageBody(File voiceFile, int length) {
        localUrl = voiceFile.getAbsolutePath();
        fileName = voiceFile.getName();
        this.length = length;
    }

    EMVoiceMessageBody() {
    }

    /** Length in seconds. */
    public int getLength() {
        return length;
    }

    @Override
    JSONObject toJson(boolean withLocal) throws JSONException {
        return super.toJson(withLocal).put("length", length);
    }

    @Override
    void readFiles(JSONObject json) {
        super.readFiles(json);
        length = json.optInt("length");
    }
}
