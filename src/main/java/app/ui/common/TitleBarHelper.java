/*
 * Holds the activity and, once init has run, its title TextView.
 */
package app.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import kr.go.cyvera.g4k.mconsul.R;

/** The top title bar of the certificate screens (txt_top_title_public in their layouts). */
public final class TitleBarHelper {
    public final Activity activity;
    public TextView titleView;

    public TitleBarHelper(Activity activity, Bundle bundle) {
        this.activity = activity;
    }

    public void init() {
        // init must run after the activity's setContentView; before that, findViewById returns
        // null.
        titleView = activity.findViewById(R.id.txt_top_title_public);
    }
}
