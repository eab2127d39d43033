/*
 * ImageView used as a keypad key that can draw a text label over its image and, only for
 * buttonType -8, repeat its click while held. A press schedules repeatTask after 900 ms. The task
 * clicks and reschedules itself every 100 ms while the view stays pressed, and a release removes
 * any pending run.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.TimerTask;

public class RepeatButton extends ImageView {

    public int buttonType;
    /**
     * A TimerTask is a Runnable, so here it runs on the view's handler through postDelayed rather
     * than on a Timer.
     */
    public TimerTask repeatTask = new RepeatClickTask();
    public int lastX;
    public int lastY;
    public int rowIndex;
    public int colIndex;
    public String label;
    public int startX;
    public int startY;
    public int endX;
    public int endY;

    public RepeatButton(Context ctx, int type) {
        super(ctx);
        buttonType = type;
        getContext();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (buttonType == -8) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                postDelayed(repeatTask, 900L);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                removeCallbacks(repeatTask);
            }
        }
        // The event is always passed on, so the view's pressed state and normal click handling
        // still happen; repeatTask depends on isPressed.
        return super.onTouchEvent(event);
    }

    // the key's character or word, drawn over its placeholder art
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label == null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is one third of the view height, horizontally centred. For a height of 90 the
        // size is 30 and the baseline sits at (90 + 30) / 2 = 60.
        paint.setTextSize(getHeight() / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, getWidth() / 2f, (getHeight() + paint.getTextSize()) / 2f, paint);
    }

    // Repeats the click every 100 ms while the button stays pressed
    private class RepeatClickTask extends TimerTask {
        @Override
        public void run() {
            // Once the view is no longer pressed, the task stops rescheduling itself, ending the
            // chain.
            if (RepeatButton.this.isPressed()) {
                RepeatButton.this.performClick();
                RepeatButton.this.postDelayed(this, 100L);
            }
        }
    }

}
