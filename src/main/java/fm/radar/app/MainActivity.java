/*
 * Hosts one WebView that shows HTML pages bundled in the APK, plus a native bottom navigation bar
 * and a play/pause button for a radio playback service. Requests to APP_HOST never reach the
 * network: shouldInterceptRequest answers them from assets. Other main-frame links go to external
 * apps. Radio state comes from the service's media session through a MediaController callback into
 * boolean fields, and refreshRadioState turns these into the button icon and a RadarRadioState
 * script call on the page. News and video feeds are downloaded on background executors, parsed,
 * cached as JSON in SharedPreferences and pushed to the page as script calls. Pages read those
 * caches and start refreshes through three JavaScript interfaces.
 */
package fm.radar.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Any https request whose host matches this name, ignoring case, is served from assets by
     * localAssetResponse. Main-frame navigation to it also stays inside the WebView.
     */
    private static final String APP_HOST = "app.station.example";
    /**
     * Prefix joined to the request path, so a request for /news.html opens the asset
     * site/news.html.
     */
    private static final String ASSET_ROOT = "site/";
    /**
     * Added as the v query parameter to every page URL that loadApp and openPage load.
     */
    private static final String ASSET_VERSION = "2390";
    private static final String NEWS_PREFERENCES = "radar_news";
    /**
     * newsPayload's JSON is stored under this key and NewsBridge.getCached returns it as is.
     * Renaming the key leaves the old cached value unreachable.
     */
    private static final String NEWS_CACHE_KEY = "telegram_feed_json_v2330";
    private static final String VIDEO_PREFERENCES = "radar_videos";
    /**
     * Same role as NEWS_CACHE_KEY, for the video payload read by VideoBridge.getCached.
     */
    private static final String VIDEO_CACHE_KEY = "youtube_shorts_json_v2330";
    private static final String TELEGRAM_FEED_URL = "https://t.me/s/stationchannel";
    private static final String YOUTUBE_SHORTS_URL =
            "https://www.youtube.com/@StationChannel/shorts?hl=ru&gl=RU";
    /**
     * Passed as the limit argument to NewsFeedParser.parse. VIDEO_LIMIT plays the same role for
     * YouTubeShortsParser.parse.
     */
    private static final int NEWS_LIMIT = 10;
    private static final int VIDEO_LIMIT = 30;
    /**
     * Parallel to NAV_IDS: the button at NAV_IDS[i] opens PAGE_FILES[i]. Both arrays must keep the
     * same length and order. Index 0 is also the fallback selection for unknown pages.
     */
    private static final String[] PAGE_FILES = {
            "index.html", "video.html", "news.html", "contacts.html"
    };
    private static final int[] NAV_IDS = {
            R.id.nav_live, R.id.nav_video, R.id.nav_news, R.id.nav_contacts
    };
    /**
     * Base bar height and bottom padding in dp. configureBottomNavigationInsets adds the system
     * navigation-bar inset to both.
     */
    private static final int BOTTOM_NAV_HEIGHT_DP = 72;
    private static final int BOTTOM_NAV_PADDING_BOTTOM_DP = 5;

    private WebView webView;
    private ProgressBar progress;
    private View errorPanel;
    private View bottomNavigation;
    private SplashCurtainView launchSplash;
    private ImageView radioAction;
    private SharedPreferences newsPreferences;
    private SharedPreferences videoPreferences;
    /**
     * Each flag is set before a refresh task is queued and cleared in that task's finally block.
     * It is volatile because the clear runs on the executor thread.
     */
    private volatile boolean newsRefreshRunning;
    private volatile boolean videoRefreshRunning;
    private String localAppUrl;

    /**
     * Index into PAGE_FILES and NAV_IDS of the highlighted tab.
     */
    private int selectedPageIndex;
    /**
     * elapsedRealtime taken in onCreate. runSplashAnimation measures its start delay from this
     * moment.
     */
    private long launchStartedAt;
    /**
     * radioServiceBinding is true from bindService until the connection callback.
     * radioServiceBound is true while a controller is attached. radioControllerConnecting stops
     * refreshRadioState from clearing the state that startRadio set while a bind is still pending.
     */
    private boolean radioServiceBound;
    private boolean radioServiceBinding;
    private boolean radioControllerConnecting;
    /**
     * Mirrors of the session's playback state. refreshRadioState recomputes them, and startRadio,
     * pauseRadio and sendRadioCommand also set them ahead of the service.
     */
    private boolean radioPlaying;
    private boolean radioLoading;
    /**
     * Holds the running loading animation so stopRadioLoadingAnimation can stop it later.
     */
    private Animatable radioLoadingDrawable;
    private boolean radioSessionActive;
    /**
     * Previous state seen by refreshRadioState. The error dialog opens only on the change into
     * STATE_ERROR, not on every callback while the state stays in error.
     */
    private int lastRadioPlaybackState = PlaybackState.STATE_NONE;
    /**
     * Read when the details button is pressed, so that dialog shows the latest error text, not the
     * text present when the first dialog opened.
     */
    private String latestRadioErrorDetails;
    private AlertDialog radioErrorDialog;
    private AlertDialog radioErrorDetailsDialog;
    private MediaController radioController;
    /**
     * One single-thread executor per feed. A news refresh and a video refresh can run at the same
     * time, but each feed's tasks run one after another.
     */
    private final ExecutorService newsExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService videoExecutor = Executors.newSingleThreadExecutor();

    /**
     * The binder is cast to RadioPlaybackService.LocalBinder, so this works only with the binder
     * that service returns from a local bind.
     */
    private final ServiceConnection radioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            RadioPlaybackService.LocalBinder localBinder =
                    (RadioPlaybackService.LocalBinder) binder;
            radioController = new MediaController(MainActivity.this, localBinder.getSessionToken());
            // The callback is registered before refreshRadioState reads the current state, so
            // later changes also arrive.
            radioController.registerCallback(radioControllerCallback);
            radioServiceBinding = false;
            radioServiceBound = true;
            radioControllerConnecting = false;
            refreshRadioState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the controller and every flag. With radioControllerConnecting now false,
            // refreshRadioState resets the radio fields to false.
            if (radioController != null) {
                radioController.unregisterCallback(radioControllerCallback);
            }
            radioController = null;
            radioServiceBinding = false;
            radioServiceBound = false;
            radioControllerConnecting = false;
            refreshRadioState();
        }
    };

    /**
     * Both callbacks ignore their arguments. refreshRadioState re-reads the full state from
     * radioController each time.
     */
    private final MediaController.Callback radioControllerCallback =
            new MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState playbackState) {
                    refreshRadioState();
                }

                @Override
                public void onMetadataChanged(MediaMetadata metadata) {
                    refreshRadioState();
                }
            };

    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        localAppUrl = getString(R.string.local_app_url);
        webView = findViewById(R.id.web_view);
        progress = findViewById(R.id.progress);
        errorPanel = findViewById(R.id.error_panel);
        launchSplash = findViewById(R.id.launch_splash);
        radioAction = findViewById(R.id.nav_radio_action);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        newsPreferences = getSharedPreferences(NEWS_PREFERENCES, MODE_PRIVATE);
        videoPreferences = getSharedPreferences(VIDEO_PREFERENCES, MODE_PRIVATE);
        // Taken before runSplashAnimation, which needs it to work out how much of its minimum
        // delay is left.
        launchStartedAt = SystemClock.elapsedRealtime();
        configureBottomNavigationInsets();
        runSplashAnimation();
        Button retry = findViewById(R.id.retry_button);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The WebView cannot read files or content URIs directly. Bundled pages arrive only
        // through shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Multiple-window support is needed for onCreateWindow below to be called for links that
        // open a new window.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // No-cache mode plus clearCache(true) makes each load fetch again, so changed assets are
        // never served from the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUserAgentString(settings.getUserAgentString()
                + " WAVEONEAndroid/2.39.0");
        webView.clearCache(true);

        // These names become global JavaScript objects on every page: RadarRadio, RadarNews and
        // RadarVideos.
        webView.addJavascriptInterface(new RadioBridge(), "RadarRadio");
        webView.addJavascriptInterface(new NewsBridge(), "RadarNews");
        webView.addJavascriptInterface(new VideoBridge(), "RadarVideos");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress >= 100 ? View.GONE
                        : View.VISIBLE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every camera, microphone or other media permission request from page content is
                // refused.
                request.deny();
            }

            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {
                // The popup gets a throwaway WebView. Its first navigation is sent to openExternal
                // and the view is then destroyed, so new-window links open outside the app. The
                // transport hands the capture view to the engine.
                WebView capture = new WebView(MainActivity.this);
                capture.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                        openExternal(request.getUrl());
                        source.destroy();
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(capture);
                resultMsg.sendToTarget();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hideError();
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                // The WebView's current URL is preferred over the url argument, which is used only
                // when getUrl returns null.
                String currentUrl = view.getUrl();
                updateSelectedNavigation(
                        Uri.parse(currentUrl != null ? currentUrl : url)
                );
                syncRadioStateToPage();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations always load in place. Only top-level navigations go through
                // handleNavigation.
                if (!request.isForMainFrame()) {
                    return false;
                }
                return handleNavigation(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null lets the WebView fetch the resource itself. Any non-https scheme
                // or other host falls into this case.
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || !APP_HOST.equalsIgnoreCase(uri.getHost())) {
                    return null;
                }

                return localAssetResponse(uri);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main-frame load of an APP_HOST page shows the error panel.
                // Failures of external resources or subframes are ignored.
                if (request.isForMainFrame()
                        && APP_HOST.equalsIgnoreCase(request.getUrl().getHost())) {
                    showError();
                }
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse
            ) {
                if (request.isForMainFrame()
                        && APP_HOST.equalsIgnoreCase(request.getUrl().getHost())
                        && errorResponse.getStatusCode() >= 400) {
                    showError();
                }
            }
        });

        // Downloads are never handled in the app. openExternal blocks plain-http download URLs and
        // passes the rest to another app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openExternal(Uri.parse(url)));

        configureBottomNavigation();
        radioAction.setOnClickListener(v -> toggleRadioPlayback());

        // From API 33 back gestures come through this callback. On older versions the deprecated
        // onBackPressed override below handles them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::handleBackNavigation
            );
        }

        retry.setOnClickListener(v -> loadApp());

        // restoreState returns null when nothing could be restored, so a fresh start and a failed
        // restore both load the first page.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadApp();
        }
    }

    /**
     * Links each nav button to its page. The loop index is copied into pageIndex because a lambda
     * can only capture an effectively final variable. The click highlights the tab at once, and
     * onPageFinished later derives it again from the loaded URL.
     */
    private void configureBottomNavigation() {
        for (int index = 0; index < NAV_IDS.length; index++) {
            int pageIndex = index;
            findViewById(NAV_IDS[index]).setOnClickListener(v -> {
                setSelectedNavigation(pageIndex);
                openPage(PAGE_FILES[pageIndex]);
            });
        }
        setSelectedNavigation(0);
    }

    /**
     * Sets the bar height to 72dp plus the bottom inset, and the bottom padding to 5dp plus the
     * same inset. For example, at density 2.75 with a 132px inset: height 198 + 132 = 330px,
     * padding 14 + 132 = 146px.
     */
    private void configureBottomNavigationInsets() {
        int navigationHeight = dpToPx(BOTTOM_NAV_HEIGHT_DP);
        int navigationPaddingBottom = dpToPx(BOTTOM_NAV_PADDING_BOTTOM_DP);
        bottomNavigation.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottomInset;
            // API 30 and above reads the navigation-bar inset by type. Older versions use the
            // stable bottom inset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bottomInset = insets
                        .getInsets(WindowInsets.Type.navigationBars())
                        .bottom;
            } else {
                bottomInset = insets.getStableInsetBottom();
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            int requestedHeight = navigationHeight + bottomInset;
            // setLayoutParams requests a new layout, so it is called only when the height changes,
            // not on every inset dispatch.
            if (layoutParams.height != requestedHeight) {
                layoutParams.height = requestedHeight;
                view.setLayoutParams(layoutParams);
            }

            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    navigationPaddingBottom + bottomInset
            );
            return insets;
        });
        // Asks the system to dispatch insets, so the listener runs even if insets were already
        // applied before it was set.
        bottomNavigation.requestApplyInsets();
    }

    /**
     * Rounds to the nearest pixel. For example, 5dp at density 2.75 gives 13.75, which rounds to
     * 14.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Does nothing when the last path segment of the current URL already equals fileName, so
     * tapping the active tab does not reload it. A null URL parses to an empty Uri with no
     * segment, so the page loads.
     */
    private void openPage(String fileName) {
        hideError();
        Uri currentUri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        String currentName = currentUri.getLastPathSegment();
        if (fileName.equals(currentName)) {
            return;
        }
        // With APP_HOST as the host, shouldInterceptRequest serves the page from assets. The "?v="
        // query is ignored by localAssetResponse, which reads only the path.
        webView.loadUrl("https://" + APP_HOST + "/" + fileName + "?v=" + ASSET_VERSION);
    }

    /**
     * Selects the tab whose file equals the URL's last path segment, or tab 0 when none matches.
     * For example, /news.html?v=... has the segment news.html, which selects index 2.
     */
    private void updateSelectedNavigation(Uri uri) {
        String fileName = uri.getLastPathSegment();
        int selected = 0;
        for (int index = 0; index < PAGE_FILES.length; index++) {
            if (PAGE_FILES[index].equals(fileName)) {
                selected = index;
                break;
            }
        }
        setSelectedNavigation(selected);
    }

    /**
     * Marks the item and its direct children selected, so state-based icons and labels switch
     * together. Each nav item must be a ViewGroup for the cast. The radio button is refreshed
     * afterwards as well.
     */
    private void setSelectedNavigation(int nextSelectedIndex) {
        selectedPageIndex = nextSelectedIndex;
        for (int index = 0; index < NAV_IDS.length; index++) {
            View navItem = findViewById(NAV_IDS[index]);
            boolean selected = index == selectedPageIndex;
            navItem.setSelected(selected);
            ViewGroup navGroup = (ViewGroup) navItem;
            for (int childIndex = 0; childIndex < navGroup.getChildCount(); childIndex++) {
                navGroup.getChildAt(childIndex).setSelected(selected);
            }
        }
        updateRadioUi();
    }

    /**
     * Pressing the button while it is loading sends a pause, which cancels the pending start.
     */
    private void toggleRadioPlayback() {
        if (isRadioPlaying() || isRadioLoading()) {
            pauseRadio();
        } else {
            startRadio();
        }
    }

    /**
     * Marks the session active and loading before the service reports anything, so the spinner
     * appears at once. refreshRadioState later replaces these values with the real playback state.
     */
    private void startRadio() {
        radioSessionActive = true;
        radioPlaying = false;
        radioLoading = true;
        sendRadioCommand(RadioPlaybackService.ACTION_PLAY, true);
        updateRadioUi();
        syncRadioStateToPage();
    }

    /**
     * Clears playing and loading but leaves radioSessionActive as it is. The service's next state
     * decides whether the session stays active.
     */
    private void pauseRadio() {
        radioPlaying = false;
        radioLoading = false;
        sendRadioCommand(RadioPlaybackService.ACTION_PAUSE, false);
        updateRadioUi();
        syncRadioStateToPage();
    }

    private boolean isRadioPlaying() {
        return radioPlaying;
    }

    /**
     * Loading comes first: the spinner branch returns early, leaving the content description on
     * loading. Otherwise any animation is stopped and the icon and description follow
     * radioPlaying.
     */
    private void updateRadioUi() {
        if (radioAction == null) {
            return;
        }

        boolean playing = isRadioPlaying();
        if (isRadioLoading()) {
            radioAction.setContentDescription(getString(R.string.radio_loading));
            startRadioLoadingAnimation();
            return;
        }

        stopRadioLoadingAnimation();
        radioAction.setImageResource(playing
                ? R.drawable.ic_radio_pause
                : R.drawable.ic_radio_play);
        radioAction.setContentDescription(getString(playing
                ? R.string.radio_pause
                : R.string.radio_continue));
    }

    private boolean isRadioLoading() {
        return radioLoading;
    }

    /**
     * Swaps in the animated drawable only when the current one is not Animatable. The isRunning
     * check stops repeated refreshes from restarting the animation.
     */
    private void startRadioLoadingAnimation() {
        Drawable drawable = radioAction.getDrawable();
        if (!(drawable instanceof Animatable)) {
            radioAction.setImageResource(R.drawable.ic_radio_loading_animated);
            drawable = radioAction.getDrawable();
        }
        if (drawable instanceof Animatable) {
            radioLoadingDrawable = (Animatable) drawable;
            if (!radioLoadingDrawable.isRunning()) {
                radioLoadingDrawable.start();
            }
        }
    }

    /**
     * Stops only the animation. updateRadioUi replaces the image right after.
     */
    private void stopRadioLoadingAnimation() {
        if (radioLoadingDrawable != null) {
            radioLoadingDrawable.stop();
            radioLoadingDrawable = null;
        }
    }

    /**
     * Booleans are joined in as JavaScript literals, for example
     * ({active:true,playing:false,loading:true}). The window.RadarRadioState&& guard makes the
     * call a no-op on pages that do not define the function. Posting runs the script on the
     * WebView's thread.
     */
    private void syncRadioStateToPage() {
        if (webView == null) {
            return;
        }

        String script = "window.RadarRadioState&&window.RadarRadioState({"
                + "active:" + radioSessionActive + ","
                + "playing:" + isRadioPlaying() + ","
                + "loading:" + isRadioLoading() + "});";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Returns early while a bind is pending or done, so repeated onStart calls never bind twice.
     * If bindService returns false, the flags are rolled back and an error dialog is shown.
     */
    private void connectRadioController() {
        if (radioServiceBinding || radioServiceBound) {
            return;
        }

        radioServiceBinding = true;
        radioControllerConnecting = true;
        boolean connecting = bindService(
                new Intent(this, RadioPlaybackService.class),
                radioServiceConnection,
                Context.BIND_AUTO_CREATE
        );
        if (!connecting) {
            radioServiceBinding = false;
            radioControllerConnecting = false;
            showRadioError("Не удалось подключить управление эфиром");
        }
    }

    /**
     * Maps the session state to the flags. For example, STATE_BUFFERING gives active=true,
     * playing=false, loading=true, and STATE_PAUSED gives active=true with the others false. With
     * no controller and no bind in progress, every flag is cleared.
     */
    private void refreshRadioState() {
        if (radioController != null) {
            PlaybackState playbackState = radioController.getPlaybackState();
            int state = playbackState == null
                    ? PlaybackState.STATE_NONE
                    : playbackState.getState();
            radioSessionActive = state != PlaybackState.STATE_NONE
                    && state != PlaybackState.STATE_STOPPED;
            radioPlaying = state == PlaybackState.STATE_PLAYING;
            radioLoading = state == PlaybackState.STATE_BUFFERING
                    || state == PlaybackState.STATE_CONNECTING;
            // Shows the error's own message when the state carries one, and a generic text
            // otherwise.
            if (state == PlaybackState.STATE_ERROR
                    && lastRadioPlaybackState != PlaybackState.STATE_ERROR) {
                CharSequence error = playbackState == null
                        ? null
                        : playbackState.getErrorMessage();
                showRadioError(error == null
                        ? "Сигнал временно недоступен"
                        : error.toString());
            }
            lastRadioPlaybackState = state;
        } else if (!radioControllerConnecting) {
            radioSessionActive = false;
            radioPlaying = false;
            radioLoading = false;
        }
        updateRadioUi();
        syncRadioStateToPage();
    }

    /**
     * Always records the details and refreshes the button and page. If the details dialog is open,
     * its text is updated in place. If the summary dialog is open, it is left alone. Otherwise a
     * new summary dialog is created, except when the activity is finishing or destroyed.
     */
    private void showRadioError(String details) {
        latestRadioErrorDetails = details;
        if (isFinishing() || isDestroyed()) {
            updateRadioUi();
            syncRadioStateToPage();
            return;
        }

        if (radioErrorDetailsDialog != null && radioErrorDetailsDialog.isShowing()) {
            radioErrorDetailsDialog.setMessage(details);
            updateRadioUi();
            syncRadioStateToPage();
            return;
        }

        if (radioErrorDialog != null && radioErrorDialog.isShowing()) {
            updateRadioUi();
            syncRadioStateToPage();
            return;
        }

        radioErrorDialog = new AlertDialog.Builder(this)
                .setTitle("WAVE ONE")
                .setMessage("Не удалось подключиться к эфиру")
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Подробнее", (dialog, which) ->
                        showRadioErrorDetails(latestRadioErrorDetails))
                .create();
        // Clearing the field on dismiss lets the next error create a new dialog.
        radioErrorDialog.setOnDismissListener(dialog -> radioErrorDialog = null);
        radioErrorDialog.show();
        updateRadioUi();
        syncRadioStateToPage();
    }

    /**
     * The message view exists only after show(), which is why it is looked up afterwards. It is
     * made selectable so the user can copy the error text.
     */
    private void showRadioErrorDetails(String details) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        radioErrorDetailsDialog = new AlertDialog.Builder(this)
                .setTitle("Подробности")
                .setMessage(details == null
                        ? "Нет дополнительных данных"
                        : details)
                .setPositiveButton("Закрыть", null)
                .create();
        radioErrorDetailsDialog.setOnDismissListener(
                dialog -> radioErrorDetailsDialog = null
        );
        radioErrorDetailsDialog.show();

        TextView message = radioErrorDetailsDialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextIsSelectable(true);
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that was never bound, hence
     * the guard. Unbinding does not call onServiceDisconnected, so the flags are reset here
     * directly.
     */
    private void releaseRadioController() {
        stopRadioLoadingAnimation();
        if (radioController != null) {
            radioController.unregisterCallback(radioControllerCallback);
        }
        radioController = null;
        if (radioServiceBinding || radioServiceBound) {
            unbindService(radioServiceConnection);
        }
        radioServiceBinding = false;
        radioServiceBound = false;
        radioControllerConnecting = false;
    }

    /**
     * With startService true on API 26 and above, startForegroundService is used. The pause path
     * uses startService, which the platform can reject with IllegalStateException while the app is
     * in the background. Any RuntimeException clears the radio state and shows the exception's
     * simple class name.
     */
    private void sendRadioCommand(String action, boolean startService) {
        Intent intent = new Intent(this, RadioPlaybackService.class)
                .setAction(action);
        try {
            if (startService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException exception) {
            Log.e("RadarPlayback", "Unable to start playback service", exception);
            radioSessionActive = false;
            radioPlaying = false;
            radioLoading = false;
            showRadioError("Ошибка запуска эфира: "
                    + exception.getClass().getSimpleName());
        }
    }

    /**
     * Returns early while a refresh is running. An empty result counts as a failure, so a good
     * cached payload is never overwritten with an empty one. On success the JSON is cached and
     * embedded straight into the script as an object literal. IO and JSON failures call
     * RadarNewsError instead.
     */
    private void refreshNewsFeed() {
        if (newsRefreshRunning) {
            return;
        }
        newsRefreshRunning = true;
        newsExecutor.execute(() -> {
            try {
                List<NewsFeedParser.Item> items = NewsFeedParser.parse(
                        downloadTelegramFeed(),
                        NEWS_LIMIT
                );
                if (items.isEmpty()) {
                    throw new IOException("Telegram feed did not contain news posts");
                }

                String json = newsPayload(items).toString();
                newsPreferences.edit().putString(NEWS_CACHE_KEY, json).apply();
                dispatchNewsScript("window.RadarNewsState&&window.RadarNewsState(" + json + ");");
            } catch (IOException | JSONException exception) {
                dispatchNewsScript("window.RadarNewsError&&window.RadarNewsError();");
            } finally {
                newsRefreshRunning = false;
            }
        });
    }

    /**
     * Uses a 9s connect and a 12s read timeout. Any non-2xx status throws. The body is read in
     * 8,192-char chunks, and the size check runs after each append, so it throws once more than
     * 3,000,000 chars have been read. The connection is always disconnected in finally.
     */
    private String downloadTelegramFeed() throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(TELEGRAM_FEED_URL).openConnection();
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(12_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
        connection.setRequestProperty("Accept-Language", "ru,en;q=0.8");
        connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android) WAVEONE/2.33"
        );
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Telegram returned HTTP " + status);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(),
                    StandardCharsets.UTF_8
            ))) {
                StringBuilder html = new StringBuilder();
                char[] buffer = new char[8_192];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    html.append(buffer, 0, count);
                    if (html.length() > 3_000_000) {
                        throw new IOException("Telegram response is too large");
                    }
                }
                return html.toString();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Produces {source, updatedAt, items:[{id,url,date,title,summary,audioEmoji}]}, with updatedAt
     * in epoch milliseconds. Pages read this same shape from the cache and from RadarNewsState.
     */
    private JSONObject newsPayload(List<NewsFeedParser.Item> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (NewsFeedParser.Item item : items) {
            array.put(new JSONObject()
                    .put("id", item.id)
                    .put("url", item.url)
                    .put("date", item.date)
                    .put("title", item.title)
                    .put("summary", item.summary)
                    .put("audioEmoji", item.audioEmoji));
        }
        return new JSONObject()
                .put("source", "Telegram")
                .put("updatedAt", System.currentTimeMillis())
                .put("items", array);
    }

    /**
     * Called from the executor thread. The script is posted to the UI thread because the WebView
     * must only be used there.
     */
    private void dispatchNewsScript(String script) {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Same flow as refreshNewsFeed, using the video flag, executor, cache key and page functions.
     */
    private void refreshVideoFeed() {
        if (videoRefreshRunning) {
            return;
        }
        videoRefreshRunning = true;
        videoExecutor.execute(() -> {
            try {
                List<YouTubeShortsParser.Item> items = loadVideoItems();
                if (items.isEmpty()) {
                    throw new IOException("YouTube did not contain Shorts");
                }

                String json = videoPayload(items).toString();
                videoPreferences.edit().putString(VIDEO_CACHE_KEY, json).apply();
                dispatchVideoScript("window.RadarVideosState&&window.RadarVideosState(" + json + ");");
            } catch (IOException | JSONException exception) {
                dispatchVideoScript("window.RadarVideosError&&window.RadarVideosError();");
            } finally {
                videoRefreshRunning = false;
            }
        });
    }

    /**
     * Either returns a non-empty list or throws IOException. Parser JSON errors are wrapped, so
     * callers handle a single exception type.
     */
    private List<YouTubeShortsParser.Item> loadVideoItems() throws IOException {
        try {
            String html = downloadYouTubeShorts();
            List<YouTubeShortsParser.Item> items = YouTubeShortsParser.parse(html, VIDEO_LIMIT);
            if (!items.isEmpty()) {
                return items;
            }
        } catch (JSONException exception) {
            throw new IOException("YouTube Shorts could not be parsed", exception);
        }
        throw new IOException("No current WAVE ONE Shorts were found on YouTube");
    }

    /**
     * Same reading loop as downloadTelegramFeed, but with a 15s read timeout and an 8,000,000-char
     * cap. It also sends no-cache request headers.
     */
    private String downloadYouTubeShorts() throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(YOUTUBE_SHORTS_URL).openConnection();
        connection.setConnectTimeout(9_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
        connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.7");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36 WAVEONE/2.33"
        );
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("YouTube returned HTTP " + status);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(),
                    StandardCharsets.UTF_8
            ))) {
                StringBuilder html = new StringBuilder();
                char[] buffer = new char[8_192];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    html.append(buffer, 0, count);
                    if (html.length() > 8_000_000) {
                        throw new IOException("YouTube response is too large");
                    }
                }
                return html.toString();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Produces {source, updatedAt, items:[{id,title,tag}]}. This is the payload cached under
     * VIDEO_CACHE_KEY and passed to RadarVideosState.
     */
    private JSONObject videoPayload(List<YouTubeShortsParser.Item> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (YouTubeShortsParser.Item item : items) {
            array.put(new JSONObject()
                    .put("id", item.id)
                    .put("title", item.title)
                    .put("tag", item.tag));
        }
        return new JSONObject()
                .put("source", "YouTube")
                .put("updatedAt", System.currentTimeMillis())
                .put("items", array);
    }

    private void dispatchVideoScript(String script) {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Maps a URL path to an asset name. Empty or "/" becomes index.html, and otherwise the leading
     * slash is removed. For example, /js/app.js becomes site/js/app.js. Query strings are ignored.
     * A missing asset makes open throw, which gives a 404. The WebView reads the returned stream.
     */
    private WebResourceResponse localAssetResponse(Uri uri) {
        String path = uri.getPath();
        String asset = path == null ? "" : path;
        if (asset.equals("/") || asset.isEmpty()) {
            asset = "index.html";
        } else {
            asset = asset.substring(1);
        }

        // Any ".." in the path, or a path that still starts with "/" (such as one starting with
        // //), is refused with a 403 and never opened.
        if (asset.contains("..") || asset.startsWith("/")) {
            return response(403, "text/plain", "Forbidden");
        }

        try {
            InputStream stream = getAssets().open(ASSET_ROOT + asset);
            WebResourceResponse response = new WebResourceResponse(
                    mimeType(asset),
                    isTextResource(asset) ? "UTF-8" : null,
                    stream
            );
            response.setStatusCodeAndReasonPhrase(200, "OK");
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            // no-store headers keep the WebView from reusing old copies of bundled files.
            headers.put("Cache-Control", "no-store, no-cache, max-age=0, must-revalidate");
            headers.put("Pragma", "no-cache");
            headers.put("Expires", "0");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException exception) {
            return response(404, "text/plain", "Not found");
        }
    }

    /**
     * The reason phrase only tells 404 apart from everything else, which is labelled Forbidden.
     * Here it is only called with 403 or 404.
     */
    private WebResourceResponse response(int status, String type, String text) {
        WebResourceResponse response = new WebResourceResponse(
                type,
                "UTF-8",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))
        );
        response.setStatusCodeAndReasonPhrase(status, status == 404 ? "Not Found" : "Forbidden");
        return response;
    }

    /**
     * Tries the platform extension registry first. getFileExtensionFromUrl can return an empty
     * string, and then the suffix checks below decide, with application/octet-stream as the last
     * fallback.
     */
    private String mimeType(String file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        String registered = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase(Locale.ROOT)
        );
        if (registered != null) {
            return registered;
        }
        if (file.endsWith(".js")) return "text/javascript";
        if (file.endsWith(".css")) return "text/css";
        if (file.endsWith(".json")) return "application/json";
        if (file.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * Decides by file suffix only, with a case-sensitive comparison.
     */
    private boolean isTextResource(String file) {
        return file.endsWith(".html")
                || file.endsWith(".css")
                || file.endsWith(".js")
                || file.endsWith(".json")
                || file.endsWith(".svg")
                || file.endsWith(".txt");
    }

    /**
     * Returning false lets the WebView load the URL itself. No scheme stays in the WebView.
     * Schemes other than http or https go to another app. http or https stays only for APP_HOST,
     * and every other host is opened externally.
     */
    private boolean handleNavigation(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            openExternal(uri);
            return true;
        }

        String host = uri.getHost();
        if (host != null && APP_HOST.equalsIgnoreCase(host)) {
            return false;
        }

        openExternal(uri);
        return true;
    }

    /**
     * Plain-http links are always refused with a toast. Other URIs go to ACTION_VIEW, and when no
     * app can handle one, a toast is shown.
     */
    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("http")) {
            Toast.makeText(this, "Незащищённая ссылка заблокирована", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the start page from the string resource and hides the error panel first, which is
     * why both the retry button and back use it.
     */
    private void loadApp() {
        hideError();
        webView.loadUrl(localAppUrl + "?v=" + ASSET_VERSION);
    }

    /**
     * The splash is hidden too, so the error panel is visible right away. INVISIBLE keeps the
     * WebView's layout in place behind the panel.
     */
    private void showError() {
        progress.setVisibility(View.GONE);
        launchSplash.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorPanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the splash up for at least 80ms after onCreate. If 30ms have passed the delay is 50ms,
     * and if 120ms have passed it is 0. The callback handed to the animation hides the splash.
     */
    private void runSplashAnimation() {
        if (launchSplash.getVisibility() != View.VISIBLE) {
            return;
        }

        long visibleDelay = 80L;
        long elapsed = SystemClock.elapsedRealtime() - launchStartedAt;
        long startDelay = Math.max(0L, visibleDelay - elapsed);
        launchSplash.postDelayed(
                () -> launchSplash.startCurtainAnimation(
                        () -> launchSplash.setVisibility(View.GONE)
                ),
                startDelay
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history so that onCreate's restoreState can bring it back.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is bound only while the activity is started. onStop releases the binding.
        connectRadioController();
    }

    @Override
    protected void onStop() {
        releaseRadioController();
        super.onStop();
    }

    /**
     * While the error panel is showing, back reloads the app instead of going back. Otherwise it
     * steps back through WebView history, and finishes the activity when there is none left.
     */
    private void handleBackNavigation() {
        if (errorPanel.getVisibility() == View.VISIBLE) {
            loadApp();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Handles back presses below API 33, where the dispatcher callback is not registered.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Dismisses open dialogs before the window goes away. shutdownNow interrupts running feed
     * downloads. The WebView's clients are detached and the view destroyed before the superclass
     * runs.
     */
    @Override
    protected void onDestroy() {
        if (radioErrorDialog != null) {
            radioErrorDialog.dismiss();
            radioErrorDialog = null;
        }
        if (radioErrorDetailsDialog != null) {
            radioErrorDetailsDialog.dismiss();
            radioErrorDetailsDialog = null;
        }
        newsExecutor.shutdownNow();
        videoExecutor.shutdownNow();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Exposed to pages as RadarRadio. JavaScript interface methods run on a WebView background
     * thread, so toggle moves to the UI thread while the getters read the fields directly.
     */
    private final class RadioBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void toggle() {
            runOnUiThread(MainActivity.this::toggleRadioPlayback);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isPlaying() {
            return isRadioPlaying();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean hasSession() {
            return radioSessionActive;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isLoading() {
            return isRadioLoading();
        }
    }

    /**
     * Exposed to pages as RadarNews. getCached returns an empty string when nothing has been
     * stored yet, and refresh queues the background download.
     */
    private final class NewsBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getCached() {
            return newsPreferences.getString(NEWS_CACHE_KEY, "");
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void refresh() {
            refreshNewsFeed();
        }
    }

    /**
     * Exposed to pages as RadarVideos. It mirrors NewsBridge over the video cache and
     * refreshVideoFeed.
     */
    private final class VideoBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getCached() {
            return videoPreferences.getString(VIDEO_CACHE_KEY, "");
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void refresh() {
            refreshVideoFeed();
        }
    }
}
