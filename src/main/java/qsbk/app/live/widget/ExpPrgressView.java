package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The user's experience toward the next level, as a horizontal bar.
 */
public class ExpPrgressView extends ProgressBar {

    public ExpPrgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
