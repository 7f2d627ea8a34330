// Stand-in for the chat UI kit (EaseUI): the overlay shown while a voice message is recorded.
// It records with MediaRecorder while the "press to speak" button is held and reports the file.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.io.File;

public class EaseVoiceRecorderView extends LinearLayout {

    private final TextView tvHint;
    private MediaRecorder recorder;
    private File voiceFile;
    private long startTime;

    public EaseVoiceRecorderView(Context context) {
        this(context, null);
    }

    /**
     * Only a hint text is shown here, while the kit's overlay also animates a microphone image by
     * input volume.
     */
    public EaseVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xAA000000);
        int pad = EaseCommonUtils.dp(context, 24);
        setPadding(pad, pad, pad, pad);
        tvHint = new TextView(context);
        tvHint.setTextColor(Color.WHITE);
        addView(tvHint);
    }

    /**
     * Down starts recording; moving above the button arms cancelling; up stops and, when the
     * recording lasted at least a second, reports its path and length in seconds.
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                startRecording();
                return true;
            case MotionEvent.ACTION_MOVE:
                tvHint.setText(event.getY() < 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
                tvHint.setBackgroundColor(event.getY() < 0 ? 0xFFE53935 : Color.TRANSPARENT);
                return true;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (event.getY() < 0) {
                    stopRecording(false);
                } else {
                    int seconds = stopRecording(true);
                    if (seconds >= 1) {
                        if (callback != null) callback.onVoiceRecordComplete(voiceFile.getAbsolutePath(), seconds);
                    } else if (seconds == 0) {
                        Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                stopRecording(false);
                return false;
            default:
                return true;
        }
    }

    /**
     * This stub takes no wake lock and falls back to internal files, while the kit's view holds a
     * screen wake lock while recording and shows a toast instead of recording when there is no
     * external storage.
     */
    private void startRecording() {
        stopRecording(false);
        File dir = getContext().getExternalFilesDir("voice");
        if (dir == null) dir = new File(getContext().getFilesDir(), "voice");
        dir.mkdirs();
        voiceFile = new File(dir, "voice" + System.currentTimeMillis() + ".amr");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = SystemClock.elapsedRealtime();
            tvHint.setText("手指上滑，取消发送");
            tvHint.setBackgroundColor(Color.TRANSPARENT);
            setVisibility(VISIBLE);
        } catch (Exception e) {
            if (recorder != null) recorder.release();
            recorder = null;
            Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Stops; returns the length in seconds when kept, -1 when discarded or failed. */
    private int stopRecording(boolean keep) {
        setVisibility(INVISIBLE);
        if (recorder == null) return -1;
        boolean ok = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            ok = false; // stopped before any audio was captured
        }
        recorder.release();
        recorder = null;
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (keep && ok && seconds >= 1) return seconds;
        voiceFile.delete();
        return keep ? 0 : -1;
    }

    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }
}
