/*
 * A vertical panel that shows the gifts in a grid, the user's diamond balance, and send and top-up
 * buttons. initGiftView must run first: until it inflates the layout, mGrid is null and
 * setVisibility loads nothing. Each time the box is made visible it reloads the gift list from
 * CoreUtils, shows the cached balance and, for a logged-in user, requests a fresh one. Tapping a
 * gift makes it the only selected gift and tells the listener; the send and top-up buttons only
 * forward to the listener.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import qsbk.app.core.b.ApiUrls;
import qsbk.app.core.b.JsonCallback;
import qsbk.app.core.b.RequestManager;
import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.Gift;
import qsbk.app.live.R;

/**
 * The gift box: the gifts of the server's config to pick one from, the user's diamond balance,
 * top up and send. What a tap means is up to its listener.
 */
public class GiftBox extends LinearLayout {

    /**
     * The three user actions; the box itself sends nothing and opens no screen.
     */
    public interface GiftBoxListener {
        void doSendGift();

        void onGiftItemClick(Gift gift);

        void toPayActivity();
    }

    private GiftBoxListener mListener;
    /**
     * Taken from CoreUtils each time the box opens and null before that; the adapter and
     * clearGiftCheck allow for null. The selected flag lives on these Gift objects.
     */
    private List<Gift> mGifts;
    private GridView mGrid;
    private TextView mBalance;
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count is zero before the first opening, so the grid can be attached before any
            // list exists.
            return mGifts != null ? mGifts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mGifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mGifts.get(position).gd;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, and every field is set again below, including the selected state,
            // so a reused row shows nothing left over from another gift.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.live_gift_box_item, parent, false);
            }
            Gift gift = mGifts.get(position);
            CoreUtils.getInstance().getImageProvider().loadGift((ImageView) view.findViewById(R.id.live_gift_image), gift.ig, false);
            ((TextView) view.findViewById(R.id.live_gift_name)).setText(gift.gn);
            ((TextView) view.findViewById(R.id.live_gift_price)).setText(getContext().getString(R.string.live_gift_price, gift.pr));
            // The highlight follows the selected flag in mGifts, not the row view.
            view.setSelected(gift.selected);
            return view;
        }
    };

    public GiftBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initGiftView() {
        LayoutInflater.from(getContext()).inflate(R.layout.live_gift_box, this, true);
        mGrid = (GridView) findViewById(R.id.live_gift_grid);
        mBalance = (TextView) findViewById(R.id.live_balance);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Gift gift = mGifts.get(position);
                // Selection is single: every gift is cleared, then the tapped one is set, and the
                // grid redraws.
                clearGiftCheck();
                gift.selected = true;
                mAdapter.notifyDataSetChanged();
                // With no listener set, or after releaseResource, a tap only changes the
                // selection.
                if (mListener != null) {
                    mListener.onGiftItemClick(gift);
                }
            }
        });
        findViewById(R.id.live_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.doSendGift();
                }
            }
        });
        findViewById(R.id.live_charge).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.toPayActivity();
                }
            }
        });
    }

    public void setGiftBoxListener(GiftBoxListener listener) {
        mListener = listener;
    }

    /** Opening shows the gifts and the balance, then the balance the server has. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // A null mGrid means initGiftView has not run; hiding the box also skips the reload.
        if (visibility == VISIBLE && mGrid != null) {
            mGifts = CoreUtils.getInstance().getGiftList();
            mAdapter.notifyDataSetChanged();
            final UserInfoProvider user = CoreUtils.getInstance().getUserInfoProvider();
            // The cached balance shows at once, so the label never waits on the network.
            setBalanceView(user.getBalance());
            // Only a logged-in user's balance is requested; otherwise the cached value stays.
            if (user.isLogin()) {
                RequestManager.getInstance().get(ApiUrls.GET_BALANCE, new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject root) {
                        // The reply's "coin" goes into the shared provider first and the label is
                        // read back from it; optLong gives 0 if "coin" is missing.
                        user.setBalance(root.optLong("coin"));
                        setBalanceView(user.getBalance());
                    }
                }, "request_balance", true);
            }
        }
    }

    public void setBalanceView(long balance) {
        // The balance is the argument of the live_balance format string.
        mBalance.setText(getContext().getString(R.string.live_balance, balance));
    }

    /**
     * The tap handler calls this before marking the new gift; it does nothing before the first
     * opening.
     */
    public void clearGiftCheck() {
        if (mGifts != null) {
            for (Gift gift : mGifts) {
                gift.selected = false;
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    public void releaseResource() {
        // Only the listener is dropped; the views and gifts stay, so later taps just no longer
        // reach the room.
        mListener = null;
    }
}
