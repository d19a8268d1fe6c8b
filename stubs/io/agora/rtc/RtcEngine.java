// Stand-in for the Agora RTC SDK's engine (not served on Maven Central), the streaming device and
// service of the live screens: one engine per process, which joins and leaves a channel and reports
// it to every handler it was created with, on the main thread. No camera, network or other users
// are behind it, so no remote video arrives.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class RtcEngine {
    private static final int LOCAL_VIDEO_STREAM_STATE_STOPPED = 0;
    private static final int LOCAL_VIDEO_STREAM_STATE_CAPTURING = 1;
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_READY = -3;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static RtcEngine engine;
    private static int nextUid = 1;

    private final List<IRtcEngineEventHandler> handlers = new ArrayList<>();
    private boolean videoEnabled;
    private String channel;

    private interface Event {
        void send(IRtcEngineEventHandler handler);
    }

    /** The engine of this process; a later call hands the same engine another handler. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid App ID");
        }
        if (engine == null) engine = new RtcEngine();
        engine.handlers.add(handler);
        return engine;
    }

    /** Releases the engine; its pending callbacks are dropped. */
    public static synchronized void destroy() {
        engine = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private void post(Event event) {
        List<IRtcEngineEventHandler> to = new ArrayList<>(handlers);
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (RtcEngine.class) {
                if (engine != this) return;
            }
            for (IRtcEngineEventHandler handler : to) event.send(handler);
        });
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    // Nothing here depends on the profile, role, encoding, log file, camera or microphone.
    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    // The canvas views stay blank: no frames are decoded here.
    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int startPreview() {
        if (!videoEnabled) return ERR_NOT_READY;
        post(h -> h.onLocalVideoStateChanged(LOCAL_VIDEO_STREAM_STATE_CAPTURING, 0));
        return 0;
    }

    public int stopPreview() {
        if (!videoEnabled) return ERR_NOT_READY;
        post(h -> h.onLocalVideoStateChanged(LOCAL_VIDEO_STREAM_STATE_STOPPED, 0));
        return 0;
    }

    /** uid 0 lets the engine assign one; onJoinChannelSuccess reports it. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) return ERR_INVALID_ARGUMENT;
        if (channel != null) return ERR_JOIN_CHANNEL_REJECTED;
        channel = channelName;
        int uid;
        synchronized (RtcEngine.class) {
            uid = optionalUid != 0 ? optionalUid : nextUid++;
        }
        post(h -> h.onJoinChannelSuccess(channelName, uid, 0));
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) return 0;
        channel = null;
        post(h -> h.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        return 0;
    }
}
