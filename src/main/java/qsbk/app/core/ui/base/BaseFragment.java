/*
 * Base for fragments. onCreateView inflates getLayoutId() without attaching it and keeps the root.
 * onViewCreated then runs initView() before initData(), so both can already look up views through
 * findViewById or $.
 */
package qsbk.app.core.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the fragments: inflates getLayoutId(), then calls initView() and initData() once the
 * view exists.
 */
public abstract class BaseFragment extends Fragment {

    private View mRootView;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
    }

    /**
     * Searches only the inflated root, so it returns null before onCreateView has run.
     */
    public View findViewById(int id) {
        return mRootView != null ? mRootView.findViewById(id) : null;
    }

    public View $(int id) {
        return findViewById(id);
    }
}
