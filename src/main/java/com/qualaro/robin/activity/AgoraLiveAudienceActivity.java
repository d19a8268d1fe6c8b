/*
 * Plays a live shopping broadcast to one viewer. It fetches the current live session from the API,
 * joins that session's Agora channel, and renders the host's remote video, with a product pager
 * and a Firebase-backed chat alongside. loadCurrentLive is the entry point: it must set agoraAppId
 * and liveId before startAgoraSession creates the engine, configures video and joins. Only on that
 * first successful load does loadChatMessages attach the chat and viewer-count listeners. Agora
 * callbacks that change video views post to the UI thread, and OneSignal notifications update
 * stock or the highlighted page in the shared products list. onDestroy detaches the Firebase
 * listeners and tears down the engine.
 */
package com.qualaro.robin.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.shop.media.live.stats.CallStats;
import app.shop.media.live.stats.RemoteUserStats;
import app.shop.media.live.stats.StatsData;
import app.shop.media.live.stats.StatsManager;
import app.core.model.AppConstants;
import app.core.model.ChatMessage;
import app.core.model.FeatureFlags;
import app.core.model.OptionValue;
import app.core.model.Product2;
import app.core.model.ProductOption;
import app.core.model.ProductVariant;
import app.core.model.UserSession;
import app.core.model.ViewerInfo;
import app.live.ui.LiveChatAdapter;
import app.live.ui.LiveProductPagerAdapter;
import app.network.ApiCallback;
import app.network.ApiClient;
import app.network.ProductParser;
import app.core.data.db.CartRepository;
import app.core.data.db.DatabaseHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.qualaro.integrations.agora.ui.VideoGridContainer;
import com.qualaro.phulkari.R;
import com.qualaro.utils.AnalyticsHelper;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.NotificationTags;
import com.qualaro.widget.other.FontTextView;

import logging.core.ErrorLogger;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialog opened in loadCurrentLive can call back into
 * onRetry and repeat the lookup.
 */
