/*
 * Lists user search results in a RecyclerView, one card per User with avatar, name, video and fan
 * counts, level and a live badge. onBindViewHolder copies the fields of mItems[position] into a
 * UserViewHolder, and tapping the card opens that user's page. Each row uses the single layout
 * item_search_user.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;

public class SearchUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Activity mActivity;
    private List<User> mItems;

    public SearchUserAdapter(Activity activity, List<User> users) {
        mActivity = activity;
        mItems = users;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_search_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list, with no header or footer rows.
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position outside the list leaves the holder unbound instead of throwing.
        if (position < mItems.size()) {
            final User user = mItems.get(position);
            final UserViewHolder viewHolder = (UserViewHolder) holder;
            AppUtils.loadAvatar(viewHolder.sd_user, user.avatar);
            viewHolder.tv_search_user_name.setText(user.name);
            // The counts are turned into Strings; an int passed to setText would be read as a
            // resource id.
            viewHolder.tv_search_user_video_count.setText(user.pic_count + "");
            viewHolder.tv_search_fans_count.setText(user.followed_count + "");
            CoreUtils.setLevelText(viewHolder.tv_live_search_user_lv, user.level);
            // The listener captures the bound user, so a tap opens the page of the user currently
            // shown in this row.
            viewHolder.ll_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.toUserPage(mActivity, user);
                }
            });


            // The live icon and label are toggled together and set on every bind, so a recycled
            // row never keeps a previous user's live state.
            viewHolder.iv_living.setVisibility(user.isliving ? View.VISIBLE : View.GONE);
            viewHolder.tv_user_living.setVisibility(user.isliving ? View.VISIBLE : View.GONE);

        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView sd_user;
        public TextView tv_search_user_name;
        public TextView tv_search_user_video_count;
        public TextView tv_search_fans_count;
        public TextView tv_live_search_user_lv;
        public LinearLayout ll_user;
        public ImageView iv_living;
        public TextView tv_user_living;

        public UserViewHolder(View itemView) {
            super(itemView);
            sd_user = (SimpleDraweeView) itemView.findViewById(R.id.sd_user);
            tv_search_user_name = (TextView) itemView.findViewById(R.id.tv_search_user_name);
            tv_search_user_video_count = (TextView) itemView.findViewById(R.id.tv_search_user_video_count);
            tv_search_fans_count = (TextView) itemView.findViewById(R.id.tv_search_fans_count);
            tv_live_search_user_lv = (TextView) itemView.findViewById(R.id.tv_live_search_user_lv);
            ll_user = (LinearLayout) itemView.findViewById(R.id.ll_user);
            iv_living = (ImageView) itemView.findViewById(R.id.iv_living);
            tv_user_living = (TextView) itemView.findViewById(R.id.tv_user_living);

        }
    }
}
