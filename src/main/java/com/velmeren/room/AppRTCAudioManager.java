/*
 * Routes call audio on Android. create picks the earpiece as default on devices with telephony,
 * else the speakerphone; start saves the current audio mode and speakerphone setting before
 * switching to communication mode, and stop puts both back. While running, each default-device
 * change is applied at once by updateAudioDeviceState, which sets the speakerphone and reports the
 * choice with the available devices to the listener.
 */
package com.velmeren.room;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio over Android's AudioManager: communication mode while the room is joined, and
 * the speakerphone or the earpiece as the output.
 */
public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents events;
    private AudioDevice defaultAudioDevice;
    /**
     * Guards start and stop so neither runs twice and a second start cannot overwrite the saved
     * values.
     */
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        defaultAudioDevice = hasEarpiece() ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE;
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        if (running) {
            return;
        }
        events = audioManagerEvents;
        // Saved before the mode change so stop can restore what was there.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        running = true;
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Undoes start in reverse order; clearing events means no device callback follows stop.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        events = null;
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        // Example: asking for EARPIECE on a device without telephony stores SPEAKER_PHONE; the
        // choice reaches AudioManager only while running.
        defaultAudioDevice = device == AudioDevice.EARPIECE && !hasEarpiece() ? AudioDevice.SPEAKER_PHONE : device;
        if (running) {
            updateAudioDeviceState();
        }
    }

    public AudioDevice getDefaultAudioDevice() {
        return defaultAudioDevice;
    }

    private boolean hasEarpiece() {
        // Having telephony is taken to mean the device has an earpiece; the speakerphone is always
        // listed as available.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private void updateAudioDeviceState() {
        Set<AudioDevice> available = new HashSet<AudioDevice>();
        available.add(AudioDevice.SPEAKER_PHONE);
        if (hasEarpiece()) {
            available.add(AudioDevice.EARPIECE);
        }
        AudioDevice selected = defaultAudioDevice;
        // Only the speakerphone is switched; the earpiece is chosen by turning the speakerphone
        // off.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selected, available);
        }
    }
}