public class AgoraLiveAudienceActivity extends AppCompatActivity implements AppUtils.RetryCallback {
    /**
     * Null until startAgoraSession runs. loadCurrentLive uses this null test to tell the first
     * successful load from a refresh.
     */
    private RtcEngine rtcEngine;
    /**
     * Holds stats records looked up by uid. The same instance is given to the video grid in
     * onCreate, so the handlers below write into records the grid also holds.
     */
    private StatsManager statsManager = new StatsManager();
    /**
     * Handlers that render, hide or remove video post to the UI thread because Agora calls them on
     * its own thread. The stats handlers only write into statsManager records and stay on the
     * calling thread.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // Fires when the first frame from a broadcaster has been decoded. Only then is a surface
        // created and bound for that uid.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onLeaveChannel(RtcStats rtcStats) {
            // Ends viewing by showing the ended dialog, whose OK button finishes the activity.
            showLiveEndedDialog();
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // Each stats handler returns early when collection is disabled or when the manager has
            // no record for the uid, so a null record is an expected case.
            if (!statsManager.isEnabled()) return;

            StatsData stats = statsManager.getStats(uid);
            if (stats == null) return;

            // qualityLabel turns the SDK's numeric quality level into the label stored on the
            // record.
            stats.setTxQuality(statsManager.qualityLabel(txQuality));
            stats.setRxQuality(statsManager.qualityLabel(rxQuality));
        }

        @Override
        public void onRemoteAudioStats(  RemoteAudioStats stats) {
            if (!statsManager.isEnabled()) return;

            // The cast relies on statsManager keeping a RemoteUserStats record for each remote uid
            // it returns.
            RemoteUserStats data = (RemoteUserStats) statsManager.getStats(stats.uid);
            if (data == null) return;

            data.setNetworkDelay(stats.networkTransportDelay);
            data.setJitterDelay(stats.jitterBufferDelay);
            data.setAudioLossRate(stats.audioLossRate);
            data.setAudioQuality(statsManager.qualityLabel(stats.quality));
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any remote video state change hides the loading spinner, not just a first
                    // frame; state and reason are not examined.
                    loadingBar.setVisibility(View.GONE);

                }
            });
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            if (!statsManager.isEnabled()) return;

            RemoteUserStats data = (RemoteUserStats) statsManager.getStats(stats.uid);
            if (data == null) return;

            data.setWidth(stats.width);
            data.setHeight(stats.height);
            // Stores the renderer output frame rate, which counts frames drawn rather than frames
            // received.
            data.setFrameRate(stats.rendererOutputFrameRate);
            data.setDelay(stats.delay);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            if (!statsManager.isEnabled()) return;

            // Uid 0 keys the record for the whole call, which this handler treats as CallStats.
            CallStats data = (CallStats) statsManager.getStats(0);
            if (data == null) return;

            data.setLastmileDelay(stats.lastmileDelay);
            data.setTxVideoKbps(stats.txVideoKBitRate);
            data.setRxVideoKbps(stats.rxVideoKBitRate);
            data.setTxAudioKbps(stats.txAudioKBitRate);
            data.setRxAudioKbps(stats.rxAudioKBitRate);

            data.setCpuAppUsage(stats.cpuAppUsage);
            data.setCpuTotalUsage(stats.cpuTotalUsage);

            data.setTxPacketLoss(stats.txPacketLossRate);
            data.setRxPacketLoss(stats.rxPacketLossRate);
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Muting hides the surface and unmuting shows it again; setRemoteViewHidden
                    // decides which surface is checked.
                    setRemoteViewHidden(uid, muted);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUserLeft(uid);
                }
            });
        }
    };
    ViewPager productPager;
    ProductOption selectedOption = null;
    LinearLayout noLiveView;
    RecyclerView chatList;
    /**
     * Both the Agora channel name and the key of this session's comments, viewers and viewer_count
     * nodes in Firebase. It is filled from the API response.
     */
    String liveId = "";
    boolean showAddToCart;
    boolean hasCartOption;
    boolean showBuyButton;
    ImageView chatButton, refreshButton,closeButton,sendButton;
    LiveProductPagerAdapter productAdapter;
    List<Product2> products = new ArrayList<>();
    /**
     * Static and regenerated at the end of each onCreate. It is sent as the first field of every
     * chat message from this device.
     */
    public static String deviceUserId = "";
    RelativeLayout chatView;
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    View chatBlinkView;
    EditText messageInput;
    DatabaseHelper cartManager;
    LiveChatAdapter chatAdapter;
    LinearLayoutManager layoutManager;
    VideoGridContainer videoGrid;
    /**
     * Stays empty until a live session loads. onDestroy treats a non-empty value as the sign that
     * an engine exists to tear down.
     */
    String agoraAppId="";
    FirebaseDatabase database;
    Context context;
    ProgressBar loadingBar;
    /**
     * The product page to highlight. It is -1 until the API response or a notification supplies
     * current_index.
     */
    int currentIndex = -1;
    String campaignId="";
    /**
     * Holds the latest window of newest chat messages and is replaced on every chat update.
     */
    ArrayList<ChatMessage> chatMessagesCopy = new ArrayList<>();
    /**
     * Gates the loading of older chat. It is cleared while a page request is in flight and set
     * again when a page returns results, so scrolling cannot start overlapping requests.
     */
    boolean autoScroll=true;
    /**
     * Key of the oldest chat message loaded so far; it is the upper bound when fetching the page
     * before it.
     */
    String oldestChatKey = "";
    FontTextView viewerCountView;
    /**
     * Kept so onDestroy can detach the two continuous listeners.
     */
    private Query chatQuery, viewerQuery;
    private ValueEventListener chatListener, viewerListener;


