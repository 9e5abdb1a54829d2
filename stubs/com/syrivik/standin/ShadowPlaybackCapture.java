package com.syrivik.standin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

// Stand-in for the phone's capture of the game's sound: Android builds a playback-capture
// AudioRecord through an audio policy that only the system can register. This one step hands back a
// plain AudioRecord in the builder's format and buffer size; Robolectric's ShadowAudioRecord supplies
// its PCM, paced like a device.
@Implements(AudioRecord.Builder.class)
public class ShadowPlaybackCapture {

    @RealObject private AudioRecord.Builder builder;

    @Implementation
    protected AudioRecord buildAudioPlaybackCaptureRecord() {
        AudioFormat format = ReflectionHelpers.getField(builder, "mFormat");
        int size = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int bytes, boolean blocking) {
                // Pauses even when blocking is false, unlike Android, where a non-blocking read
                // returns at once with whatever data is ready.
                try {
                    // a device hands out its frames no faster than its sample rate
                    TimeUnit.NANOSECONDS.sleep(bytes / format.getFrameSizeInBytes() * 1_000_000_000L / format.getSampleRate());
                }
                catch (InterruptedException stop) {
                    return AudioRecord.ERROR_DEAD_OBJECT;
                }
                return ShadowAudioRecord.AudioRecordSource.super.readInByteArray(data, offset, bytes, blocking);
            }
        });

        return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, format.getSampleRate(), format.getChannelMask(),
            format.getEncoding(), size);
    }
}
