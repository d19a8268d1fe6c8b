/*
 * Runs the host side of a live video sale: it asks the server for the pending live session, builds
 * an Agora engine in broadcaster role with a local camera preview, and joins that session's
 * channel when the host starts. Beside the video it shows the session's chat and viewer count from
 * Firebase, paging older comments in as the list is scrolled to the top. Calls run in a fixed
 * order: onCreate fires the server request and binds views, the response creates the engine and
 * attaches the Firebase listeners, and startLive then joins the channel. The setupDone flag, set
 * by the server, the notification handler and stopLiveUi, decides whether starting is allowed.
 */
package com.qualaro.robin.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.shop.media.live.VideoProfiles;
import app.shop.media.live.rtc.ProfileSelector;
import app.shop.media.live.stats.CallStats;
import app.shop.media.live.stats.RemoteUserStats;
import app.shop.media.live.stats.StatsData;
import app.shop.media.live.stats.StatsManager;
import app.shop.media.live.util.LogFiles;
import app.shop.media.live.util.Prefs;
import app.core.model.AppConstants;
import app.core.model.ChatMessage;
import app.live.ui.LiveChatAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.onesignal.m0;
import com.qualaro.integrations.agora.ui.VideoGridContainer;
import com.qualaro.phulkari.R;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NotificationTags;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.ApiCallback;
import app.network.ApiClient;

public class AgoraLiveBroadcastActivity extends AppCompatActivity {

    /**
     * Holds the video profile index and stats switch read by loadPreferences; setVideoProfile
     * reads the index from it.
     */
    private final ProfileSelector profileSelector = new ProfileSelector();
    /**
     * Static, so it is shared by every instance of the activity; onCreate replaces it with
     * AppUtils.randomHexColor() and sendMessage puts it in each outgoing ChatMessage as the sender
     * id.
     */
    public static String userId = "";
    private VideoGridContainer videoGrid;
    private Button stopButton;
    private Button startButton;
    private ImageView muteAudioButton;
    /**
     * Chosen from VideoProfiles.PROFILES by setVideoProfile and only read when filling local
     * stats. The encoder itself is set to a fixed 1280x720 in configureVideoEncoder.
     */
    private VideoEncoderConfiguration.VideoDimensions videoDimensions;
    private RtcEngine rtcEngine;
    private final StatsManager statsManager = new StatsManager();
    private RecyclerView chatList;

    private final ArrayList<ChatMessage> messages = new ArrayList<>();

    private RelativeLayout chatView;
    private ImageView chatButton;
    private RelativeLayout liveTopLayout, bottomContainer, topLayout;
    private EditText messageInput;
    private LiveChatAdapter chatAdapter;
    private ProgressBar progressBar;
    /**
     * Gates startLive: true lets the host join the channel, false shows the setup dialog instead.
     */
    private Boolean setupDone = false;

    private FirebaseDatabase database;

    private DatabaseReference commentsRef;
    private DatabaseReference viewerCountRef;
    private Query commentsQuery;
    /**
     * Kept so onDestroy can detach both listeners; each is null until listenForComments registers
     * it.
     */
    private ValueEventListener commentsListener;
    private ValueEventListener viewerCountListener;

    private LinearLayoutManager layoutManager;
    private String liveId = "";
    private Context context;
    private FontTextView viewerCountView;
    private String agoraAppId = "";
    private AlertDialog setupDialog;
    /**
     * Empty until onJoinChannelSuccess stores the uid the engine assigned, so a status report sent
     * before joining carries an empty agora_uid.
     */
    private String agoraUid = "";
    private View chatBlinkView;

    /**
     * Replaced with a fresh list on every live snapshot, not appended to.
     */
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Guard for paging: false while an older page is being fetched, so further scroll events
     * cannot start overlapping requests.
     */
    private boolean autoScroll = true;
    /**
     * Key of the earliest comment loaded so far; the next older page is read up to and including
     * this key.
     */
    private String oldestKey = "";

    /**
     * finish activity
     */
    @Override
    public void finish() {
        // Stats are reset after the base finish so the shared StatsManager holds no entries from
        // this session.
        super.finish();
        getStatsManager().reset();
    }