    /**
     * Fetches the current live session and rebuilds products, cart flags and video state from it;
     * the refresh button and onRetry also call it. A non-success status opens the not-available
     * dialog, which finishes the activity. An exception while parsing only shows the no-live view.
     */
    private void loadCurrentLive() {
        if (AppUtils.hasNetworkConnection(context)) {
            String url = AppConstants.BASE_API_URL + "/v1/live_video/current_live?appid=" + AppConstants.APP_ID;
            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Any status other than success, including a missing status field, counts
                        // as no live session.
                        if (response.optString("status").equals("success")) {
                            Log.d("BC API ---Success", response.toString());
                            noLiveView.setVisibility(View.GONE);
                            JSONObject data = response.getJSONObject("data");
                            Log.d("Live products size", String.valueOf(products.size()));
                            JSONObject liveObject = data.getJSONObject("live_video");
                            // Without campaign_id the value is reset to empty, so a campaign from
                            // an earlier load does not carry over into the parsed products.
                            if(liveObject.has("campaign_id")){
                                campaignId = liveObject.optString("campaign_id");
                            }else{
                                campaignId = "";
                            }
                            // Products are parsed from data, not from live_video, with the
                            // campaign id attached to each.
                            products = ProductParser.parseProductsWithCampaign(data, campaignId);
                            liveId = data.optString("id");
                            showAddToCart = data.optBoolean("show_add_cart");
                            showBuyButton = data.optBoolean("show_buy_button");
                            agoraAppId = liveObject.optString("agora_appid");
                            liveObject.getString("resource_uri");
                            liveObject.has("products");
                            // hasCartOption just mirrors show_add_cart, which optBoolean reads as
                            // false when the key is missing.
                            if (showAddToCart) {
                                hasCartOption = true;
                            } else {
                                hasCartOption = false;
                            }
                            // Without current_index the previous value is kept, which starts at
                            // -1.
                            if (liveObject.has("current_index")) {
                                currentIndex = liveObject.optInt("current_index");
                            }
                            productAdapter = new LiveProductPagerAdapter(AgoraLiveAudienceActivity.this, products,currentIndex, cartManager, hasCartOption,campaignId);
                            productPager.setAdapter(productAdapter);
                            productPager.setCurrentItem(currentIndex);
                            // Captured before the engine starts, so the same flag later decides
                            // whether chat listeners are attached. On a refresh the engine and
                            // listeners already exist, and only products and viewer info are
                            // renewed.
                            boolean sessionStarted = rtcEngine != null;
                            if (!sessionStarted) {
                                startAgoraSession();
                            }
                            if(products.size()>0){
                                productPager.setVisibility(View.VISIBLE);
                            }else{
                                productPager.setVisibility(View.GONE);
                            }

                            try {

                                DatabaseReference chatRef = database.getReference();
                                ViewerInfo viewerInfo = new ViewerInfo();
                                viewerInfo.setEmail(UserSession.getCurrentUser().email);
                                viewerInfo.setName(UserSession.getCurrentUser().name);
                                // Registers this viewer under viewers, keyed by the decoded
                                // customer id. setValue overwrites that entry, so repeated loads
                                // keep one record per user. Any failure here, such as no current
                                // user, is printed and the load continues.
                                chatRef.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("viewers").child(AppUtils.decodeCustomerId(UserSession.getCurrentUser().id)).setValue(viewerInfo);

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            // Chat listeners are attached once per activity; a second call would
                            // register duplicate data listeners and a second scroll listener.
                            if (!sessionStarted) {
                                loadChatMessages();
                            }

                        } else {
                            noLiveView.setVisibility(View.VISIBLE);
                            productPager.setVisibility(View.GONE);
                            showNotAvailableDialog();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        noLiveView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String error) {
                    // A network or server failure leaves the no-live view and a toast on screen;
                    // the refresh button can try again.
                    loadingBar.setVisibility(View.GONE);
                    noLiveView.setVisibility(View.VISIBLE);
                    Toast.makeText(AgoraLiveAudienceActivity.this, R.string.generic_error_message, Toast.LENGTH_LONG).show();
                }
            });
        } else {

            // Passing this as the RetryCallback routes the dialog's retry to onRetry.
            AppUtils.showNoInternetDialog(AgoraLiveAudienceActivity.this, this, "");
        }


    }

    /**
     * Order matters: the engine must exist before video is configured, and the profile and encoder
     * settings are applied before joining.
     */
    private void startAgoraSession() {
        createRtcEngine();
        configureVideo();
        joinChannel();
    }

    private void createRtcEngine() {
        try {
            // Uses agoraAppId from the API response and binds rtcEventHandler for all SDK
            // callbacks. A failure is logged and rethrown as a RuntimeException, so the activity
            // crashes instead of running without an engine.
            rtcEngine = RtcEngine.create(getBaseContext(), agoraAppId, rtcEventHandler);
        } catch (Exception e) {
            ErrorLogger.log(Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void joinChannel() {
        String token = null;
        String optionalInfo = " ";
        int uid = 0; // Pass 0 to allow Agora to assign a user ID.
        // liveId is the channel name, so the viewer joins the channel for the same session whose
        // chat is read from Firebase.
        rtcEngine.joinChannel(token, liveId, optionalInfo, uid);
    }

    private void leaveChannel() {
        rtcEngine.leaveChannel();

    }

    /**
     * Enables video and switches the channel to the live broadcasting profile. The encoder
     * settings (640x480, 30 fps, fixed portrait) apply to video this client would send.
     */
    private void configureVideo() {
        rtcEngine.enableVideo();
        rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x480,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT

        );
        rtcEngine.setVideoEncoderConfiguration(configuration);
    }

    /**
     * Back goes through the same confirmation as the close button instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_ask_exit));

        // The No button does nothing, so the viewer stays in the stream.
        builder.setPositiveButton("Yes", (dialog, which) -> finish());

        builder.setNegativeButton("No", (dialog, which) -> {

        });

        builder.show();

    }
    public void showNotAvailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.str_live_vide_sale_not_available_title));
        builder.setMessage(getResources().getString(R.string.str_live_vide_sale_not_available));

        builder.setPositiveButton("Ok", (dialog, which) -> finish());
        // Not cancelable, so OK is the only way out, and it finishes the activity.
        builder.setCancelable(false);

        builder.show();

    }
    public void showLiveEndedDialog() {
        // Exceptions from building or showing the dialog are printed and otherwise ignored.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.str_live_video_ended_title));
            builder.setMessage(getResources().getString(R.string.str_live_video_ended));

            builder.setPositiveButton("Ok", (dialog, which) -> {

                finish();

            });
            builder.setCancelable(false);


            builder.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_audience);
        // Keeps the screen on while the stream plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       cartManager = new DatabaseHelper(this);

        NotificationTags.enableSilentNotifications();
        // One Signal Push notification
        OneSignal.Builder builder = OneSignal.startInit(this);
        // NotificationListener receives pushes that arrive while this screen is open and applies
        // stock or page changes to the products list.
        builder.setNotificationReceivedHandler(new NotificationListener());
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.a(true);
        builder.init();


        // context must be set before loadCurrentLive runs, because it is passed to the network
        // check.
        context = this;
        videoGrid = (VideoGridContainer) findViewById(R.id.live_video_grid_layout_1);
        productPager = (ViewPager) findViewById(R.id.vpProductData);
        closeButton = (ImageView) findViewById(R.id.live_btn_close);
        refreshButton = (ImageView) findViewById(R.id.live_btn_refresh);
        noLiveView = (LinearLayout) findViewById(R.id.llNoLive);
        chatList = (RecyclerView) findViewById(R.id.rvChatList);
        chatButton = (ImageView) findViewById(R.id.live_btn_chat);
        messageInput = (EditText) findViewById(R.id.etTextMessage);
        chatBlinkView = (View) findViewById(R.id.viewChatBlink);
        loadingBar = (ProgressBar) findViewById(R.id.pbAudience);
        sendButton = (ImageView) findViewById(R.id.imgSend);
        chatView = (RelativeLayout) findViewById(R.id.rlChatView);
        viewerCountView = (FontTextView) findViewById(R.id.live_count);

        // Shares the stats manager with the grid that will hold the remote surfaces.
        videoGrid.setStatsManager(statsManager);
        refreshButton.setOnClickListener(v -> loadCurrentLive());
        closeButton.setOnClickListener(this::onEndCallClicked);

        try {
            layoutManager=new LinearLayoutManager(this);
            // Stacking from the end keeps the newest chat at the bottom. It also makes position 0
            // the oldest loaded message, which the paging scroll listener checks.
            layoutManager.setStackFromEnd(true);
            chatList.setLayoutManager(layoutManager);
             // Starts on the empty chatMessages list; the chat listener later swaps in a fresh
             // adapter.
             chatAdapter = new LiveChatAdapter(chatMessages, this,"");
            chatList.setAdapter(chatAdapter);
            database = MyApplication.getChatDatabase();
            // Without a signed-in user nothing is fetched, and the screen stays without a session.
            if (UserSession.getCurrentUser() != null) {
                loadCurrentLive();

            }



        }catch (Exception e){
            e.printStackTrace();
        }



        // Empty input is refused with a toast before sendComment runs.
        sendButton.setOnClickListener(v -> {
            if(!messageInput.getText().toString().isEmpty())
            sendComment();
            else
                Toast.makeText(AgoraLiveAudienceActivity.this,"Type your message!",Toast.LENGTH_LONG).show();
        });
        chatButton.setOnClickListener(v -> {
            chatBlinkView.setVisibility(View.GONE);
            // Toggles the chat panel. Closing it also hides the keyboard, and both directions
            // clear the unread indicator.
            if (chatView.isShown()) {
                hideKeyboard(this);
                chatView.setVisibility(View.GONE);
                chatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chat));
            } else {
                chatView.setVisibility(View.VISIBLE);
                chatButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_chat_dis));
            }
        });
        // Side padding with clipToPadding off lets the neighbouring product pages show at the
        // edges, separated by the 20 px page margin.
        productPager.setClipToPadding(false);
        productPager.setPadding(40, 0, 40, 0);

        productPager.setPageMargin(20);
        // The random value becomes this device's id in chat messages sent from this activity.
        deviceUserId=AppUtils.randomHexColor();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag that addToCart sets before opening the cart.
        AppConstants.IS_LIVE_VIDEO_SALE = false;
        // Removes the continuous chat and viewer-count listeners. Single-value page loads detach
        // on their own after one event.
        if (chatQuery != null && chatListener != null) {
            chatQuery.removeEventListener(chatListener);
        }
        if (viewerQuery != null && viewerListener != null) {
            viewerQuery.removeEventListener(viewerListener);
        }
        try{
            // An empty agoraAppId means no session was loaded, so there is no channel to leave.
            // Any exception during teardown is printed and ignored.
            if(!agoraAppId.isEmpty()){
                leaveChannel();
                RtcEngine.destroy();
                rtcEngine = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void onEndCallClicked(View view) {
        showExitDialog();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped before the first load. Afterwards each resume builds a new adapter from products
        // and the cart helper and returns to currentIndex, while the productAdapter field keeps
        // its earlier adapter.
        if(productAdapter!=null && products!=null){
            LiveProductPagerAdapter productAdapter1 = new LiveProductPagerAdapter(AgoraLiveAudienceActivity.this, products,currentIndex, cartManager, hasCartOption,campaignId);
            productPager.invalidate();
            productPager.setAdapter(productAdapter1);
            productPager.setCurrentItem(currentIndex);
        }

    }

    public void onSwitchCameraClicked(View view) {
        // Needs a started engine; rtcEngine is null before the first successful load.
        rtcEngine.switchCamera();
    }

    public void hideKeyboard(Activity activity) {
        if (activity != null) {

            @SuppressLint("WrongConstant")
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                // Uses the content view's window token, so the keyboard is hidden whichever view
                // has focus.
                inputManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content)
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs on the UI thread for each remote uid's first frame. createRendererView already binds
     * the surface in hidden mode, and the setupRemoteVideo here binds it again in fit mode. The
     * uid tag is what setRemoteViewHidden compares against.
     */
    private void renderRemoteVideo(int uid) {
        SurfaceView surface = createRendererView(uid, false, rtcEngine);
        videoGrid.addUserVideoSurface(uid, surface, false);

        rtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));
        rtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE);
        surface.setTag(uid);
    }

    /**
     * isLocal chooses between a local preview bound to uid 0 and a binding to the given remote
     * uid. A null engine returns a surface that is not bound to anything.
     */
    protected SurfaceView createRendererView(int uid, boolean isLocal, RtcEngine engine) {
        final SurfaceView view = RtcEngine.CreateRendererView(getApplicationContext());

        if (isLocal) {
            if (engine != null) {
                engine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            }
        } else {
            if (engine != null) {
                engine.setupRemoteVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            }
        }

        return view;
    }

    /**
     * Removes the departed uid's surface, then ends the session for this viewer with the dialog.
     */
    private void onUserLeft(int uid) {
        videoGrid.removeUserVideo(uid, false);
        showLiveEndedDialog();
    }

    /**
     * Builds a variant title from the selected value of each non-custom option and passes it to
     * matchVariant. Example: values Red and M give " Red / M /", and substring(1, length - 2) plus
     * trim gives "Red / M". With quantity breaks on and quantity 3, each value gets a suffix, such
     * as "Red 3+". Nothing happens unless every option is selected.
     */
    private void selectShopifyOption(Product2 product) {
        if (product.isAllOptionsSelected()) {
            String optionTitle = "";
            for (ProductOption po : product.getOptions()) {

                if (po.isCustomOption()) {
                    continue;
                }

                String val = po.getSelectedOptionValue().getName();
                if (FeatureFlags.quantityBreaksEnabled && product.quantity > 1) {
                    val = val + " " + product.quantity + "+";
                }

                optionTitle += " " + val + " /";
            }

            // Empty when every option is custom; returning here also keeps substring off a string
            // shorter than two characters.
            if (optionTitle.length() <= 0) {
                return;
            }

            if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
                matchVariant(optionTitle.substring(1, optionTitle.length() - 2).trim(), product);
            }
        }
    }

    /**
     * Checks only the grid's first child. A mute therefore changes a uid's surface only when that
     * surface is at index 0 and tagged with the same uid.
     */
    private void setRemoteViewHidden(final int uid, boolean muted) {
        final VideoGridContainer parent = videoGrid;
        SurfaceView surface = (SurfaceView) parent.getChildAt(0);
        if (surface == null) return;
        final Object obj = surface.getTag();
        if (obj != null && ((int) obj) == uid) {
            surface.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Runs on OneSignal's thread, so list and pager changes are posted to the UI thread. A payload
     * with product updates that product's variant stock; any other payload moves the pager to its
     * current_index.
     */
    class NotificationListener implements OneSignal.NotificationReceivedHandler {

        @Override
        public void notificationReceived(OSNotification result) {

            try {
                JSONObject payload = result.payload.additionalData;
                // Notifications without additional data are ignored.
                if (payload == null) return;

                runOnUiThread(() -> {
                    try {
                        Log.d("Print Notification... ", payload.toString());
                        if (payload.has("product")) {
                            Log.d("Print Notification... ", "Product ");
                            JSONObject productData = payload.getJSONObject("product");
                            String productId = productData.optString("id");
                            for (int i = 0; i < products.size(); i++) {
                                // Each product with a matching id gets stock from the payload and
                                // a new pager adapter. The local adapter shadows the field, so the
                                // productAdapter field keeps the previous adapter.
                                if (products.get(i).getProductID().equals(productId)) {
                                    Product2 product = products.get(i);
                                    ProductParser.applyVariantStock(payload, product);
                                    products.set(i, product);
                                    LiveProductPagerAdapter productAdapter = new LiveProductPagerAdapter(AgoraLiveAudienceActivity.this, products,currentIndex, cartManager, hasCartOption,campaignId);
                                    productPager.invalidate();
                                    productPager.setAdapter(productAdapter);
                                    productAdapter.notifyDataSetChanged();
                                }
                            }
                            productPager.setCurrentItem(currentIndex);
                        } else {
                            try {
                                Log.d("Print Notification... ", "Notifiy ");
                                // If current_index is missing or not numeric, this line throws
                                // before anything changes, and the inner catch leaves the pager as
                                // it was.
                                productAdapter = new LiveProductPagerAdapter(AgoraLiveAudienceActivity.this, products,Integer.parseInt(payload.getString("current_index")), cartManager, hasCartOption,campaignId);
                                productPager.setAdapter(productAdapter);
                                if (payload.has("current_index")) {
                                    currentIndex = payload.optInt("current_index");
                                    productPager.setCurrentItem(currentIndex);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called from the product pager. The platform decides how the chosen variant is recorded:
     * Shopify matches a variant by title, while KartRocket and Opencart build a quoted option
     * string. A product already in the cart opens checkout instead of being added again.
     */
    public void addToCart(Product2 product, ProductOption productOption, int position) {

        selectedOption = productOption;

        if (AppConstants.STORE_PLATFORM.equals("Shopify")) {
            if (product.getOptions() != null) {
                if (product.getOptions().size() > 0) {

                    // Shopify products with an empty option list keep their existing option
                    // fields; only a null list clears them.
                    selectShopifyOption(product);
                }
            } else {
                product.setOptionString("");
                product.setOptionTitle("");
            }
        } else if (AppConstants.STORE_PLATFORM.equals("KartRocket") || AppConstants.STORE_PLATFORM.equals("Opencart")) {
            String optionString = buildOptionString(product);
            product.setOptionString(optionString);
        }

        if (CartRepository.existsInCart(product,cartManager)) {
            //checkout
            AppConstants.IS_LIVE_VIDEO_SALE = true;
            // IS_LIVE_VIDEO_SALE marks the cart as reached from a live sale; onDestroy resets it.
            startActivity(new Intent(AgoraLiveAudienceActivity.this, CartActivity.class));
        } else {
            if (CartRepository.addToCart(product, cartManager)) {
                Toast.makeText(this, "Product has been added to your Cart", Toast.LENGTH_LONG).show();
                // Re-setting the adapter redraws every page, and setCurrentItem returns to the
                // page where the add happened.
                productPager.setAdapter(productAdapter);
                productPager.setCurrentItem(position);
            }
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", product.getName());
            properties.put("App Name", AppConstants.APP_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }

       // Tracked in both branches, so opening the cart for an item already in it is also recorded
       // as an add.
       AnalyticsHelper.trackAddToCart(product,"",this);


    }

    /**
     * Encodes selected options as quoted id pairs separated by ^,^ and sets a readable title of
     * name: value pairs. Example: Size (id 7) set to M (value 21) and Colour (id 8) set to Red
     * (value 30) give "7":"21"^,^"8":"30" and the title Size: M^,^Colour: Red. A checkbox option 9
     * with values 40 and 41 contributes "9":["40"^,^"41"].
     */
    private String buildOptionString(Product2 product) {
        String optionTitle = "";
        if (product.getOptions().size() == 0) {
            product.setOptionTitle(optionTitle);
            return "";
        }
        StringBuilder optionStringBuilder = new StringBuilder();
        // The option passed into addToCart goes first, unless it is one of the product's own
        // options. The same builder then collects every other selected option, so optionString always covers all entries gathered so far.
        if (selectedOption != null && selectedOption.getSelectedOptionValue() != null && !product.getOptions().contains(selectedOption))
            optionStringBuilder.append(String.format("\"%s\":\"%s\"^,^", selectedOption.getProductOptionId(), selectedOption.getSelectedOptionValue().getProductOptionValueId()));

        String optionString = "";
        for (ProductOption prop : product.getOptions()) {
            if (prop.getOptionType().equals(ProductOption.OptionType.CHECK_BOX) && prop.getSelectedOptionValues() != null) {
                if (prop.getSelectedOptionValues().size() == 0)
                    continue;
                optionStringBuilder.append(String.format("\"%s\":[", prop.getProductOptionId()));
                for (OptionValue item : prop.getSelectedOptionValues()) {
                    optionStringBuilder.append(String.format("\"%s\"^,^", item.getProductOptionValueId()));
                }
                // Removes the ^,^ after the last checkbox value before the bracket closes.
                optionStringBuilder.setLength(optionStringBuilder.length() - 3);
                optionStringBuilder.append("]^,^");
                // optionString is recomputed after each contributing option as the whole builder
                // minus its trailing ^,^.
                optionString = optionStringBuilder.substring(0, optionStringBuilder.length() - 3).trim();
            } else if (prop.getSelectedOptionValue() != null) {
                optionTitle += prop.getName() + ": " + prop.getSelectedOptionValue().getName() + "^,^";
                optionStringBuilder.append(String.format("\"%s\":\"%s\"^,^", prop.getProductOptionId(), prop.getSelectedOptionValue().getProductOptionValueId()));
                optionString = optionStringBuilder.substring(0, optionStringBuilder.length() - 3).trim();
            }
        }

        // Only single-value options add to the title; its trailing ^,^ is cut the same way, and an
        // empty title is stored as empty.
        if (optionTitle.length() > 0) {
            optionTitle = optionTitle.substring(0, optionTitle.length() - 3).trim();
            product.setOptionTitle(optionTitle);

        } else {
            product.setOptionTitle("");
        }

        return optionString;
    }
    /**
     * Compares each variant title to optionTitle, ignoring case. The first match supplies its id
     * as optionString, along with stock, quantity, sku, barcode, message and first image. With no
     * match the product is unchanged.
     */
    private void matchVariant(String optionTitle, Product2 product) {
        for (ProductVariant variant : product.getVariants()) {

            if (variant.getVariantTitle().toLowerCase().equalsIgnoreCase(optionTitle.toLowerCase())) {
                product.optionString = variant.variantId;
                product.optionTitle = optionTitle;
                product.isStockAvailable = variant.isStockAvailable();
                product.availableQuantity = variant.availableQuantity;
                product.sku = variant.sku;
                product.barcode = variant.barcode;
                product.variantBasedMessage = variant.variantBasedMessage;
                if (variant.imagesArray.size() > 0){
                    try {
                        product.setImageUrl(variant.imagesArray.get(0));
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                break;
            }
        }
    }
    /**
     * Attaches two continuous Firebase listeners for this liveId (the newest 15 comments and the
     * viewer count) plus a scroll listener that pages in older comments. It must run after liveId
     * is set, and only once per activity.
     */
    public void loadChatMessages() {
        try {
            autoScroll=true;
            oldestChatKey ="";
            DatabaseReference databaseReference = database.getReference();
            // limitToLast(15) keeps the window on the newest 15 messages. Push keys grow with
            // time, so key order is chronological and the first child is the oldest.
            chatQuery = databaseReference.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("comments").limitToLast(15);
            viewerQuery = databaseReference.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("viewer_count");
            ValueEventListener messageListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Each update rebuilds the list and a new adapter from the 15-message window.
                    // Older pages added by scrolling went into the previous adapter and are not
                    // carried over.
                    chatMessagesCopy = new ArrayList<>();
                    oldestChatKey="";
                    // Get Message object
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        chatMessagesCopy.add(postSnapshot.getValue(ChatMessage.class));
                        // While the chat panel is hidden, each message in an update starts the
                        // blink animation.
                        if(!chatView.isShown()) {
                            startChatBlink();
                        }
                     // The first child is the oldest in the window, so its key becomes the paging
                     // cursor.
                     if(oldestChatKey.isEmpty()){
                         oldestChatKey = postSnapshot.getKey();
                     }
                    }
                    // The current user's email goes to the adapter, so this path assumes a
                    // signed-in user.
                    chatAdapter = new LiveChatAdapter(chatMessagesCopy, AgoraLiveAudienceActivity.this, UserSession.getCurrentUser().email);
                    chatList.setAdapter(chatAdapter);

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(AgoraLiveAudienceActivity.this, "Message not send!!", Toast.LENGTH_LONG).show();
                }
            };
            chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // When position 0 is fully visible, the oldest loaded message is on screen,
                    // and that starts a page load.
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if(autoScroll && position == 0) {
                        autoScroll = false;
                        Log.d("Print the last node "   ,  oldestChatKey);
                        // endAt is inclusive, so the page of up to 15 ends with the message at
                        // oldestChatKey, which is already shown.
                        Query additionChat= databaseReference.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("comments").orderByKey().endAt(oldestChatKey).limitToLast(15);
                        ValueEventListener messageListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The cursor moves to this page's oldest key, ready for the next
                                // request.
                                oldestChatKey="";
                                ArrayList<ChatMessage> temp = new ArrayList<>();
                                // Get Message object
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    temp.add(postSnapshot.getValue(ChatMessage.class));
                                    if(oldestChatKey.isEmpty()){
                                        oldestChatKey = postSnapshot.getKey();
                                    }
                                }
                                if(temp.size()>0){
                                    // Drops the last item, the duplicate at the old cursor, so 15
                                    // results yield 14 new messages. An empty page leaves
                                    // autoScroll false, and no further pages are requested.
                                    temp.remove(temp.size()-1);

                                    chatAdapter.addMessages(temp,false);
                                    temp.clear();
                                    autoScroll=true;

                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(AgoraLiveAudienceActivity.this, "Message not send!!", Toast.LENGTH_LONG).show();
                            }
                        };
                     additionChat.addListenerForSingleValueEvent(messageListener);

                    }

                }
            });
            chatQuery.addValueEventListener(messageListener);
            chatListener = messageListener;
            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Shows whatever value is stored; a missing node leaves the previous text in
                    // place.
                    if(dataSnapshot.getValue() !=null) {
                        viewerCountView.setText(dataSnapshot.getValue().toString());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            viewerQuery.addValueEventListener(valueEventListener);
            viewerListener = valueEventListener;


        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public void onRetry(String msg) {
        // Called from the no-internet dialog and repeats the live lookup.
        loadCurrentLive();
    }

    /**
     * Fades the indicator between transparent and opaque over 800 ms, reversing without end. Each
     * call starts another animator on the same view.
     */
    @SuppressLint({"WrongConstant", "ObjectAnimatorBinding"})
    public void startChatBlink(){
        chatBlinkView.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(chatBlinkView, "alpha", 0f, 1.0f);
        anim.setDuration(800);

        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
    }
    /**
     * push() creates a key that sorts after existing ones, so the message appears at the end of
     * every key-ordered window, including the sender's own. The input is cleared as soon as
     * setValue is issued, before the write completes.
     */
    public void sendComment(){
        try {

            if(UserSession.getCurrentUser()!=null) {
                DatabaseReference chatRef = database.getReference();
                String userTye = "User";
                ChatMessage chatMessage = new ChatMessage(deviceUserId, UserSession.getCurrentUser().email, UserSession.getCurrentUser().name, messageInput.getText().toString(), userTye, System.currentTimeMillis());
                chatRef.child("live_video_chats").child(AppConstants.APP_ID).child(liveId).child("comments").push().setValue(chatMessage);
                messageInput.setText("");
            }else{
                Toast.makeText(AgoraLiveAudienceActivity.this,"Invalid credentials!",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(AgoraLiveAudienceActivity.this,"Message not send!!",Toast.LENGTH_LONG).show();
        }

    }

}
