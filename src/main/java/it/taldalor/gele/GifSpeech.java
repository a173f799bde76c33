/*
 * An ImageView that loops eight bitmap frames by posting itself to its own Handler. play shows the
 * view and, when asked to animate, posts run. run sets the current frame, advances the index with
 * wraparound, and reposts itself every 50 ms. stop removes pending callbacks, hides the view and
 * resets to frame 0. Frames are decoded once into a static array shared by every instance, and
 * destroy recycles and clears that array.
 */
package it.taldalor.gele;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import it.taldalor.R;
import it.taldalor.utility.DSLog;

public class GifSpeech extends ImageView implements Runnable {

    private static final String TAG = "GifSpeech";
    private int currentPosition = 0;
    private Handler handler;
    /**
     * Static, so every instance draws the same Bitmap objects. It is filled lazily by the first
     * init after being null.
     */
    private static Bitmap[] drawables;

    public GifSpeech(Context context) {
        super(context);
        init();
    }

    public GifSpeech(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifSpeech(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // The no-argument Handler binds to the looper of the thread that constructs the view, so
        // run executes on that thread.
        handler = new Handler();
        getDrawables();
    }

    /**
     * View's own getHandler returns the attached window's handler, or null when detached. This
     * override returns the handler made in init, so play and stop work whether or not the view is
     * attached.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    private Bitmap[] getDrawables() {
        if (drawables == null) {
            drawables = new Bitmap[]
                    {BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_1),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_2),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_3),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_4),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_5),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_6),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_7),
                            BitmapFactory.decodeResource(getResources(), R.drawable.favorites_textspeech_playing_frame_8)
                    };
        }
        return drawables;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void stop() {
        setVisibility(View.INVISIBLE);
        if (getHandler() != null) {
            currentPosition = 0;
            setImageBitmap(null);
            getHandler().removeCallbacksAndMessages(null);

            DSLog.d(TAG, "stop " + currentPosition);
        }
    }

    /**
     * Pending callbacks are cleared first so that a second play does not start a second run chain
     * and double the frame rate. With animate false the view is shown but no frames are posted, so
     * after a stop it shows no bitmap. currentPosition is not reset here, so a paused animation
     * resumes from its frame.
     */
    public void play(boolean animate) {
        setVisibility(View.VISIBLE);
        if (getHandler() != null) {
            getHandler().removeCallbacksAndMessages(null);
            if(animate) {
                getHandler().post(this);
            }
            DSLog.d(TAG, "play " + currentPosition);
        }
    }


    @Override
    public void run() {
        setImageBitmap(getDrawables()[currentPosition]);
        currentPosition++;
        // After frame index 7 is drawn, currentPosition becomes 8, which equals the array length,
        // so it wraps to 0 and the next run draws frame 0.
        if (getDrawables().length == currentPosition) {
            currentPosition = 0;
        }

        getHandler().postDelayed(this, 50);
        DSLog.d(TAG, "run " + currentPosition);
    }

    /**
     * Recycles the shared frames for every instance. The next getDrawables call, from init or run,
     * decodes them again.
     */
    public static void destroy() {
        if (drawables != null) {
            for (Bitmap d : drawables) {
                d.recycle();
            }
            drawables = null;
        }
    }
}
