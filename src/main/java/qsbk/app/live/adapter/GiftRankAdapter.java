/*
 * Shows the rows of a gift rank list. The adapter keeps the caller's list itself, not a copy, so
 * the caller must notify the adapter after it changes that list. Each row is inflated from one
 * layout, and its views are looked up once in RankViewHolder. Binding fills a row from one
 * GiftRankItem: the place, the avatar through the core image provider, the name, the level text,
 * and a diamond count whose wording depends on the rank type.
 */
package qsbk.app.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.live.R;
import qsbk.app.live.model.GiftRankItem;

/**
 * Rows of a gift rank: place, avatar, name, level and the diamonds sent (rank type 1) or received
 * (2).
 */
public class GiftRankAdapter extends RecyclerView.Adapter<GiftRankAdapter.RankViewHolder> {

    private final Context mContext;
    private final ArrayList<GiftRankItem> mItems;
    /**
     * Only the value 1 selects the "sent" wording in onBindViewHolder; every other value selects
     * the "received" wording.
     */
    private final int mLiveRankType;

    public GiftRankAdapter(Context context, ArrayList<GiftRankItem> items, boolean isAnchor, int liveRankType, int tabId) {
        mContext = context;
        mItems = items;
        mLiveRankType = liveRankType;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankViewHolder(LayoutInflater.from(mContext).inflate(R.layout.live_gift_rank_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RankViewHolder holder, int position) {
        GiftRankItem item = mItems.get(position);
        // The place is turned into a String first, because TextView.setText(int) would read the
        // number as a string resource id.
        holder.tvRank.setText(Integer.toString(item.r));
        CoreUtils.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, item.a);
        holder.tvName.setText(item.n);
        CoreUtils.setLevelText(holder.tvLv, item.l);
        // Example: with rank type 1 and c = 500, the send format is filled with 500; with rank
        // type 2, the same 500 goes into the receive format.
        holder.tvCount.setText(mContext.getString(mLiveRankType == 1 ? R.string.live_rank_coin_send : R.string.live_rank_coin_receive, item.c));
    }

    /**
     * Holds the five row views, found once when the row is inflated, so each bind only sets their
     * contents.
     */
    static class RankViewHolder extends RecyclerView.ViewHolder {
        final TextView tvRank;
        final ImageView ivAvatar;
        final TextView tvName;
        final TextView tvLv;
        final TextView tvCount;

        RankViewHolder(View itemView) {
            super(itemView);
            tvRank = (TextView) itemView.findViewById(R.id.tv_rank);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLv = (TextView) itemView.findViewById(R.id.tv_lv);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
