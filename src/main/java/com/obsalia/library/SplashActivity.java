/*
 * Plays a full-screen splash video on a TextureView and then hands off to the Unity player
 * activity. onCreate probes the hardware AVC decoders to choose the high or low resolution clip
 * and arms a five second timeout. Once the texture surface exists, a MediaPlayer prepares
 * asynchronously, scales to fill the view without distortion and starts. Completion, a playback
 * error, an audio-only stream, a setup exception and the timeout all lead to launchUnity, which
 * the handedOff flag lets act only once and which forwards the launching intent. onDestroy cancels
 * pending callbacks and releases the player off the main thread.
 */
package com.obsalia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.safedk.android.utils.Logger;

public class SplashActivity extends Activity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "SplashActivity";
    /**
     * Pixel size of the high-resolution clip; the decoder probe tests it in both orientations at
     * the fallback frame rate.
     */
    private static final int SPLASH_VIDEO_WIDTH = 1170;
    private static final int SPLASH_VIDEO_HEIGHT = 2532;
    private static final double SPLASH_FALLBACK_TARGET_FPS = 60.0;
    /**
     * Upper bound on the splash: the timeout posted in onCreate hands off after this long even if
     * the clip is still playing.
     */
    private static final long SPLASH_TIMEOUT_MS = 5000L;
    /**
     * Preference key read from the package's default preferences file; an int value of 1 mutes the
     * splash.
     */
    private static final String SPLASH_MUTED_KEY = "SplashMuted";

    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * Set by the first launchUnity call; every later path (timeout, completion, error, info)
     * returns early because of it.
     */
    private boolean handedOff = false;
    /**
     * Starts as the high clip and is overwritten in onCreate before the surface callback can read
     * it.
     */
    private int splashResId = R.raw.splash_video;
    /**
     * Main-looper handler that owns the timeout; removeCallbacksAndMessages(null) on it cancels
     * every pending post.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveFullscreen();

        textureView = new TextureView(this);
        // Playback waits for onSurfaceTextureAvailable; nothing is prepared here.
        textureView.setSurfaceTextureListener(this);
        setContentView(textureView);

        // Probes with the high clip's size at 60 fps; any probe failure returns false, which
        // selects the low variant.
        boolean canDecodeHigh1170 = canDecodeAvc(SPLASH_VIDEO_WIDTH, SPLASH_VIDEO_HEIGHT, SPLASH_FALLBACK_TARGET_FPS);

        splashResId = canDecodeHigh1170 ? R.raw.splash_video : R.raw.splash_video_low;

        Log.i(TAG, "splash selection: resId="
                + (splashResId == R.raw.splash_video ? "high_1170x2532" : "low_888x1920"));

        // Guarantees a handoff even if the surface never appears or playback stalls. launchUnity
        // cancels this once another path wins, and onDestroy once the splash is gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "reason=timeout_" + SPLASH_TIMEOUT_MS + "ms, launching Unity");
                launchUnity();
            }
        }, SPLASH_TIMEOUT_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timeout so it cannot start the Unity activity from a destroyed splash.
        handler.removeCallbacksAndMessages(null);
        final MediaPlayer player = mediaPlayer;
        // Clearing the field first means onPause and onSurfaceTextureSizeChanged see no player
        // after this point.
        mediaPlayer = null;
        if (player == null) return;
        // Release runs on its own thread so onDestroy returns without waiting on it; any Throwable
        // there is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.release();
                } catch (Throwable e) {
                    Log.w(TAG, "mediaPlayer release failed", e);
                }
            }
        }, "SplashMediaPlayerRelease").start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing does not cancel the timeout, so the handoff still fires five seconds after
        // onCreate; exceptions from pausing are swallowed.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars each time focus returns, since the swipe behaviour lets users
        // reveal them transiently.
        if (hasFocus) applyImmersiveFullscreen();
    }

    private void applyImmersiveFullscreen() {
        Window window = getWindow();
        // Lets the decor draw behind the status and navigation bars; the transparent colors keep
        // the bars from tinting the video.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // The android.resource URI addresses the chosen raw clip by its numeric resource id.
            Uri uri = Uri.parse(
                    "android.resource://" + getPackageName() + "/" + splashResId);

            mediaPlayer = new MediaPlayer();
            // The MediaPlayer renders into a Surface that wraps the TextureView's texture.
            mediaPlayer.setSurface(new Surface(surface));
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
                    // Recomputes the crop whenever the decoder reports the real frame size.
                    applyAspectFill(videoWidth, videoHeight);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "reason=completion, launching Unity");
                    launchUnity();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    Log.e(TAG, "reason=error what=" + what + " extra=" + extra + ", skipping to Unity");
                    launchUnity();
                    return true;
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.i(TAG, "onInfo what=" + what + " extra=" + extra);
                    // VIDEO_NOT_PLAYING means the stream has no playable video, so the splash is
                    // skipped; returning false leaves every info code unhandled.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING) {
                        Log.w(TAG, "reason=info_video_not_playing_" + what + ", skipping to Unity");
                        launchUnity();
                    }
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    Log.i(TAG, "onPrepared videoWidth=" + videoWidth + " videoHeight=" + videoHeight);
                    // Zero width or height means there is no video track, so the handoff happens
                    // immediately instead of starting playback.
                    if (videoWidth == 0 || videoHeight == 0) {
                        Log.w(TAG, "reason=no_video_track, skipping to Unity");
                        launchUnity();
                        return;
                    }
                    // Volume is set before start, so a muted splash never emits sound.
                    applySplashMuteIfNeeded(mp);
                    mp.start();
                }
            });
            // prepareAsync keeps the main thread free; onPrepared starts playback later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any setup failure, such as an unreadable resource, goes straight to the handoff.
            Log.e(TAG, "reason=exception during setup, skipping to Unity", e);
            launchUnity();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            // Before preparation the video size reads 0, and applyAspectFill then does nothing.
            applyAspectFill(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return true; }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    /**
     * TextureView stretches each frame to the view bounds, so the matrix undoes that stretch and
     * applies the larger of the two ratios around the centre, cropping the overflow. Example: a
     * 1080x2400 view and an 888x1920 video give scale = max(1.216, 1.25) = 1.25, an x factor of
     * 1.25*888/1080 ≈ 1.028 and a y factor of 1.0, so about 1.4% is cut from each side.
     */
    private void applyAspectFill(int videoWidth, int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // Any zero size (view not laid out, or video size unknown) skips the transform rather than
        // producing an infinite scale.
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) return;

        float scale = Math.max((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(
                scale * videoWidth / viewWidth,
                scale * videoHeight / viewHeight,
                viewWidth / 2f,
                viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    /**
     * Returns true when any non-encoder hardware video/avc decoder supports the size and rate in
     * portrait or landscape. A codec whose capability query throws is skipped, and a failure while
     * listing codecs yields false.
     */
    private boolean canDecodeAvc(int width, int height, double frameRate) {
        try {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
                if (codecInfo.isEncoder() || !isHardwareAccelerated(codecInfo)) continue;
                for (String type : codecInfo.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                    try {
                        MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                        if (video == null) continue;
                        if (video.areSizeAndRateSupported(width, height, frameRate)
                                || video.areSizeAndRateSupported(height, width, frameRate)) {
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "canDecodeAvc failed, defaulting to low", e);
        }
        return false;
    }

    private boolean isHardwareAccelerated(MediaCodecInfo codecInfo) {
        // API 29 and later report hardware acceleration directly; earlier versions treat any codec
        // whose name lacks the platform's software codec prefixes as hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return codecInfo.isHardwareAccelerated();
        }
        String name = codecInfo.getName().toLowerCase();
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
    }

    private void applySplashMuteIfNeeded(MediaPlayer mp) {
        try {
            // Reads the package's default shared-preferences file; a non-int value under the key
            // throws, the exception is swallowed, and the splash then plays with sound.
            SharedPreferences prefs = getSharedPreferences(
                    getPackageName() + "_preferences", Activity.MODE_PRIVATE);
            if (prefs.getInt(SPLASH_MUTED_KEY, 0) == 1) {
                mp.setVolume(0f, 0f);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Single exit for every path: the first call cancels the timeout, starts the Unity activity
     * with the splash's action, data and extras copied over, suppresses the transition animation
     * and finishes the splash.
     */
    private void launchUnity() {
        if (handedOff) return;
        handedOff = true;
        handler.removeCallbacksAndMessages(null);

        // Copying the incoming intent keeps deep-link data and extras intact for the activity that
        // follows.
        Intent incoming = getIntent();
        Intent next = new Intent(this, resolveUnityActivityClass());
        if (incoming != null) {
            String action = incoming.getAction();
            if (action != null) next.setAction(action);
            Uri data = incoming.getData();
            if (data != null) next.setData(data);
            Bundle extras = incoming.getExtras();
            if (extras != null) next.putExtras(extras);
        }
        startActivitySafe(this, next);
        // Zero animations make the switch from the last video frame to the next activity instant.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Scans the manifest's activities in the order the package manager returns them for the
     * boolean meta-data flag unityplayer.UnityActivity set to true, and loads the first match.
     * With no match, no activities or any failure, including ClassNotFoundException, it returns
     * DreamUnityPlayerActivity.
     */
    private Class<?> resolveUnityActivityClass() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            ActivityInfo[] activities = packageInfo.activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : activities) {
                    Bundle metaData = activityInfo.metaData;
                    if (metaData == null) continue;
                    if (metaData.getBoolean("unityplayer.UnityActivity", false)) {
                        Log.i(TAG, "resolved unity activity: " + activityInfo.name);
                        return Class.forName(activityInfo.name);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "resolveUnityActivityClass failed, falling back to DreamUnityPlayerActivity", e);
        }
        return DreamUnityPlayerActivity.class;
    }

    /**
     * Logs a fixed call marker, then starts the activity; a null intent is ignored instead of
     * being passed on.
     */
    public static void startActivitySafe(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
