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
public class SimpleDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mPositive;
    private final TextView mNegative;

    public SimpleDialog(Context context, int style) {
        super(context, style);
        setContentView(R.layout.core_dialog_simple);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mPositive = (TextView) findViewById(R.id.dialog_positive);
        mNegative = (TextView) findViewById(R.id.dialog_negative);
    }

    public SimpleDialog title(String title) {
        mTitle.setText(title);
        return this;
    }

    public SimpleDialog positiveAction(String action) {
        mPositive.setText(action);
        mPositive.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SimpleDialog positiveActionClickListener(View.OnClickListener listener) {
        mPositive.setOnClickListener(listener);
        return this;
    }

    public SimpleDialog negativeAction(String action) {
        mNegative.setText(action);
        mNegative.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);
        return this;
    }

    public SimpleDialog negativeActionClickListener(View.OnClickListener listener) {
        mNegative.setOnClickListener(listener);
        return this;
    }

    /**
     * What a DialogFragment shows: a message and two actions, whose taps come back to the
     * builder's on*ActionClicked (which close the dialog).
     */
    public static class Builder {

        private final int mStyle;
        private String mMessage;
        private String mPositive;
        private String mNegative;

        public Builder(int style) {
            mStyle = style;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder positiveAction(String action) {
            mPositive = action;
            return this;
        }

        public Builder negativeAction(String action) {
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
            return new SimpleDialog(context, mStyle).title(mMessage)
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