    /**
     * onStartLiveClicked button
     *
     * @param v
     */
    public void onStartLiveClicked(View v) {
        startLive();
    }

    /**
     * onStopLiveClicked button
     *
     * @param v
     */
    public void onStopLiveClicked(View v) {
        showStopDialog();

    }

    /**
     * onBackPressed button
     */
    @Override
    public void onBackPressed() {

        showExitDialog();
    }

    /**
     * Restores the pre-live layout and leaves the channel. The engine then reports onLeaveChannel,
     * whose handler finishes the activity. setupDone is cleared, so starting again needs the
     * server or a notification to set it back.
     */
    private void stopLiveUi() {
        topLayout.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.GONE);
        liveTopLayout.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        chatBlinkView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        muteAudioButton.setVisibility(View.GONE);
        muteAudioButton.setActivated(false);
        rtcEngine.leaveChannel();
        setupDone = false;
    }

    /**
     * onCreate function
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeping the screen on stops the display from sleeping during a long broadcast.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_broadcast);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationTags.enableSilentNotifications();
        context = this;
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.a(new NotificationOpenHandler());
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.a(true);
        builder.init();
        // A new random sender id on each creation, so messages from different launches carry
        // different ids.
        userId = AppUtils.randomHexColor();

        // Only starts the request. Its response handler uses the database and views that bindViews
        // assigns, so they must already be set when the response is handled.
        fetchCurrentLive();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Each listener is removed only if it was registered, because the server response may
        // never have arrived.
        super.onDestroy();
        if (commentsListener != null) {
            commentsQuery.removeEventListener(commentsListener);
        }
        if (viewerCountListener != null) {
            viewerCountRef.removeEventListener(viewerCountListener);
        }

        // A non-empty app id means the response handler ran and created the engine, so only then
        // is there a channel to leave and a "stop" to report.
        if (!agoraAppId.isEmpty()) {
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
            rtcEngine = null;

            reportLiveStatus("stop");
        }
    }


    /**
     * onLeave Button
     *
     * @param v
     */
    public void onLeaveClicked(View v) {
        finish();
    }

    /**
     * onMute audio button
     *
     * @param v views
     */
    public void onMuteAudioClicked(View v) {
        // muteLocalAudioStream gets the current activated state, so activated means audio is being
        // sent. startLive sets it true, a tap mutes and clears it, and the next tap unmutes and
        // sets it again.
        rtcEngine.muteLocalAudioStream(v.isActivated());
        v.setActivated(!v.isActivated());
    }

    /**
     * onPause method
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the preview while backgrounded frees the camera; onResume restarts it. Both are
        // skipped until the engine exists.
        if (rtcEngine != null)
            rtcEngine.stopPreview();
    }

    /**
     * onResume method
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rtcEngine != null)
            rtcEngine.startPreview();
    }

    /**
     * onSwitch Camera button
     *
     * @param v views
     */
    public void onSwitchCameraClicked(View v) {
        rtcEngine.switchCamera();
    }


    /**
     * Creates the engine with the app id taken from the server response and the shared event
     * handler, sets live-broadcast mode, turns video on and names a log file. Then it loads
     * preferences, sets the encoder and profile, and starts the preview.
     */
    private void initRtcEngine() {

        try {
            rtcEngine = RtcEngine.create(getApplicationContext(), agoraAppId, rtcEventHandler);
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);

            rtcEngine.enableVideo();
            rtcEngine.setLogFile(LogFiles.getLogFile(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Preferences load before setVideoProfile because the profile index they set picks the
        // dimensions.
        loadPreferences();
        configureVideoEncoder();
        setVideoProfile();

        startLocalPreview();
    }

    private void showExitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertDialog.setMessage(getResources().getString(R.string.str_ask_exit));
        // Confirming calls finish; declining only closes the dialog.
        alertDialog.setPositiveButton("Yes", (dialog, which) -> finish());
        alertDialog.setNegativeButton("No", (dialog, which) -> {
        });
        alertDialog.show();
    }

    private void fetchCurrentLive() {

        try {
            // GET request for the session awaiting broadcast, scoped by the app id in the query
            // string.
            String url = AppConstants.BASE_API_URL + "/v1/live_video/current_pending?appid=" + AppConstants.APP_ID;

            ApiClient.get(url, new ApiCallback<JSONObject>() {

                @Override
                public void onSuccess(JSONObject object) {

                    try {
                        Log.d("Print API --- >", object.toString());
                        // On "success" the data object supplies the session id, which serves as
                        // channel name and chat path, and the Agora app id nested under
                        // live_video.
                        if (object.optString("status").equals("success")) {

                            JSONObject dataObj = object.getJSONObject("data");
                            liveId = dataObj.optString("id");
                            JSONObject liveVideoObj = dataObj.getJSONObject("live_video");

                            agoraAppId = liveVideoObj.optString("agora_appid");
                            // The engine is created only here, so any method that uses rtcEngine
                            // depends on this response having succeeded first.
                            initRtcEngine();

                            DatabaseReference database = AgoraLiveBroadcastActivity.this.database.getReference();

                            commentsRef = database
                                    .child("live_video_chats")
                                    .child(AppConstants.APP_ID)
                                    .child(liveId)
                                    .child("comments");
                            viewerCountRef = database
                                    .child("live_video_chats")
                                    .child(AppConstants.APP_ID)
                                    .child(liveId)
                                    .child("viewer_count");

                            // Both references must be assigned before this call, because
                            // listenForComments registers a listener on viewerCountRef.
                            listenForComments();

                            bottomContainer.setVisibility(View.VISIBLE);

                            // An explicit setup_done decides the flag and the dialog. Without it,
                            // an empty products array shows the dialog, a non-empty one leaves
                            // setupDone false with no dialog, and neither key shows the dialog.
                            if (dataObj.has("setup_done")) {
                                setupDone = dataObj.getBoolean("setup_done");

                                if (setupDone) {
                                    setSetupDialogVisible(false);
                                } else {
                                    setSetupDialogVisible(true);
                                }
                            } else if (dataObj.has("products")) {

                                JSONArray products = dataObj.getJSONArray("products");
                                if (products.length() == 0) {
                                    setSetupDialogVisible(true);
                                }

                            } else {
                                setSetupDialogVisible(true);
                            }

                        } else {
                            // On "failure", a dialog appears only if error_message is present; its
                            // title comes from error_title and falls back to "Error!!". The
                            // dialog's OK button finishes the activity.
                            if (object.optString("status").equals("failure")) {
                                String error_title = "Error!!";

                                if (object.has("error_title")) {
                                    error_title = String.valueOf(object.get("error_title"));
                                }

                                if (object.has("error_message")) {

                                    showErrorDialog(object.optString("error_message"), error_title);
                                }
                            }

                            // Any status other than "success" hides the bottom controls, so the
                            // host cannot start.
                            bottomContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onError(String object) {
                    // A transport error hides the spinner and shows the generic message in the
                    // same finishing dialog.
                    progressBar.setVisibility(View.GONE);
                    showErrorDialog(getString(R.string.generic_error_message), "Error!!");
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * show stop dailog
     */
    private void showStopDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertDialog.setMessage(getResources().getString(R.string.str_stop_live_sale));
        // Yes runs stopLiveUi, which leaves the channel and so ends the activity.
        alertDialog.setPositiveButton("Yes", (dialog, which) -> stopLiveUi());
        alertDialog.setNegativeButton("No", (dialog, which) -> {
        });
        alertDialog.show();
    }

    /**
     * show setup dialog
     */
    private void showSetupDialog() {
        // Builds a new dialog on each call, with the same text as the one bindViews keeps in
        // setupDialog. Its OK button only closes it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.str_setup_product_title));
        alertDialog.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
        });
        alertDialog.show();
    }


    @SuppressLint("WrongConstant")
    private void startChatBlink() {
        // Runs only while the chat button is visible. The dot fades from 0 to 1 over 1000 ms and
        // reverses forever until the chat button hides it. Each call starts a new animator.
        if (chatButton.isShown()) {
            chatBlinkView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(chatBlinkView, "alpha", 0.0f, 1.0f);
            animator.setDuration(1000);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    /**
     * Listens for chat comments and the viewer count of the live sale
     */
    private void listenForComments() {
        // Sets up three things: a live listener on the newest 15 comments, a scroll listener that
        // fetches older pages, and a live listener on the viewer count.
        try {
            oldestKey = "";
            DatabaseReference ref = database.getReference();
            // limitToLast(15) keeps only the newest 15 comments in the live window, ordered by
            // key.
            commentsQuery = ref.child("live_video_chats")
                    .child(AppConstants.APP_ID)
                    .child(liveId)
                    .child("comments")
                    .limitToLast(15);
            commentsListener = commentsQuery.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            Toast.makeText(AgoraLiveBroadcastActivity.this, "Message not send!!", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Each change rebuilds the list from the 15-item window and resets
                            // oldestKey to its first key. Pages loaded earlier by scrolling are
                            // dropped when the new adapter replaces the old one.
                            chatMessages = new ArrayList<>();
                            oldestKey = "";

                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                ChatMessage message = postSnapshot.getValue(ChatMessage.class);

                                chatMessages.add(message);

                                // Each comment that arrives while the chat panel is hidden starts
                                // the blink on the chat button.
                                if(!chatView.isShown()){
                                    startChatBlink();
                                }

                                // Children come oldest first, so the first key seen is the oldest
                                // one in the window.
                                if(oldestKey.isEmpty()){
                                    oldestKey = postSnapshot.getKey();
                                }
                            }

                            // The store email is passed to the adapter. The user behind that email
                            // must have logged in through ClientProfileActivity before this runs.
                            chatAdapter = new LiveChatAdapter(chatMessages, AgoraLiveBroadcastActivity.this, ClientProfileActivity.store.getEmail());
                            chatList.setAdapter(chatAdapter);
                        }
                    });


            chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();

                    // Loads only when the first item is fully visible, that is, the list has been
                    // scrolled to the top, and no other page request is in flight.
                    if(autoScroll && firstVisibleItemPos == 0) {
                        autoScroll = false;
                        // endAt(oldestKey) includes oldestKey itself. With keys k1..k30 and the
                        // window showing k16..k30, this returns k2..k16. Dropping the last item
                        // leaves k2..k14 plus k15, 14 new comments, and oldestKey becomes k2.
                        ref.child("live_video_chats")
                                .child(AppConstants.APP_ID)
                                .child(liveId)
                                .child("comments")
                                .orderByKey().endAt(oldestKey)
                                .limitToLast(15)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                        Toast.makeText(AgoraLiveBroadcastActivity.this, "Message not send!!", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {



                                        // Resetting and then taking the first key moves oldestKey
                                        // back to the oldest comment in this page.
                                        oldestKey = "";
                                        ArrayList<ChatMessage> list = new ArrayList<>();
                                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                            ChatMessage message = postSnapshot.getValue(ChatMessage.class);
                                            list.add(message);
                                            if(oldestKey.isEmpty()){
                                                oldestKey = postSnapshot.getKey();
                                            }
                                        }

                                        // When no older comments remain, autoScroll stays false,
                                        // so later scrolls request nothing more.
                                        if(list.size()>0) {
                                            list.remove(list.size() - 1);
                                            chatAdapter.addMessages(list, false);
                                            list.clear();
                                            autoScroll = true;
                                        }

                                    }
                                });
                    }
                }
            });

            // Shows whatever value is stored under viewer_count as text. A missing node leaves the
            // label unchanged.
            viewerCountListener = viewerCountRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object value = dataSnapshot.getValue();
                    if (value != null) {
                        viewerCountView.setText(value.toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void configureVideoEncoder() {
        // Encodes 1280x720 at 30 fps with a 600 Kbps target bitrate, locked to portrait, whatever
        // profile was selected.
        runOnUiThread(() -> rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_1280x720, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30, 600, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT)));
    }

    private void showAddProductDialog() {

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
            alertDialog.setTitle(getResources().getString(R.string.str_producted_title));
            alertDialog.setMessage(getResources().getString(R.string.str_product_adding_description));
            // Yes goes straight to startLive. setupDone was already set by the notification
            // handler, so the host joins the channel.
            alertDialog.setPositiveButton("Yes", (dialog, which) -> startLive());
            alertDialog.setNegativeButton("No", (dialog, which) -> {
            });
            alertDialog.setCancelable(true);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadPreferences() {
        SharedPreferences pref = Prefs.get(getApplicationContext());

        // Index 2 is the default profile and stats are off unless the preference enables them. The
        // same switch drives both the selector and the stats manager.
        profileSelector.setProfileIndex(pref.getInt("pref_profile_index", 2));
        boolean enableStats = pref.getBoolean("pref_enable_stats", false);
        profileSelector.setStatsEnabled(enableStats);
        statsManager.setEnabled(enableStats);
    }

    private void setVideoProfile() {
        // The stored index is used directly as an array index into VideoProfiles.PROFILES.
        videoDimensions = VideoProfiles.PROFILES[profileSelector.getProfileIndex()];
    }

    private void bindViews() {

        muteAudioButton = findViewById(R.id.live_btn_mute_audio);
        videoGrid = findViewById(R.id.live_video_grid_layout);
        videoGrid.setStatsManager(getStatsManager());
        stopButton = findViewById(R.id.live_btn_stop);
        startButton = findViewById(R.id.live_btn_start);
        chatList = findViewById(R.id.rvChatList);
        chatView = findViewById(R.id.rlChatView);
        ImageView chatClose = findViewById(R.id.imgClose);
        messageInput = findViewById(R.id.etTextMessage);
        ImageView imgSend = findViewById(R.id.imgSend);
        progressBar = findViewById(R.id.pbBroadCast);
        viewerCountView = findViewById(R.id.live_count);
        bottomContainer = findViewById(R.id.bottom_container);
        chatButton = findViewById(R.id.live_btn_chat);
        chatBlinkView = findViewById(R.id.viewChatBlink);

        stopButton.setVisibility(View.GONE);

        ImageView cameraSwitch = findViewById(R.id.live_btn_switch_camera);
        topLayout = findViewById(R.id.live_room_top_layout);
        liveTopLayout = findViewById(R.id.live_room_top_layout_live);

        database = MyApplication.getChatDatabase();
        // Built once and kept in setupDialog, so setSetupDialogVisible can show and dismiss the
        // same instance.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.str_setup_product_title));
        alertDialog.setMessage(getResources().getString(R.string.str_live_video_setup_desc));
        alertDialog.setPositiveButton("OK", (dialog, which) -> {
        });
        alertDialog.setCancelable(true);
        setupDialog = alertDialog.create();

        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest comments at the bottom of the visible list.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);

        // specify an adapter
        chatAdapter = new LiveChatAdapter(messages, this, "");
        chatList.setAdapter(chatAdapter);

        // Empty input is refused with a toast. Non-empty input goes to sendMessage, which clears
        // the field on success.
        imgSend.setOnClickListener(vv -> {
            if (!messageInput.getText().toString().isEmpty()) {
                sendMessage();
            } else {
                Toast.makeText(AgoraLiveBroadcastActivity.this, "Type your message!", Toast.LENGTH_LONG).show();
            }

        });

        chatClose.setOnClickListener(vv -> showExitDialog());

        // Opening or closing the chat panel stops the blink and switches the button icon between
        // its two chat drawables.
        chatButton.setOnClickListener(vv -> {
            chatBlinkView.setVisibility(View.GONE);
            if (chatView.isShown()) {
                chatView.setVisibility(View.GONE);
                chatButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_chat));
            } else {
                chatView.setVisibility(View.VISIBLE);
                chatButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_chat_dis));
            }
        });

        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    private void startLocalPreview() {
        // The broadcaster role is set before the preview starts. The local surface goes into the
        // grid as uid 0, the same slot the local stats use.
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        rtcEngine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        videoGrid.addUserVideoSurface(0, surface, true);
        rtcEngine.startPreview();
    }

    /**
     * Engine callbacks do not run on the main thread, which is why every handler that touches
     * views goes through runOnUiThread. The stats handlers only write into StatsManager entries.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {

            runOnUiThread(() -> setupRemoteView(uid));
        }

        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            // joinChannel is called with uid 0, so the engine assigns one; that value is stored
            // here before the "start" report that carries it.
            agoraUid = String.valueOf(uid);
            runOnUiThread(() -> reportLiveStatus("start"));
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // Fired after leaveChannel, so stopping the live session closes the activity.
            finish();
        }

        @Override
        public void onLocalVideoStateChanged(int localVideoState, int error) {
            runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            if (!getStatsManager().isEnabled()) return;

            // Slot 0 holds the local call's stats. The size reported is the profile dimensions,
            // not the encoder's fixed 1280x720.
            StatsData callStats = (CallStats) getStatsManager().getStats(0);
            if (callStats == null) return;

            callStats.setWidth(videoDimensions.width);
            callStats.setHeight(videoDimensions.height);
            callStats.setFrameRate(stats.sentFrameRate);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            if (!statsManager.isEnabled()) return;

            // Updates run only for uids that already have a stats entry, and are skipped while
            // stats are disabled.
            StatsData stats = statsManager.getStats(uid);
            if (stats == null) return;

            stats.setTxQuality(statsManager.qualityLabel(txQuality));
            stats.setRxQuality(statsManager.qualityLabel(rxQuality));
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            if (!statsManager.isEnabled()) return;

            // The stats entry for a remote user is looked up by that user's uid and is expected to
            // be a RemoteUserStats.
            RemoteUserStats remoteStats = (RemoteUserStats) statsManager.getStats(stats.uid);
            if (remoteStats == null) return;

            remoteStats.setNetworkDelay(stats.networkTransportDelay);
            remoteStats.setJitterDelay(stats.jitterBufferDelay);
            remoteStats.setAudioLossRate(stats.audioLossRate);
            remoteStats.setAudioQuality(statsManager.qualityLabel(stats.quality));
        }

        @Override
        public void onRemoteVideoStateChanged(int i, int i1, int i2, int i3) {
            runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            if (!statsManager.isEnabled()) return;

            RemoteUserStats remoteStats = (RemoteUserStats) statsManager.getStats(stats.uid);
            if (remoteStats == null) return;

            remoteStats.setWidth(stats.width);
            remoteStats.setHeight(stats.height);
            remoteStats.setFrameRate(stats.rendererOutputFrameRate);
            remoteStats.setDelay(stats.delay);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            if (!statsManager.isEnabled()) return;

            // Engine-wide bitrates, CPU use and packet loss are all stored on the local slot 0.
            CallStats callStats = (CallStats) statsManager.getStats(0);
            if (callStats == null) return;

            callStats.setLastmileDelay(stats.lastmileDelay);
            callStats.setTxVideoKbps(stats.txVideoKBitRate);
            callStats.setRxVideoKbps(stats.rxVideoKBitRate);
            callStats.setTxAudioKbps(stats.txAudioKBitRate);
            callStats.setRxAudioKbps(stats.rxAudioKBitRate);
            callStats.setCpuAppUsage(stats.cpuAppUsage);
            callStats.setCpuTotalUsage(stats.cpuTotalUsage);
            callStats.setTxPacketLoss(stats.txPacketLossRate);
            callStats.setRxPacketLoss(stats.rxPacketLossRate);
        }

        @Override
        public void onUserMuteVideo(int i, boolean b) {
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            // A departed user's surface is removed from the grid on the main thread.
            runOnUiThread(() -> removeRemoteView(uid));
        }
    };

    private void sendMessage() {
        try {
            // Sending needs the store profile from ClientProfileActivity; without it a toast is
            // shown and the input text is kept.
            if (ClientProfileActivity.store != null) {
                DatabaseReference ref = database.getReference();
                ChatMessage objMsg = new ChatMessage(userId, ClientProfileActivity.store.getEmail(), ClientProfileActivity.store.getCompanyName(), messageInput.getText().toString(), "Owner", System.currentTimeMillis());
                // push() creates a new child key under the session's comments, so the message
                // shows up through the live listener in listenForComments.
                ref.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("comments").push().setValue(objMsg);
                messageInput.setText("");
            } else {
                Toast.makeText(AgoraLiveBroadcastActivity.this, "Invalid credentials!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(AgoraLiveBroadcastActivity.this, "Message not send!!", Toast.LENGTH_LONG).show();
        }
    }

    private void startLive() {
        // Without setupDone only the setup dialog appears and nothing is joined.
        if (setupDone) {
            topLayout.setVisibility(View.GONE);
            chatButton.setVisibility(View.VISIBLE);
            liveTopLayout.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            muteAudioButton.setVisibility(View.VISIBLE);
            muteAudioButton.setActivated(true);
            // Joins with no token, using the session id as channel name and uid 0. A successful
            // join triggers onJoinChannelSuccess, which reports "start".
            rtcEngine.joinChannel(null, liveId, "", 0);
        } else {
            showSetupDialog();
        }
    }


    public StatsManager getStatsManager() {
        return statsManager;
    }

    /**
     * Called once the first frame of a remote user has been decoded; the new surface is added to
     * the grid as a non-local view.
     */
    private void setupRemoteView(int uid) {
        SurfaceView surface = createRendererView(uid, rtcEngine);
        videoGrid.addUserVideoSurface(uid, surface, false);
    }

    private void reportLiveStatus(String status) {

        try {
            progressBar.setVisibility(View.GONE);
            JSONObject requestJson = new JSONObject();

            // The status word becomes part of the path, for example ".../live_video/start?...",
            // and the app id, Agora uid and session id go in the query string. The request body is
            // an empty JSON object.
            String url = AppConstants.BASE_API_URL + "/examplecorp/live_video/" + status + "?appid=" + AppConstants.APP_ID + "&agora_uid=" + agoraUid + "&live_id=" + liveId;

            ApiClient.post(url, requestJson, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject object) {

                    try {
                        if (object.has("status")) {
                            if (object.optString("status").equals("success")) {
                                // A successful report shows the chat button; failures and error
                                // callbacks change nothing.
                                chatButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String object) {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The surface is returned even without an engine, but it is bound to the remote uid only when
     * one exists.
     */
    private SurfaceView createRendererView(int uid, RtcEngine rtcEngine) {
        SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
        return surface;
    }

    private void removeRemoteView(int uid) {
        if (rtcEngine != null) {
            // A canvas with a null view unbinds that uid's video before its tile is removed.
            rtcEngine.setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        }
        videoGrid.removeUserVideo(uid, false);
    }

    private void showErrorDialog(String msg, String error_title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AgoraLiveBroadcastActivity.this);
        alertDialog.setTitle((error_title));
        alertDialog.setMessage(msg);
        // Cannot be cancelled, and OK finishes the activity, so every error shown here ends the
        // screen.
        alertDialog.setPositiveButton("Ok", (dialog, which) -> finish());
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Shows or dismisses the single setupDialog instance built in bindViews.
     */
    private void setSetupDialogVisible(boolean visible) {
        if (visible) {
            setupDialog.show();
        } else {
            setupDialog.dismiss();
        }
    }

    /**
     * Handles notification callbacks registered in onCreate. For this app's "products_added"
     * notification, it marks setup done and offers to start the broadcast.
     */
    class NotificationOpenHandler implements OneSignal.a0 {
        @Override
        public void a(m0 result) {
            try {

                // The flag is set before the payload is checked, so any notification reaching this
                // handler allows startLive, even one without data.
                setupDone = true;
                JSONObject additionalData = result.a.e;
                if (additionalData == null) return;
                runOnUiThread(() -> {
                    // Acts only when the payload's appid matches this app and products_added is
                    // true. Then it hides the setup dialog and asks whether to go live.
                    if (additionalData.has("appid")
                            && additionalData.optString("appid").equals(AppConstants.APP_ID)) {
                        if (additionalData.has("products_added") && additionalData.optBoolean("products_added")) {
                            setSetupDialogVisible(false);
                            showAddProductDialog();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
