/*
 * Plays one fixed live audio stream from a started and bound service and publishes its state
 * through a MediaSession. Commands come from start intents, from the session callback and from the
 * notification's actions, which are start intents too, and each ends in play, pause or stop. play
 * builds a MediaPlayer and prepares it asynchronously. The prepared listener starts the sound, and
 * each transition publishes a PlaybackState and rebuilds the notification. The player field and
 * the prepared flag are the shared state: a non-null player with prepared false means the stream
 * is still connecting.
 */
package fm.radar.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

public final class RadioPlaybackService extends Service {
    static final String STREAM_URL = "https://stream.station.example/live";
    static final String ACTION_PLAY = "fm.radar.app.action.PLAY";
    static final String ACTION_PAUSE = "fm.radar.app.action.PAUSE";
    private static final String ACTION_STOP = "fm.radar.app.action.STOP";
    private static final String CHANNEL_ID = "radar_playback";
    private static final int NOTIFICATION_ID = 1;

    private final LocalBinder binder = new LocalBinder();
    private MediaSession session;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; start, pause and isPlaying are
     * called on the player only while it is true.
     */
    private boolean prepared;

    final class LocalBinder extends Binder {
        /**
         * Lets a bound client build a MediaController from the session created in onCreate, so it
         * must not be called before onCreate.
         */
        MediaSession.Token getSessionToken() {
            return session.getSessionToken();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel exists before any notification is posted to it; IMPORTANCE_LOW keeps the
        // playback notification silent.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.radio_title), NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "RadarRadio");
        // Media buttons and the notification's MediaStyle reach the same commands as the intents.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, getString(R.string.radio_title))
                .putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.radio_station))
                .build());
        // Only an active session receives media button events and is offered to controllers.
        session.setActive(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action runs no command; START_NOT_STICKY means the system
        // does not restart the service with a null intent after killing it.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        // A paused player continues. One still preparing starts in onPrepared.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.STATE_PLAYING, null);
        }
        // startForegroundService requires startForeground at once, before the stream answers.
        goForeground();
        // A player that still exists here is either playing or still preparing, so a repeated play
        // never creates a second player.
        if (player != null) {
            return;
        }

        // CONNECTING is published before the player exists, so the session shows progress while
        // the stream is being fetched.
        setState(PlaybackState.STATE_CONNECTING, null);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // goForeground runs again here because isPlaying is now true, which swaps the
        // notification's play action for pause.
        player.setOnPreparedListener(preparedPlayer -> {
            prepared = true;
            preparedPlayer.start();
            setState(PlaybackState.STATE_PLAYING, null);
            goForeground();
        });
        // Returns false, meaning not handled. Buffering end restores PLAYING only if the player is
        // still playing, so a pause made during buffering stays paused.
        player.setOnInfoListener((infoPlayer, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(PlaybackState.STATE_BUFFERING, null);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && infoPlayer.isPlaying()) {
                setState(PlaybackState.STATE_PLAYING, null);
            }
            return false;
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener((errorPlayer, what, extra) -> {
            fail("MediaPlayer error " + what + " (" + extra + ")");
            return true;
        });
        try {
            player.setDataSource(STREAM_URL);
            player.prepareAsync();
        } catch (IOException | RuntimeException exception) {
            fail(exception.toString());
        }
    }

    private void pause() {
        if (player != null && prepared) {
            player.pause();
        } else {
            // A pause while the stream still connects cancels the start.
            releasePlayer();
        }
        // PAUSED is set on both branches, so a cancelled connect also shows as paused rather than
        // stopped.
        setState(PlaybackState.STATE_PAUSED, null);
        // The notification stays, with a play action, but the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Reposting under the same ID replaces the detached notification with the non-ongoing one
        // that carries the play action.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(false));
    }

    /**
     * Removes the notification and ends the service; the session itself is released only in
     * onDestroy.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.STATE_STOPPED, null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Unlike stop, this leaves the service running, so the session keeps the ERROR state and its
     * message for a bound controller.
     */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.STATE_ERROR, message);
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * A second call finds player null and only clears prepared again.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Every state advertises the same four actions. Speed is 1 only for PLAYING and 0 otherwise,
     * and the position stays unknown because the stream is live.
     */
    private void setState(int state, String errorMessage) {
        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                        state == PlaybackState.STATE_PLAYING ? 1f : 0f);
        if (errorMessage != null) {
            builder.setErrorMessage(errorMessage);
        }
        session.setPlaybackState(builder.build());
    }

    private void goForeground() {
        // The prepared check short-circuits before isPlaying, so a preparing player is never
        // queried and the notification offers play while connecting.
        Notification notification = notification(prepared && player.isPlaying());
        // From API 29 the call takes a foreground service type; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification notification(boolean playing) {
        // There is a single toggle slot: pause while playing, otherwise play with the continue
        // label.
        Notification.Action toggle = playing
                ? action(R.drawable.ic_radio_pause, getString(R.string.radio_pause), ACTION_PAUSE)
                : action(R.drawable.ic_radio_play, getString(R.string.radio_continue), ACTION_PLAY);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.radio_title))
                .setContentText(getString(R.string.radio_station))
                .setOngoing(playing)
                .addAction(toggle)
                .addAction(action(R.drawable.ic_radio_stop, "Стоп", ACTION_STOP))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .build();
    }

    private Notification.Action action(int icon, String title, String action) {
        Intent intent = new Intent(this, RadioPlaybackService.class).setAction(action);
        // PLAY goes through startForegroundService, so the paused service may start it again.
        PendingIntent pendingIntent = ACTION_PLAY.equals(action)
                ? PendingIntent.getForegroundService(this, 1, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(this, ACTION_STOP.equals(action) ? 3 : 2, intent,
                        PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(
                Icon.createWithResource(this, icon), title, pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        // The player is released before the session, so no player callback can publish state to a
        // released session.
        releasePlayer();
        session.release();
        super.onDestroy();
    }
}
