/*
 * Checks SplashActivity's hand-off to DreamUnityPlayerActivity under Robolectric: on the 5 s
 * timeout with no video, on playback completion and on each failure path, always exactly once.
 * playSplash opens the splash, gives it a surface and sizes the fake player. The tests can then
 * choose the video, the mute preference and the failure the player meets before the hand-off is
 * checked.
 */
package com.obsalia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * ShadowMediaPlayer matches MediaInfo entries and exceptions by this DataSource, so the
     * activity must open exactly this raw-resource URI for them to apply.
     */
    private final DataSource lowVideo = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
            Uri.parse("android.resource://com.obsalia.library/" + R.raw.splash_video_low));

    /**
     * Set by the create listener to the most recently created player, so each check inspects the
     * one the latest splash opened.
     */
    private MediaPlayer player;

    /** Opens the splash and gives it its surface, with a video of the given size. */
    private SplashActivity playSplash(int videoWidth, int videoHeight) {
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = mediaPlayer;
            // A new player plays at full volume.
            mediaPlayer.setVolume(1f, 1f);
            // The shadow's video size fields are set by reflection; 0 by 0 is what the
            // no-video-track case below uses.
            ReflectionHelpers.setField(shadow, "videoWidth", videoWidth);
            ReflectionHelpers.setField(shadow, "videoHeight", videoHeight);
        });
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // onSurfaceTextureAvailable is called by hand because no surface appears under
        // Robolectric, with 1080 by 2400 as the view size.
        splash.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2400);
        // idleMainLooper runs what is due now without moving the clock, so a 1000 ms video is
        // playing but not yet finished.
        ShadowLooper.idleMainLooper();
        return splash;
    }

    private static void assertHandedOffOnce(SplashActivity splash) {
        // Five seconds covers both the 1000 ms videos and the splash timeout, so a second start,
        // from the timeout firing after an earlier hand-off, would show up as a second intent.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DreamUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void handsOffToUnityActivityOnTimeoutWithActionDataAndExtras() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/42")).putExtra("payload", "p1");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing is started before the clock moves.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // No surface is ever given, so no video plays and only the timeout can hand off.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DreamUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("game://open/42", next.getDataString());
        assertEquals("p1", next.getStringExtra("payload"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashDestroyedBeforeTheHandOffStartsNothingLater() {
        // The splash is destroyed before the clock moves, so its pending hand-off must start
        // nothing when the 5 s pass.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void playsTheLowVideoMutedOnlyForIntOneAndHandsOffOnCompletion() {
        // SplashMuted stored as the int 1 mutes the player; further down, the string "1" under the
        // same key must leave full volume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("SplashMuted", 1).commit();
        // A 1000 ms video with no preparation delay, so it plays at once and completes within
        // assertHandedOffOnce's 5 s.
        ShadowMediaPlayer.addMediaInfo(lowVideo, new MediaInfo(1000, 0));
        SplashActivity splash = playSplash(90, 196);
        assertEquals(lowVideo, shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // A left volume of 0, after the create listener set 1, shows that the activity muted the
        // player.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertHandedOffOnce(splash);

        // putString replaces the int stored under the same key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("SplashMuted", "1").commit();
        playSplash(90, 196);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void picksTheHighVideoWhenAHardwareAvcDecoderHandlesIt() {
        // With a hardware AVC decoder for High profile at level 5.2 listed, the splash must pick
        // the high video instead of the low one.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        // MediaCodecList caches the codecs that it first read; this starts from an empty cache.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        DataSource highVideo = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.obsalia.library/" + R.raw.splash_video));
        ShadowMediaPlayer.addMediaInfo(highVideo, new MediaInfo(1000, 0));
        playSplash(1170, 2532);
        assertEquals(highVideo, shadowOf(player).getDataSource());
    }

    @Test
    public void handsOffOnceOnErrorNoVideoTrackVideoNotPlayingOrSetupFailure() {
        // An error is scheduled 10 ms into a 1000 ms video.
        MediaInfo failing = new MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(lowVideo, failing);
        assertHandedOffOnce(playSplash(90, 196));

        ShadowMediaPlayer.addMediaInfo(lowVideo, new MediaInfo(1000, 0));
        // A 0 by 0 video makes the splash hand off at once, before the clock moves, without
        // starting playback.
        SplashActivity noTrack = playSplash(0, 0);
        assertTrue(!player.isPlaying() && noTrack.isFinishing());
        assertHandedOffOnce(noTrack);

        MediaInfo stalled = new MediaInfo(1000, 0);
        // The player reports that its video is not playing 10 ms in.
        stalled.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING, 0);
        ShadowMediaPlayer.addMediaInfo(lowVideo, stalled);
        assertHandedOffOnce(playSplash(90, 196));

        // addException makes setDataSource throw for this source, so player setup fails and the
        // splash finishes at once.
        ShadowMediaPlayer.addException(lowVideo, new IOException("unreadable"));
        SplashActivity broken = playSplash(90, 196);
        assertTrue(broken.isFinishing());
        // Each case ends by checking that the later timeout does not start the Unity activity a
        // second time.
        assertHandedOffOnce(broken);
    }
}
