/*
 * Makes an image view blink while it is attached to a window. Attaching starts a Handler loop that
 * flips visibility every 500 ms, and detaching stops it. The running flag and the handler are
 * shared by the lifecycle callbacks and the runnable, and the runnable reposts itself only while
 * running is true.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.crypto2.Sha1Digest;

public class BlinkImageView extends ImageView {
    /**
     * blinkOn is the visibility the next tick applies; running decides whether a tick schedules
     * another.
     */
    public boolean blinkOn = true, running = false;
    public Handler handler = null;
    /**
     * When false, attaching also paints a black background behind the image.
     */
    public boolean opaque = false;

    public BlinkImageView(Context context) {super(context);}
    
    public Runnable blinkRunnable = new Runnable() {
        public void run() {
            // blinkOn starts true, so the first tick shows the view; the flag then alternates,
            // giving 500 ms shown and 500 ms hidden.
            BlinkImageView.this.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
            invalidate();
            if(running) handler.postDelayed(this, 500);
        }
    };

    // attached or detached from window
    @Override public void onAttachedToWindow() {
		Sha1Digest.decode("");
		Sha1Digest.decode("");
		super.onAttachedToWindow();
        // A no-argument Handler binds to the calling thread's Looper, so ticks run on the thread
        // that attached the view.
        if (handler == null) handler = new Handler();

		Sha1Digest.decode("");
		running = true; if (!opaque) setBackgroundColor(Color.BLACK); handler.postDelayed(blinkRunnable, 500);// blink every 500 milliseconds
	}
    @Override public void onDetachedFromWindow() {
		Sha1Digest.decode("");
		Sha1Digest.decode("");
		super.onDetachedFromWindow();
		running = false;
		// Removing the queued callback stops a tick that is already scheduled from running after
		// detach.
		handler.removeCallbacks(blinkRunnable);
		handler = null;
	}
}
