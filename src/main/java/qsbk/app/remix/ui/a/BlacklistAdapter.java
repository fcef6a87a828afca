/*
 * Shows a list of users as recycler rows, each with an avatar, a name, level text and a delete
 * control. Rows are bound straight from the list given to the constructor, and a null list shows
 * no rows. A delete tap first requires a login, then hands the user to the hosting screen when
 * that screen is a BlacklistActivity. A tap anywhere else on the row opens that user's page, and
 * both taps cast the context to Activity, so the adapter must be built with an Activity context.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.ui.user.BlacklistActivity;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> {

    /**
     * Kept by reference and not copied, so the caller's later changes appear after a notify call;
     * null is allowed and counts as empty.
     */
    private List<User> mItems;
    private Context mContext;
    public BlacklistAdapter(Context context, List<User> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItems is non-null here, because a null list reports zero rows and so no bind is
        // requested.
        final User user = mItems.get(position);
        AppUtils.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        CoreUtils.setLevelText(holder.tvUserLv, user.level);
        // Both listeners are replaced on every bind, so a recycled row acts on the user it now
        // shows, not on one it showed earlier.
        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isLogin()) {
                    // Without a login, the tap opens the login flow instead of deleting; this
                    // needs the context to be an Activity.
                    AppUtils.toLogin((Activity) mContext);
                } else {
                    // The removal itself is left to the host screen; under any other context the
                    // tap does nothing.
                    if (mContext instanceof BlacklistActivity) {
                        ((BlacklistActivity) mContext).deleteUserFormBlacklist(user);
                    }
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toUserPage((Activity) mContext, user, 1007);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_blacklist, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView ivAvatar;
        public TextView tvName;
        public TextView tvUserLv;
        public TextView tvDelete;
        /**
         * The four views are looked up once per holder, so binds do not search the layout again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvUserLv = (TextView) itemView.findViewById(R.id.tv_level);
            tvDelete = (TextView) itemView.findViewById(R.id.tv_delete);
        }
    }
}
