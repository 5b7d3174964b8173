/*
 * Each start runs the service in the foreground with a notification on the voice output channel,
 * then speaks the message through a new TextToSpeech engine. The message is queued as many times
 * as the repetition setting says, with utterance ids 1 to n. The service stops after the last
 * utterance, on any speech error, on a failed engine start or when no message is given. onDestroy
 * stops and shuts down the engine.
 */
package at.gallavel.emerec.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.NotificationHelper;

/**
 * Speaks an operation's announcement (ANNOUNCE_MESSAGE) as often as the repetition setting says, at
 * the ring level passed in TTS_VOLUME, then stops itself.
 */
public class AnnounceOperationService extends Service {

    private TextToSpeech textToSpeech;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.INSTANCE.createNotificationChannel(this, getString(R.string.channel_voice_output_name),
                getString(R.string.channel_voice_output_description), "tts_channel", false);
        // Goes to the foreground before the message check, so even a start without a message runs
        // in the foreground before it stops.
        startForeground(200, new NotificationCompat.Builder(this, "tts_channel")
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(getString(R.string.app_name))
                .build());

        // The intent is null when the system restarts the service; that is handled like a missing
        // message.
        final String message = intent != null ? intent.getStringExtra("ANNOUNCE_MESSAGE") : null;
        if (message == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume is TTS_VOLUME divided by the maximum ring level, capped at 1: 5 of a maximum
        // of 7 gives about 0.71. A missing extra gives 0, and max(1, …) prevents a division by
        // zero.
        final float volume = Math.min(1f, (float) intent.getIntExtra("TTS_VOLUME", 0)
                / Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)));
        // At least one repetition is spoken, even when the setting is 0 or negative.
        final int repetitions = Math.max(1, AppPreferences.getOperationVoiceResponseRepetitionCount(this));

        // A new start replaces the engine; shutting down the old one cuts off an announcement that
        // is still playing.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    stopSelf();
                    return;
                }
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Utterance ids run from 1 to repetitions, so only the last one ends the
                        // service: with 3 repetitions the ids are "1", "2" and "3", and the
                        // service stops on "3".
                        if (utteranceId.equals(String.valueOf(repetitions))) {
                            stopSelf();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        stopSelf();
                    }
                });
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
                for (int i = 1; i <= repetitions; i++) {
                    // QUEUE_ADD queues each copy behind the previous one instead of interrupting
                    // it.
                    textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, params, String.valueOf(i));
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            // Stops speech still in progress before the engine is released.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
