/*
 * Wraps a SimpleDialog.Builder in a support DialogFragment: newInstance stores the builder in a
 * field, and onCreateDialog asks it to build the dialog for the host activity and this fragment.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows the dialog a SimpleDialog.Builder describes, kept across the host's lifecycle.
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {

    private SimpleDialog.Builder mBuilder;

    public static DialogFragment newInstance(SimpleDialog.Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mBuilder.build(getActivity(), this);
    }
}
