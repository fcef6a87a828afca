package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import qsbk.app.core.R;

/**
 * A simple dialog: a title or message and up to two actions.
 */
public class b extends Dialog {

    private final TextView mTitle;
    private final TextView mPositive;
    private final TextView mNegative;

    public b(Context context, int style) {
        super(context, style);
        setContentView(R.layout.core_dialog_simple);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mPositive = (TextView) findViewById(R.id.dialog_positive);
        mNegative = (TextView) findViewById(R.id.dialog_negative);
    }

    public b title(String title) {
        mTitle.setText(title);
        return this;
    }

    public b positiveAction(String action) {
        mPositive.setText(action);
        mPositive.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
        return this;
    }

    public b positiveActionClickListener(View.OnClickListener listener) {
        mPositive.setOnClickListener(listener);
        return this;
    }

    public b negativeAction(String action) {
        mNegative.setText(action);
        mNegative.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
        return this;
    }

    public b negativeActionClickListener(View.OnClickListener listener) {
        mNegative.setOnClickListener(listener);
        return this;
    }

    /**
     * What a DialogFragment shows: a message and two actions, whose taps come back to the
     * builder's on*ActionClicked (which close the dialog).
     */
    public static class a {

        private final int mStyle;
        private String mMessage;
        private String mPositive;
        private String mNegative;

        public a(int style) {
            mStyle = style;
        }

        public a message(String message) {
            mMessage = message;
            return this;
        }

        public a positiveAction(String action) {
            mPositive = action;
            return this;
        }

        public a negativeAction(String action) {
            mNegative = action;
            return this;
        }

        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        Dialog build(Context context, final DialogFragment fragment) {
            return new b(context, mStyle).title(mMessage)
                    .positiveAction(mPositive).positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPositiveActionClicked(fragment);
                        }
                    })
                    .negativeAction(mNegative).negativeActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNegativeActionClicked(fragment);
                        }
                    });
        }
    }
}
