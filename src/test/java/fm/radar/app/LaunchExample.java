/*
 * Runs the app under Robolectric as a scripted session and prints what it shows instead of
 * asserting. The script is: launch, the splash wait, a radio tap whose start intent Host hands to
 * the service, then the news and video tabs with their cached and freshly pushed feeds.
 */
package fm.radar.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (stubs/run start): launches MainActivity under Robolectric as the host, taps
 * the radio button and opens the news and video tabs as a user would, and prints what the app
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        Host host = new Host(null);
        show(host, host.loadPage());
        // Three seconds is long enough for the splash to hide, as MainActivityTest also checks.
        host.idle(Duration.ofSeconds(3));

        host.activity.get().findViewById(R.id.nav_radio_action).performClick();
        // The tap only records a start intent; this delivers it to RadioPlaybackService. The
        // following one-second idle runs past the 500 ms preparation delay that Host registers for
        // the stream.
        host.deliverServiceIntents();
        host.idle(Duration.ofSeconds(1));
        // With a null page, only the tab, splash, radio button and last script are printed.
        show(host, null);

        host.activity.get().findViewById(R.id.nav_news).performClick();
        show(host, host.loadPage());
        System.out.println("cached news: " + host.callBridge("RadarNews", "getCached"));
        System.out.println("pushed: " + host.refreshFeed("RadarNews", "RadarNewsState", "RadarNewsError"));

        host.activity.get().findViewById(R.id.nav_video).performClick();
        show(host, host.loadPage());
        System.out.println("pushed: " + host.refreshFeed("RadarVideos", "RadarVideosState", "RadarVideosError"));
    }

    private static void show(Host host, WebResourceResponse page) {
        if (page != null) {
            System.out.println("page " + shadowOf(host.webView).getLastLoadedUrl() + ": "
                    + page.getStatusCode() + " " + page.getMimeType() + "; " + page.getEncoding());
        }
        // Each tab is checked on its own, so every selected tab is printed.
        int[] tabs = {R.id.nav_live, R.id.nav_video, R.id.nav_news, R.id.nav_contacts};
        for (int tab : tabs) {
            if (host.activity.get().findViewById(tab).isSelected()) {
                System.out.println("selected tab: " + host.activity.get().getResources().getResourceEntryName(tab));
            }
        }
        View splash = host.activity.get().findViewById(R.id.launch_splash);
        System.out.println("splash visible: " + (splash.getVisibility() == View.VISIBLE));
        System.out.println("radio button: " + host.activity.get().findViewById(R.id.nav_radio_action).getContentDescription());
        System.out.println("pushed: " + shadowOf(host.webView).getLastEvaluatedJavascript());
    }
}
