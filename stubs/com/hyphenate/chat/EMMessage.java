// Stand-in for the chat SDK (com.hyphenate.chat): a chat message, as stored locally and as sent to the
// stand-in chat server (JSON: msg_id, from, to, chat_type, type, time, body, attrs).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    private String msgId = UUID.randomUUID().toString().replace("-", "");
    private String from;
    private String to;
    private Type type;
    private ChatType chatType = ChatType.Chat;
    private Direct direct = Direct.SEND;
    private Status status = Status.CREATE;
    private long msgTime = System.currentTimeMillis();
    private EMMessageBody body;
    /** Attribute values as text; ints as their decimal text. */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type);
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return create(Type.TXT, new EMTextMessageBody(content), to);
    }

    /** Null when the file does not exist. */
    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        File file = new File(filePath);
        return file.exists() ? create(Type.VOICE, new EMVoiceMessageBody(file, timeLength), to) : null;
    }

    /** Null when the file does not exist. The file is sent as it is. */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        // This stub ignores sendOriginalImage and always sends the file as it was picked, while
        // the SDK compresses the image before upload when the flag is false.
        File file = new File(filePath);
        return file.exists() ? create(Type.IMAGE, new EMImageMessageBody(file), to) : null;
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return create(Type.LOCATION, new EMLocationMessageBody(address, latitude, longitude), to);
    }

    private static EMMessage create(Type type, EMMessageBody body, String to) {
        EMMessage message = new EMMessage(type);
        message.body = body;
        message.to = to;
        return message;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    /** A null value leaves the attribute absent. */
    public void setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public void setAttribute(String key, int value) {
        attributes.put(key, String.valueOf(value));
    }

    public String getStringAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value != null ? value : defaultValue;
    }

    public int getIntAttribute(String key, int defaultValue) {
        try {
            return Integer.parseInt(attributes.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    /** Conversation id: the peer for a single chat, the group for a group chat. */
    String conversationId() {
        if (chatType != ChatType.Chat) {
            return to;
        }
        return direct == Direct.SEND ? to : from;
    }

    void setSent(String from, long time) {
        this.from = from;
        this.msgTime = time;
        this.direct = Direct.SEND;
    }

    /** withLocal adds direct, status and local file paths, for the local store. */
    JSONObject toJson(boolean withLocal) throws JSONException {
        JSONObject json = new JSONObject().put("msg_id", msgId).put("from", from).put("to", to)
                .put("chat_type", chatType.name()).put("type", type.name()).put("time", msgTime)
                .put("body", body != null ? body.toJson(withLocal) : new JSONObject())
                .put("attrs", new JSONObject(attributes));
        if (withLocal) {
            json.put("direct", direct.name()).put("status", status.name());
        }
        return json;
    }

    /** A message read from the server (received) or from the local store. */
    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage message = new EMMessage(Type.valueOf(json.getString("type")));
        message.msgId = json.getString("msg_id");
        message.from = json.optString("from", null);
        message.to = json.optString("to", null);
        message.chatType = ChatType.valueOf(json.optString("chat_type", "Chat"));
        message.msgTime = json.optLong("time", System.currentTimeMillis());
        message.direct = Direct.valueOf(json.optString("direct", "RECEIVE"));
        message.status = Status.valueOf(json.optString("status", "SUCCESS"));
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        switch (message.type) {
            case TXT:
                message.body = new EMTextMessageBody(body.optString("text"));
                break;
            case CMD:
                message.body = new EMCmdMessageBody(body.optString("action"));
                break;
            case LOCATION:
                message.body = new EMLocationMessageBody(body.optString("address"),
                        body.optDouble("lat"), body.optDouble("lng"));
                break;
            case IMAGE:
                message.body = new EMImageMessageBody();
                ((EMFileMessageBody) message.body).readFiles(body);
                break;
            case VOICE:
                message.body = new EMVoiceMessageBody();
                ((EMFileMessageBody) message.body).readFiles(body);
                break;
            default:
                break;
        }
        JSONObject attrs = json.optJSONObject("attrs");
        if (attrs != null) {
            for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.attributes.put(key, attrs.getString(key));
            }
        }
        return message;
    }
}
