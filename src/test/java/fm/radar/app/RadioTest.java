/*
 * Drives the radio control through its nav button, the page's JavaScript bridge and the playback
 * service's notification actions, then checks that the button's label and drawable, the state
 * script last evaluated in the WebView, the bridge getters and the foreground notification all
 * agree. Each tap is followed by deliverServiceIntents so the service handles the command before
 * the asserts run. Idling the Host for a second lets the shadow MediaPlayer finish preparing or
 * report a scheduled error. Stream failures are injected through ShadowMediaPlayer's static
 * per-URL setup.
 */
package fm.radar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric supplies shadow versions of MediaPlayer, dialogs, services and the WebView, and the
 * tests read their recorded state through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Set by launch, which every test calls first.
     */
    private Host host;
    private ImageView button;

    private void launch() {
        host = new Host(null);
        host.loadPage();
        // The radio action view in the activity's navigation; every tap in these tests goes
        // through it.
        button = host.activity.get().findViewById(R.id.nav_radio_action);
    }

    /**
     * Builds the exact script the app is expected to evaluate last; the leading
     * window.RadarRadioState&& makes the call a no-op in JavaScript when the page has not defined
     * it. For example, state(true, false, true) gives
     * "...({active:true,playing:false,loading:true});".
     */
    private String state(boolean active, boolean playing, boolean loading) {
        return "window.RadarRadioState&&window.RadarRadioState({active:" + active
                + ",playing:" + playing + ",loading:" + loading + "});";
    }

    /**
     * Passing 0 for image skips the drawable check, because while loading the button shows an
     * animation rather than a fixed icon resource.
     */
    private void assertButton(int description, int image) {
        assertEquals(host.app.getString(description), button.getContentDescription());
        if (image != 0) assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * Taps, lets the service take the intent, then idles one second so playback either starts or
     * fails before the caller asserts.
     */
    private void play() {
        button.performClick();
        host.deliverServiceIntents();
        host.idle(Duration.ofSeconds(1));
    }

    @Test
    public void tapPlaysWithLoadingThenPausesAndThePageTogglesTheSame() throws Exception {
        // Cycle: first tap shows the loading label, an Animatable drawable and loading:true; after
        // a second it is playing, with a foreground notification whose first action is Pause. A
        // second tap pauses, leaving the foreground but keeping the session, and a toggle from the
        // page's bridge resumes.
        launch();
        button.performClick();
        host.deliverServiceIntents();
        assertButton(R.string.radio_loading, 0);
        assertTrue(button.getDrawable() instanceof Animatable);
        assertEquals(state(true, false, true), shadowOf(host.webView).getLastEvaluatedJavascript());
        assertEquals(true, host.callBridge("RadarRadio", "isLoading"));

        host.idle(Duration.ofSeconds(1));
        assertButton(R.string.radio_pause, R.drawable.ic_radio_pause);
        assertEquals(state(true, true, false), shadowOf(host.webView).getLastEvaluatedJavascript());
        assertEquals(true, host.callBridge("RadarRadio", "isPlaying"));
        ShadowService service = shadowOf(host.service.get());
        assertFalse(service.isForegroundStopped());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals(host.app.getString(R.string.radio_pause), notification.actions[0].title);

        button.performClick();
        host.deliverServiceIntents();
        assertButton(R.string.radio_continue, R.drawable.ic_radio_play);
        assertEquals(state(true, false, false), shadowOf(host.webView).getLastEvaluatedJavascript());
        assertEquals(true, host.callBridge("RadarRadio", "hasSession"));
        assertTrue(service.isForegroundStopped());

        // The page's toggle takes the same path as a tap, so the button goes straight back to the
        // pause state.
        host.callBridge("RadarRadio", "toggle");
        host.deliverServiceIntents();
        assertButton(R.string.radio_pause, R.drawable.ic_radio_pause);
    }

    @Test
    public void tapWhileLoadingCancelsTheStart() {
        launch();
        // Both taps land before any intent is delivered or time passes, so the start is cancelled:
        // after idling, the session stays active but neither playing nor loading.
        button.performClick();
        button.performClick();
        host.deliverServiceIntents();
        host.idle(Duration.ofSeconds(1));
        assertButton(R.string.radio_continue, R.drawable.ic_radio_play);
        assertEquals(state(true, false, false), shadowOf(host.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void streamErrorShowsOneDialogWhoseDetailsFollowLaterErrors() {
        launch();
        // Makes the shadow player throw this IOException when STREAM_URL is set as its data
        // source, so the start fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RadioPlaybackService.STREAM_URL),
                new IOException("stream refused"));
        play();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Не удалось подключиться к эфиру", shadowOf(dialog).getMessage());
        assertButton(R.string.radio_continue, R.drawable.ic_radio_play);

        // The positive button opens a second dialog whose selectable message is the exception's
        // toString.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(Duration.ZERO);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = details.findViewById(android.R.id.message);
        assertEquals("java.io.IOException: stream refused", message.getText().toString());
        assertTrue(message.isTextSelectable());

        // Dialog count before the second failure, used to prove no new dialog opens.
        int shown = ShadowDialog.getShownDialogs().size();
        // Clears the registered exception, so the next start gets past the data source and instead
        // fails during playback.
        ShadowMediaPlayer.resetStaticState();
        // 60 s duration and 100 ms preparation delay; the error fires 200 ms in, with what 1
        // (MEDIA_ERROR_UNKNOWN) and extra -1004 (MEDIA_ERROR_IO), which the still-open details
        // view shows as "MediaPlayer error 1 (-1004)".
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60_000, 100);
        failing.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RadioPlaybackService.STREAM_URL), failing);
        play();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals("MediaPlayer error 1 (-1004)", message.getText().toString());
    }

    @Test
    public void controllerIsBoundFromStartToStopAndAFailedBindShowsTheError() {
        launch();
        // Stopping the activity unbinds its single controller connection.
        host.activity.pause().stop();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // Makes any later bind to the playback service fail, so the start below hits the
        // bind-failure path and shows the same connect error.
        shadowOf(host.app).declareComponentUnbindable(
                new ComponentName(host.app, RadioPlaybackService.class));
        host.activity.start();
        assertEquals("Не удалось подключиться к эфиру",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void notificationStopLeavesStoppedAndTheForeground() throws Exception {
        launch();
        play();
        ShadowService service = shadowOf(host.service.get());
        // actions[1] is the stop action, next to pause at actions[0]; sending it must stop the
        // service itself, drop the foreground and report active:false.
        service.getLastForegroundNotification().actions[1].actionIntent.send();
        host.deliverServiceIntents();
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        assertButton(R.string.radio_continue, R.drawable.ic_radio_play);
        assertEquals(state(false, false, false), shadowOf(host.webView).getLastEvaluatedJavascript());
    }
}
