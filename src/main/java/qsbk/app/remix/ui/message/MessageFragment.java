/*
 * Lists my messages in a RecyclerView backed by mItems. Each time the fragment becomes visible,
 * refresh clears the list. Logged in, it builds a new PageLoader, 20 a page, on the summary URL,
 * or on the list URL when a type is given. Each page appends its messages, updates the empty text
 * and sends the unread count to the adapter, to the preferences and out as a broadcast. Logged
 * out, only the login prompt shows, and tapping it opens login.
 */
package qsbk.app.remix.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.a.BaseResponse;
import qsbk.app.core.d.PreferenceManager;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.ui.a.MessageAdapter;
import qsbk.app.remix.ui.music.PageLoader;

/**
 * My messages, page by page from the server, which counts them read as it gives them: on the
 * message tab in summary (MessageAdapter's main list), or in the drawer those of one type
 * (argument "from"). The unread count the server has left goes to the tab's badge. Logged out, it
 * offers to log in.
 */
public class MessageFragment extends BaseFragment {

    /** Hears a follow back made from a follow message. */
    public interface FollowListener {
        /**
         * Set on MessageAdapter below. The implementation copies the given user's is_follow onto
         * every message from that user.
         */
        void restoreFollow(User user);
    }

    private final List<Message> mItems = new ArrayList<>();
    private MessageAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmpty;
    private PageLoader mLoader;
    /**
     * Null on the message tab, otherwise the drawer's type. It picks the title, the URL, the
     * "type" parameter and the adapter's mode.
     */
    private String mType;

    public static MessageFragment newInstance(String type) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString("from", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_list;
    }

    @Override
    protected void initView() {
        // The tab creates the fragment without arguments, so its type stays null.
        mType = getArguments() != null ? getArguments().getString("from") : null;
        TextView title = (TextView) $(R.id.tv_title);
        mRecyclerView = (RecyclerView) $(R.id.recyclerview);
        if (mType == null) {
            title.setText(R.string.main_tab_message);
            $(R.id.iv_back).setVisibility(View.GONE);
            // room for the tab bar over the list's end
            mRecyclerView.setPadding(0, 0, 0, (int) (48 * getResources().getDisplayMetrics().density));
        } else {
            title.setText("follow".equals(mType) ? R.string.message_drawer_follow
                    : "reward".equals(mType) ? R.string.message_drawer_reward : R.string.message_drawer_like);
            $(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The last argument is true only in the drawer.
        mAdapter = new MessageAdapter(getActivity(), mItems, mType != null);
        mAdapter.setmFollowListener(new FollowListener() {
            @Override
            public void restoreFollow(User user) {
                // the same user's other follow messages show the new state too
                for (Message message : mItems) {
                    // Matched by user id, skipping any message that has no user.
                    if (message.user != null && message.user.id == user.id) {
                        message.user.is_follow = user.is_follow;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mEmpty = (TextView) $(R.id.tv_empty);
        mEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isLogin()) {
                    AppUtils.toLogin(getActivity());
                }
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs while the fragment is hidden behind another tab, so only a shown
        // fragment refreshes. onHiddenChanged covers the switch back to it.
        if (!isHidden()) {
            refresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    private void refresh() {
        // Every refresh drops the messages held and starts again with a new loader.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        if (!AppUtils.isLogin()) {
            // With the loader cleared, any answer still on its way from the old loader fails the
            // this != mLoader check in onPage.
            mLoader = null;
            showEmpty(R.string.message_login);
            return;
        }
        mLoader = new PageLoader((BaseActivity) getActivity(), mType == null ? ApiUrls.MESSAGE_SUMMARY : ApiUrls.MESSAGE_LIST, 20) {
            @Override
            public Map<String, String> getParams() {
                // Builds on PageLoader's own parameters and adds "type" only in the drawer.
                Map<String, String> params = super.getParams();
                if (mType != null) {
                    params.put("type", mType);
                }
                return params;
            }

            @Override
            protected int onPage(BaseResponse result) {
                // A page from a loader that has since been replaced, or one arriving after the
                // fragment was detached, is dropped and reported as 0 items.
                if (this != mLoader || !isAdded()) {
                    return 0;
                }
                List<Message> messages = result.getListResponse("messages", new TypeToken<List<Message>>() {
                });
                mItems.addAll(messages);
                mAdapter.notifyDataSetChanged();
                showEmpty(R.string.message_empty);
                // The count the server still holds as unread after this page.
                int unread = result.getSimpleDataInt("unread");
                mAdapter.setUnread(unread);
                PreferenceManager.instance().putInt("message_unread", unread);
                // The count is kept in the preferences under "message_unread" and broadcast as
                // "action_message_unread", so screens outside this fragment can follow it.
                getActivity().sendBroadcast(new Intent("action_message_unread").putExtra("unread", unread));
                return messages.size();
            }
        };
        // Removes scroll listeners left on the list by earlier refreshes before the new loader is
        // attached through loadAtEnd.
        mRecyclerView.clearOnScrollListeners();
        mLoader.loadAtEnd(mRecyclerView);
        mLoader.load();
    }

    private void showEmpty(int text) {
        mEmpty.setText(text);
        // The text shows only while nothing is listed. It reads message_login when logged out, or
        // message_empty when a page came back with no messages.
        mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
