package fm.radar.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of the Android host that Robolectric leaves out, for the tests and LaunchExample:
 * the system's binding and start of RadioPlaybackService, its relay of the media session to the
 * activity's MediaController, the device's stream and MIME table, and the WebView engine.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<RadioPlaybackService> service =
            Robolectric.buildService(RadioPlaybackService.class).create();
    final ActivityController<MainActivity> activity;
    final WebView webView;
    private int startId;

    Host(Bundle savedState) {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioPlaybackService.STREAM_URL),
                new ShadowMediaPlayer.MediaInfo(-1, 500));
        relaySession();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioPlaybackService.class), service.get().onBind(null));
        ActivityController<MainActivity> built = Robolectric.buildActivity(MainActivity.class);
        activity = savedState == null ? built.setup() : built.setup(savedState);
        webView = activity.get().findViewById(R.id.web_view);
    }

    /** The system server hands each state the service's session sets to the bound controller. */
    private void relaySession() {
        MediaSession session = ReflectionHelpers.getField(service.get(), "session");
        ISession binder = ReflectionHelpers.getField(session, "mBinder");
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(
                ISession.class.getClassLoader(), new Class<?>[]{ISession.class},
                (proxy, method, args) -> {
                    MediaController controller = activity == null ? null
                            : ReflectionHelpers.getField(activity.get(), "radioController");
                    if (controller != null && method.getName().equals("setPlaybackState")) {
                        shadowOf(controller).executeOnPlaybackStateChanged((PlaybackState) args[0]);
                    }
                    return method.invoke(binder, args);
                }));
    }

    /** Hands the service every intent the activity started: Robolectric only records them. */
    void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle(Duration.ZERO);
    }

    void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The engine commits the loaded URL to its history, asks the client for the page, and reports the load finished. */
    WebResourceResponse loadPage() {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).pushEntryToHistory(url);
        WebResourceResponse page = request(url);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        idle(Duration.ZERO);
        return page;
    }

    WebResourceResponse request(String url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, mainFrame(url));
    }

    /** A call of the page's script to a bridge the activity added. */
    Object callBridge(String bridge, String name) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        Object result = method.invoke(target);
        idle(Duration.ZERO);
        return result;
    }

    /** The page's refresh call, then a bounded wait for the script it pushes from its thread. */
    String refreshFeed(String bridge, String... names) throws Exception {
        webView.evaluateJavascript("", null);
        callBridge(bridge, "refresh");
        for (int round = 0; round < 300; round++) {
            idle(Duration.ZERO);
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            for (String name : names) {
                if (script != null && script.contains(name)) return script;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no script among " + String.join(", ", names));
    }

    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
