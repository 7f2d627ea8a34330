// Stand-in for the chat SDK (com.hyphenate.chat.EMClient): a client of the chat part of the backend
// stand-in (base URL: system property gongyi.api.url, default http://127.0.0.1:8080/v1/, + "chat/").
// Login gets a session; while logged in a background thread polls chat/poll every second and hands
// incoming messages to the chat manager; connection changes go to the EMConnectionListeners on the
// main thread. The last login is kept in the app's SharedPreferences and restored by init.
package com.hyphenate.chat;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.util.EasyUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EMClient {
    private static final String TAG = "EMClient";
    private static final long POLL_MILLIS = 1000;
    /** Every this many polls the group list is read again. */
    private static final int GROUP_REFRESH_POLLS = 5;
    private static final EMClient instance = new EMClient();

    private final OkHttpClient http = new OkHttpClient();
    /** Login, logout, sending: one at a time, in order. */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    private final EMChatManager chatManager = new EMChatManager();
    private final EMGroupManager groupManager = new EMGroupManager();
    private final EMContactManager contactManager = new EMContactManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private Handler mainHandler;
    private SharedPreferences prefs;
    private boolean debug;
    volatile String currentUser;
    private volatile String password;
    volatile String session;
    private volatile boolean connected;
    /** Raised by every login, logout and init; a poll thread ends when it changes. */
    private volatile int generation;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    /** Called by EaseUI.init. Restores the last login, if any: its conversations, then a sign-in. */
    public void init(Context context, EMOptions options) {
        // The options are never read in this stub, so a stored login is always restored and signed
        // in again, whereas the SDK takes settings such as its auto-login flag from EMOptions.
        Context app = context.getApplicationContext();
        generation++;
        mainHandler = new Handler(Looper.getMainLooper());
        session = null;
        connected = false;
        groupManager.clear();
        prefs = app.getSharedPreferences("hyphenate_stand_in", Context.MODE_PRIVATE);
        chatManager.init(prefs);
        if (app instanceof Application) {
            EasyUtils.watchActivities((Application) app);
        }
        currentUser = prefs.getString("user", null);
        password = prefs.getString("password", null);
        if (currentUser != null) {
            chatManager.loadAllConversations();
            startPolling(currentUser, password);
        }
    }

    public void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Signs in on a worker thread and calls back there. Already signed in as this user: onError
     * USER_ALREADY_LOGIN (200).
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null && username.equals(currentUser)) {
                    callback.onError(EMError.USER_ALREADY_LOGIN, "already logged in");
                    return;
                }
                JSONObject result = signIn(username, password);
                if (result == null) {
                    callback.onError(EMError.NETWORK_ERROR, "chat server not reachable");
                } else if (result.optInt("errcode", -1) != 0) {
                    callback.onError(EMError.USER_AUTHENTICATION_FAILED, result.optString("errmsg"));
                } else {
                    String old = session;
                    if (old != null) {
                        post("logout", "session", old);
                    }
                    if (!username.equals(currentUser)) {
                        chatManager.clearMemory();
                    }
                    currentUser = username;
                    EMClient.this.password = password;
                    prefs.edit().putString("user", username).putString("password", password).apply();
                    session = sessionOf(result);
                    startPolling(username, password);
                    setConnected(true);
                    callback.onSuccess();
                }
            }
        });
    }

    /** Forgets the login and the local state in memory, then calls back before it returns. */
    public void logout(boolean unbindToken, EMCallBack callback) {
        // This stub ignores unbindToken, since it has no push token to unbind. It also runs
        // callback.onSuccess on the calling thread before logout returns, whereas the SDK logs out
        // on a worker thread and calls back from there.
        final String old = session;
        generation++;
        session = null;
        currentUser = null;
        password = null;
        connected = false;
        if (prefs != null) {
            prefs.edit().remove("user").remove("password").apply();
        }
        chatManager.clearMemory();
        groupManager.clear();
        if (old != null) {
            io.execute(new Runnable() {
                @Override
                public void run() {
                    post("logout", "session", old);
                }
            });
        }
        callback.onSuccess();
    }

    private void startPolling(final String user, final String pwd) {
        final int gen = ++generation;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(gen, user, pwd);
            }
        }, "chat-poll");
        thread.setDaemon(true);
        thread.start();
    }

    private void poll(int gen, String user, String pwd) {
        int polls = 0;
        while (gen == generation) {
            String sid = session;
            JSONObject result = sid != null ? get("poll", sid) : null;
            int code = result != null ? result.optInt("errcode", EMError.GENERAL_ERROR)
                    : (sid != null ? EMError.NETWORK_ERROR : 401);
            if (code == 401) {
                // not signed in yet (a restored login), or the server no longer knows the session
                JSONObject login = signIn(user, pwd);
                if (login != null && login.optInt("errcode", -1) == 0 && gen == generation) {
                    session = sessionOf(login);
                    setConnected(true);
                    continue;
                }
                setConnected(false);
            } else if (code == EMError.USER_LOGIN_ANOTHER_DEVICE || code == EMError.USER_REMOVED) {
                kickedOut(gen, code);
                return;
            } else if (code == 0) {
                setConnected(true);
                JSONArray data = result.optJSONArray("data");
                if (++polls % GROUP_REFRESH_POLLS == 0 || groupManager.missesGroupOf(data)) {
                    groupManager.fetch(sid);
                }
                contactManager.deliver(data);
                chatManager.deliver(data, user);
            } else {
                setConnected(false);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** POST chat/login and, when it succeeds, read the user's groups. Null when there is no server. */
    private JSONObject signIn(String user, String pwd) {
        JSONObject result = post("login", "username", user, "password", pwd);
        if (result != null && result.optInt("errcode", -1) == 0) {
            groupManager.fetch(sessionOf(result));
        }
        return result;
    }

    private static String sessionOf(JSONObject loginResult) {
        return loginResult.optJSONObject("data").optString("session");
    }

    /** Logged in elsewhere (206) or removed (207): the stored login is dropped and listeners told. */
    private void kickedOut(int gen, final int code) {
        if (gen != generation) {
            return;
        }
        generation++;
        session = null;
        connected = false;
        prefs.edit().remove("user").remove("password").apply();
        main().post(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onDisconnected(code);
                }
            }
        });
    }

    private void setConnected(final boolean value) {
        if (connected == value) {
            return;
        }
        connected = value;
        main().post(new Runnable() {
            @Override
            public void run() {
                for (EMConnectionListener listener : connectionListeners) {
                    if (value) {
                        listener.onConnected();
                    } else {
                        listener.onDisconnected(EMError.NETWORK_ERROR);
                    }
                }
            }
        });
    }

    Handler main() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // ---- HTTP to the chat server; all calls block, so they run on worker threads ----

    private static String chatUrl(String path) {
        return System.getProperty("gongyi.api.url", "http://127.0.0.1:8080/v1/") + "chat/" + path;
    }

    /** POST a form of name/value pairs; the JSON answer, or null without a server. */
    JSONObject post(String path, String... nameValues) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add(nameValues[i], nameValues[i + 1]);
        }
        return call(new Request.Builder().url(chatUrl(path)).post(form.build()).build());
    }

    JSONObject get(String path, String sid) {
        return call(new Request.Builder().url(chatUrl(path) + "?session=" + sid).build());
    }

    JSONObject upload(String sid, File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("session", sid)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        return call(new Request.Builder().url(chatUrl("file")).post(body).build());
    }

    private JSONObject call(Request request) {
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            if (debug) {
                Log.w(TAG, request.url() + " failed", e);
            }
            return null;
        }
    }
}
