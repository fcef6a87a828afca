/*
 * Builds a TabHost whose tabs are only indicators. Each tab's fragment lives in realtabcontent
 * under the tab's tag, and onTabChanged swaps which one is visible by hiding the others. A
 * broadcast receiver and a saved preference both feed the unread badge on the message tab.
 * selectTab, run from initData and onNewIntent, uses mTabHost and mTabs, so initView must have run
 * before it.
 */
package qsbk.app.remix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.receiver.PushHelper;
import qsbk.app.remix.ui.feed.DiscoverFragment;
import qsbk.app.remix.ui.feed.HotFragment;
import qsbk.app.remix.ui.live.LiveListFragment;
import qsbk.app.remix.ui.message.MessageFragment;
import qsbk.app.remix.ui.user.PersonalPageFragment;

/**
 * The main screen: one tab a part of the app, its fragment shown in realtabcontent above the tab
 * bar. Extra "tab" picks the tab to show ("hot", "message"); a tap on the tab already shown is
 * handed to its fragment.
 */
public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener {

    public static final int REQUEST_RECOMMEND = 1003;

    /** A tab's fragment that wants to hear a tap on its tab while it is shown. */
    public interface OnTabClickListener {
        void onTabClick();
    }

    private TabHost mTabHost;
    /** Each tab's fragment by tag (Robolectric's TabHost keeps no tab views to read it from). */
    private final Map<String, Class<? extends Fragment>> mTabs = new HashMap<>();
    private TextView mMessageTab;

    /** The unread count of my messages (pushed, or left after reading them) badges the message tab. */
    private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "unread" counts as 0, which clears the badge.
            showUnread(intent.getIntExtra("unread", 0));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup is needed before addTab for a TabHost that is not hosted by a TabActivity.
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toVideoRecord(MainActivity.this, null);
            }
        });
        // Tabs appear in the order added, and the first one, "hot", is the one shown at start.
        addTab("hot", R.string.main_tab_hot, HotFragment.class);
        addTab("discover", R.string.main_tab_discover, DiscoverFragment.class);
        addTab("live", R.string.main_tab_live, LiveListFragment.class);
        mMessageTab = addTab("message", R.string.main_tab_message, MessageFragment.class);
        addTab("me", R.string.tab_me, PersonalPageFragment.class);
        // The badge starts from the saved count until a broadcast brings a newer one.
        showUnread(PreferenceManager.instance().getInt("message_unread", 0));
        // Registered only after mMessageTab is set, since the receiver writes to it. It is
        // unregistered in onDestroy.
        registerReceiver(mUnreadReceiver, new IntentFilter("action_message_unread"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUnreadReceiver);
        super.onDestroy();
    }

    private void showUnread(int unread) {
        String label = getString(R.string.main_tab_message);
        // The count follows the label after a space, and only that part is coloured. For example,
        // a 7-character label with unread 12 gives 10 characters, and the span covers 7 to 10,
        // that is " 12".
        SpannableString text = new SpannableString(unread > 0 ? label + " " + unread : label);
        if (unread > 0) {
            text.setSpan(new ForegroundColorSpan(0xFFFF3B30), label.length(), text.length(), 0);
        }
        mMessageTab.setText(text);
    }

    @Override
    protected void initData() {
        selectTab(getIntent());
        PushHelper.toBindPushIfNot();
    }

    private TextView addTab(final String tag, int label, final Class<? extends Fragment> fragment) {
        mTabs.put(tag, fragment);
        TextView indicator = (TextView) LayoutInflater.from(this).inflate(R.layout.main_tab, mTabHost.getTabWidget(), false);
        indicator.setText(label);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String t) {
                // The TabHost's own content area gets only a blank view, because fragments are
                // shown in realtabcontent instead.
                return new View(MainActivity.this);
            }
        }));
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab already shown goes to its fragment if it implements
                // OnTabClickListener; any other tap switches tabs, which calls onTabChanged
                // through the listener set in initView.
                Fragment current = getSupportFragmentManager().findFragmentByTag(tag);
                if (tag.equals(mTabHost.getCurrentTabTag()) && current instanceof OnTabClickListener) {
                    ((OnTabClickListener) current).onTabClick();
                } else {
                    mTabHost.setCurrentTabByTag(tag);
                }
            }
        });
        // The first tab is shown as soon as it is added. If onTabChanged runs again for the same
        // tag, it finds the fragment by tag and only shows it, so no second copy is added.
        if (mTabs.size() == 1) {
            onTabChanged(tag);
        }
        return indicator;
    }

    @Override
    public void onTabChanged(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment shown : fm.getFragments()) {
            // Only visible fragments in realtabcontent with another tag are hidden. Fragments
            // elsewhere in the activity are left alone.
            if (shown.getId() == R.id.realtabcontent && !tag.equals(shown.getTag()) && !shown.isHidden()) {
                ft.hide(shown);
                // The visibility hint is changed only for fragments whose view exists.
                if (shown.getView() != null) {
                    shown.setUserVisibleHint(false);
                }
            }
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // The fragment is created from the class that addTab stored for this tag.
            ft.add(R.id.realtabcontent, Fragment.instantiate(this, mTabs.get(tag).getName()), tag);
        } else {
            ft.show(fragment);
        }
        // The transaction runs at once, so findFragmentByTag sees the new fragment straight away.
        // Allowing state loss keeps it from throwing if it runs after the state has been saved.
        ft.commitNowAllowingStateLoss();
        // a tab seen before hears whether it is seen (a new one is seen from its start)
        if (fragment != null && fragment.getView() != null) {
            fragment.setUserVisibleHint(true);
        }
    }

    /** Screens that a tab's pages start (AppUtils.to*) answer here; the tab shown hears the answer. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment of the current tab receives the result. Hidden tabs do not hear it.
        Fragment current = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that later getIntent calls see the newest extras.
        setIntent(intent);
        selectTab(intent);
    }

    private void selectTab(Intent intent) {
        String tab = intent != null ? intent.getStringExtra("tab") : null;
        // Without a "tab" extra, or with an empty one, the current tab stays as it is.
        if (!TextUtils.isEmpty(tab)) {
            mTabHost.setCurrentTabByTag(tab);
        }
    }
}
