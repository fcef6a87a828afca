/*
 * Shows comments as rows with the author's avatar, a coloured name, the comment text and the time
 * it was posted. Names are coloured by author: the owner id given to the constructor gets one
 * colour, the logged-in user another, and anyone else the white colour resource. The same rule
 * colours the name in a "reply to" prefix. Blank placeholder entries are cleared instead of drawn.
 * Row clicks and long clicks go to the listener set through setOnItemClickLitener, which must be
 * set before rows bind, because those listeners are attached only during a bind.
 */
package qsbk.app.remix.ui.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.a.AppUtils;
import qsbk.app.remix.a.CommentTextUtils;
import qsbk.app.remix.a.TimeUtils;
import qsbk.app.remix.a.UserManager;
import qsbk.app.remix.model.Comment;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mAvatar;
        public TextView mNameTV;
        public TextView mCommentTV;
        public TextView mTimeTV;


        public ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            mNameTV = (TextView) itemView.findViewById(R.id.live_name);
            mCommentTV = (TextView) itemView.findViewById(R.id.comment);
            mTimeTV = (TextView) itemView.findViewById(R.id.time);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * The constructor replaces this with the caller's list, and getItemCount reads it without a
     * null check, so the list passed in must be non-null.
     */
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private Context context;
    /**
     * Compared against author and reply-target ids to choose a highlight colour.
     */
    private long mOwnerId = 0;


    private OnItemClickListener mOnItemClickLitener;

    public CommentAdapter(Context context, long ownerId, ArrayList<Comment> comments) {
        this.context = context;
        mOwnerId = ownerId;
        this.mComments = comments;
    }

    /**
     * The owner check runs before isSelf, so the owner colour wins when the owner is also the
     * logged-in user; for example, with owner 5 and logged-in user 5, id 5 gets the owner colour.
     */
    private int getColor(long userId) {
        if (mOwnerId == userId) return Color.parseColor("#fcbc0e");
        else if (isSelf(userId)) return Color.parseColor("#569aff");
        else return context.getResources().getColor(R.color.white);
    }

    /**
     * Reads UserManager's current user id at bind time, so a change of login shows only after rows
     * bind again.
     */
    private boolean isSelf(long userId) {
        return UserManager.getInstance().getUserId() == userId;
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items are inserted or removed before a
        // row.
        return position;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Comment comment = mComments.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        // An entry with zero id, zero time and no content counts as a blank. Its row is emptied of
        // what a recycled row showed before, and its author is never read.
        if (comment.id == 0 && comment.created_at == 0 && TextUtils.isEmpty(comment.content)) {
            AppUtils.loadAvatar(viewHolder.mAvatar, null);
            viewHolder.mNameTV.setText("");
            viewHolder.mCommentTV.setText("");
            viewHolder.mTimeTV.setText("");
            viewHolder.mAvatar.setOnClickListener(null);
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.itemView.setOnLongClickListener(null);
            return;
        }
        // Any entry that is not blank is expected to carry a non-null author.
        String avatarUrl = comment.author.headurl;
        AppUtils.loadAvatar(viewHolder.mAvatar, avatarUrl);
        viewHolder.mNameTV.setText(comment.author.name);
        // The colour is set on every bind, so a recycled row never keeps the previous author's
        // colour.
        viewHolder.mNameTV.setTextColor(getColor(comment.author.id));
        // Cleared first because the reply branch appends instead of setting; without this, a
        // recycled row would keep the old comment's text in front of the new one.
        viewHolder.mCommentTV.setText("");
        if (comment.reply_to != null && !TextUtils.isEmpty(comment.reply_to.name)) {
            String replyPrefix = AppController.getInstance().getString(R.string.comment_reply_to);
            // Built as prefix, name, then ": ". For example, a 2-character prefix with the name
            // "Ann" gives a span over [2,5), which colours only the name and not the prefix or
            // colon.
            SpannableString contentText = new SpannableString(replyPrefix + comment.reply_to.name + ": ");
            ForegroundColorSpan replyColor = new ForegroundColorSpan(getColor(comment.reply_to.id));
            // INCLUSIVE_EXCLUSIVE means text inserted at the span's start is coloured, while text
            // inserted at its end is not.
            contentText.setSpan(replyColor, replyPrefix.length(), replyPrefix.length() + comment.reply_to.name.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.mCommentTV.append(contentText);
            // The content goes through CommentTextUtils.getText, using the text view's current
            // text size, and is appended after the coloured prefix.
            viewHolder.mCommentTV.append(CommentTextUtils.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
        }
        else {
            viewHolder.mCommentTV.setText(CommentTextUtils.getText(comment.content, viewHolder.mCommentTV.getTextSize()));
        }
        viewHolder.mTimeTV.setText(TimeUtils.getTimePostStr(comment.created_at));
        viewHolder.mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author captured for this bind; the context must be an Activity for the
                // cast.
                AppUtils.toUserPage((Activity) context, comment.author);
            }
        });
        // Row listeners are attached only when a listener exists at bind time, and rows bound
        // earlier keep whatever they had before.
        if (mOnItemClickLitener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time rather than captured at bind time,
                    // so it reflects any moves since the bind.
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(viewHolder.itemView, pos);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = viewHolder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(viewHolder.itemView, pos);
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered for it.
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new ViewHolder(view);
    }

    public void setOnItemClickLitener(OnItemClickListener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
}
