/*
 * Keeps a MediaPlayer loaded with the raw beep sound and a Vibrator handle for scan feedback.
 * prepare builds the player only when none exists and fetches the vibrator service only once.
 * close releases the player, and onError closes and then prepares again so a failed player is
 * replaced with a fresh one. All three methods synchronize on the instance, so a rebuild from
 * onError cannot interleave with close.
 */
package app.image;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.taldavio.barcodescan.R;

import java.io.Closeable;

public final class BeepPlayer implements MediaPlayer.OnErrorListener, Closeable {
    public final Context context;
    /**
     * Public flags kept on the instance alongside the player and vibrator.
     */
    public boolean beepEnabled;
    public boolean vibrateOn;
    public Vibrator vibrator;
    public MediaPlayer player;

    public BeepPlayer(Context context) {
        this.context = context;
        player = null;
        // The constructor prepares right away, so the sound is loaded before first use unless
        // loading fails.
        prepare();
    }

    public final synchronized void prepare() {
        if (player == null) {
            Context ctx = context;
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor descrip =
                        ctx.getResources().openRawResourceFd(R.raw.mn_scan_beep);
                mediaPlayer.setDataSource(descrip.getFileDescriptor(),
                        descrip.getStartOffset(),
                        descrip.getLength());
                descrip.close();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                // Preparation is synchronous and finishes inside this call.
                mediaPlayer.prepare();
            } catch (Exception e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            player = mediaPlayer;
        }
        // The vibrator is looked up even when the player failed to load.
        if (vibrator == null){
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public final synchronized void close() {
        // Release errors are swallowed; player is set to null only if release returns normally.
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception ignored) {
        }
    }


    @Override
    public final synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        close();
        prepare();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener for it.
        return true;
    }
}
