/*
 * Checks MainActivity through Host. It covers versioned page loading, the splash and the bar's
 * insets, asset serving, and tab selection that follows the loaded page. It also covers sending
 * foreign links to other apps, and the error panel with back handling. Each test begins with
 * launch, which builds a fresh Host and completes the first page load; openedOutside consumes the
 * next activity the app started.
 */
package fm.radar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP = "https://app.station.example/";

    private Host host;

    private Host launch() {
        host = new Host(null);
        host.loadPage();
        return host;
    }

    private View view(int id) {
        return host.activity.get().findViewById(id);
    }

    private WebViewClient client() {
        return shadowOf(host.webView).getWebViewClient();
    }

    /**
     * Returns null when nothing was started and otherwise requires ACTION_VIEW; each call consumes
     * one started intent.
     */
    private Uri openedOutside() {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void launchLoadsTheAppPlaysTheSplashSizesTheTabBarAndRestoresState() {
        launch();
        // Pages load with the ?v=2390 query, and the later URL checks repeat it.
        assertEquals(APP + "index.html?v=2390", shadowOf(host.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.launch_splash).getVisibility());
        host.idle(Duration.ofSeconds(3));
        assertEquals(View.GONE, view(R.id.launch_splash).getVisibility());

        View bar = view(R.id.bottom_navigation);
        // A 48 px bottom navigation-bar inset is added on top of the 72 dp height and 5 dp
        // padding; at density 1.0 that gives a height of 120 and a padding of 53.
        bar.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        float density = bar.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(72 * density) + 48, bar.getLayoutParams().height);
        assertEquals(Math.round(5 * density) + 48, bar.getPaddingBottom());

        view(R.id.nav_news).performClick();
        host.loadPage();
        // recreate passes saved state, and the new WebView reloads the news page rather than
        // index.
        host.activity.recreate();
        WebView restored = host.activity.get().findViewById(R.id.web_view);
        assertEquals(APP + "news.html?v=2390", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void bundledPagesAreServedFromAssets() throws Exception {
        launch();
        // The empty name covers the bare root; every page must be UTF-8 HTML sent with no-cache.
        for (String page : new String[]{"index.html", "video.html", "news.html", "contacts.html", ""}) {
            WebResourceResponse response = host.request(APP + page + "?v=2390");
            assertEquals(200, response.getStatusCode());
            assertEquals("text/html", response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertTrue(response.getResponseHeaders().get("Cache-Control").contains("no-cache"));
        }
        assertEquals("text/javascript", host.request(APP + "app.js").getMimeType());

        // An unknown asset gives 404; a path escaping the asset folder or an absolute path gives
        // 403.
        assertEquals(404, host.request(APP + "missing.html").getStatusCode());
        assertEquals(403, host.request(APP + "../secret").getStatusCode());
        assertEquals(403, host.request(APP + "/etc/hosts").getStatusCode());
        // Null means the client does not intercept: other hosts and plain http are left to the
        // WebView.
        assertNull(host.request("https://example.org/index.html"));
        assertNull(host.request("http://app.station.example/index.html"));
    }

    @Test
    public void tabsOpenTheirPagesAndFollowTheFinishedPage() {
        launch();
        ViewGroup news = (ViewGroup) view(R.id.nav_news);
        news.performClick();
        assertEquals(APP + "news.html?v=2390", shadowOf(host.webView).getLastLoadedUrl());
        assertTrue(news.isSelected());
        // Both the tab and its first child become selected, and the live tab is cleared.
        assertTrue(news.getChildAt(0).isSelected());
        assertFalse(view(R.id.nav_live).isSelected());
        host.loadPage();

        // After a reload with a marker header, tapping the tab already shown leaves the last
        // headers unchanged, so no second load happened.
        Map<String, String> marker = Map.of("X-Shown", "news");
        host.webView.loadUrl(APP + "news.html?v=2390", marker);
        news.performClick();
        assertEquals(marker, shadowOf(host.webView).getLastAdditionalHttpHeaders());

        String video = APP + "video.html?v=2390";
        // App pages are not overridden, and selection changes only once the page finishes loading.
        assertFalse(client().shouldOverrideUrlLoading(host.webView, Host.mainFrame(video)));
        host.webView.loadUrl(video);
        host.loadPage();
        assertTrue(view(R.id.nav_video).isSelected());
        assertFalse(news.isSelected());

        // A page that matches no tab falls back to selecting the live tab.
        host.webView.loadUrl(APP + "other.html");
        host.loadPage();
        assertTrue(view(R.id.nav_live).isSelected());
    }

    @Test
    public void outsideLinksGoToAnotherApp() {
        launch();
        WebView view = host.webView;
        assertTrue(client().shouldOverrideUrlLoading(view, Host.mainFrame("https://t.me/stationchannel")));
        assertEquals(Uri.parse("https://t.me/stationchannel"), openedOutside());
        assertTrue(client().shouldOverrideUrlLoading(view, Host.mainFrame("tel:+70000000000")));
        assertEquals(Uri.parse("tel:+70000000000"), openedOutside());

        // Plain http is consumed but blocked: no activity starts and a toast reports the blocked
        // insecure link.
        assertTrue(client().shouldOverrideUrlLoading(view, Host.mainFrame("http://example.org/")));
        assertNull(openedOutside());
        assertEquals("Незащищённая ссылка заблокирована", ShadowToast.getTextOfLatestToast());

        // A popup-window request is accepted with a fresh WebView, and that window's first
        // navigation goes to an outside app.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        WebView window = ((WebView.WebViewTransport) message.obj).getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
                Host.mainFrame("https://www.youtube.com/shorts/aaaaaaaaaa1"));
        assertEquals(Uri.parse("https://www.youtube.com/shorts/aaaaaaaaaa1"), openedOutside());

        // A download opens its URL outside the app instead of downloading.
        shadowOf(view).getDownloadListener().onDownloadStart(
                "https://example.org/file.mp3", "", "", "audio/mpeg", 1);
        assertEquals(Uri.parse("https://example.org/file.mp3"), openedOutside());

        // With activity checking on, starting an unresolvable intent fails, and the app shows a
        // could-not-open toast instead.
        shadowOf(host.app).checkActivities(true);
        client().shouldOverrideUrlLoading(view, Host.mainFrame("mailto:radio@station.example"));
        assertEquals("Не удалось открыть ссылку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorsShowThePanelAndBackRetriesGoesBackOrFinishes() {
        launch();
        View panel = view(R.id.error_panel);
        // Errors for non-app URLs do not show the panel.
        client().onReceivedError(host.webView, Host.mainFrame("https://example.org/"), null);
        assertEquals(View.GONE, panel.getVisibility());
        client().onReceivedHttpError(host.webView, Host.mainFrame(APP + "index.html"),
                new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The WebView becomes INVISIBLE, not GONE, while the panel shows.
        assertEquals(View.INVISIBLE, host.webView.getVisibility());

        view(R.id.retry_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Retry hides the panel and reloads the versioned index URL.
        assertEquals(APP + "index.html?v=2390", shadowOf(host.webView).getLastLoadedUrl());

        client().onReceivedError(host.webView, Host.mainFrame(APP + "index.html"), null);
        // Back first closes a visible error panel.
        host.activity.get().onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());

        view(R.id.nav_news).performClick();
        host.loadPage();
        Activity activity = host.activity.get();
        activity.onBackPressed();
        // With history available, back calls goBack once and the activity stays; with no history,
        // back finishes the activity.
        assertEquals(1, shadowOf(host.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(host.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
