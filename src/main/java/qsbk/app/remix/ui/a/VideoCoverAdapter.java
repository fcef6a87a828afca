/*
 * Shows a row of frame thumbnails from the video being published, so that one can be picked as its
 * cover. A bind looks up the position in a shared cache and queues it on a miss. A worker thread
 * takes positions from the queue, asks the activity for the frame at a time proportional to the
 * position, and stores it as a soft reference. It then posts notifyItemChanged, so the next bind
 * finds the bitmap. The worker starts 500 ms after construction and stops looping after
 * closeThread sets the close flag. A click reports the position and its matching time to the
 * listener.
 */
package qsbk.app.remix.ui.a;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import qsbk.app.core.d.ScreenUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.video.VideoPublishActivity;

public class VideoCoverAdapter extends RecyclerView.Adapter<VideoCoverAdapter.CoverViewHolder> {

    public static class CoverViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;

        public CoverViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_image);
            ViewGroup.LayoutParams lp = mImage.getLayoutParams();
            // mItemWidth is static and set in the adapter's constructor, which runs before any
            // holder is created; the most recently built adapter sets it for every instance.
            lp.width = mItemWidth;
            mImage.setLayoutParams(lp);
        }
    }

    private class CoverThread extends Thread {

        @Override
        public void run() {
            super.run();

            // Interrupting only wakes a blocked take(), or makes the next take() throw. The catch
            // below clears the interrupt flag, so the loop keeps running unless isClose() is true.
            while (!isClose()) {
                try {
                    // Blocks until a position is queued; while it waits, an interrupt makes it
                    // throw InterruptedException.
                    final int pos = mQueue.take();

                    // The cache is checked again because one position can be queued several times
                    // before its frame arrives, and repeats must not decode it twice.
                    Bitmap b = getBitmapFromCache(pos);
                    if (b == null || b.isRecycled()) {
                        // The multiplication is done in long: with position 3, duration 10000 and
                        // 10 items this gives 3000.
                        long onTime = pos * mDuration / getItemCount();
                        // Frames are requested at a third of the cell's width and height, keeping
                        // the cached bitmaps small.
                        b = mActivity.getOnTimeCoverThumb(onTime, mItemWidth / 3, mItemHeight / 3);
                    }

                    if (b != null) {
                        synchronized (VideoCoverAdapter.this) {
                            mCachedBitmap.put(String.valueOf(pos), new SoftReference<Bitmap>(b));
                        }

                        // notifyItemChanged must run on the thread that owns mHandler, which is
                        // the thread that built the adapter.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(pos);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    // After an OutOfMemoryError the position stays uncached, and the loop goes on
                    // to the next position; the next bind queues it again.
                    e.printStackTrace();
                    System.gc();
                }
            }
        }
    }

    private static int mItemWidth;
    private static int mItemHeight;

    /**
     * Set from defaultCover; nothing in this class changes it afterwards.
     */
    private int mSelectedItem;

    private VideoPublishActivity mActivity;

    private boolean isClose = false;
    private long mDuration;
    private ArrayBlockingQueue<Integer> mQueue;
    private Handler mHandler;
    private int mItemSize;
    private CoverThread mThread;

    private AdapterView.OnItemClickListener mListener;
    private Map<String, SoftReference<Bitmap>> mCachedBitmap = new HashMap<>();

    public VideoCoverAdapter(VideoPublishActivity activity, int itemSize, long duration, int defaultCover) {
        mActivity = activity;
        mItemSize = itemSize;
        mDuration = duration;
        mSelectedItem = defaultCover;

        // Screen width minus 12 dp on each side, shared among the items: 1080 px at 3x density
        // with 8 items gives (1080 - 72) / 8 = 126 px.
        mItemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(12) * 2) / mItemSize;
        mItemHeight = ScreenUtils.dp2Px(100);

        // itemSize must be positive, because it is a divisor above and the queue capacity here.
        // A position offered to a full queue is dropped; the next bind queues it again.
        mQueue = new ArrayBlockingQueue<>(mItemSize * 10, true);
        mThread = new CoverThread();
        mHandler = new Handler();
        // The Handler is created on the constructing thread's Looper, so the adapter must be built
        // on a thread that has one, such as the UI thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThread.start();
            }
        }, 500);
    }

    // The cache is shared with the worker thread, so it is read and changed under this adapter's
    // lock.
    @Nullable
    private synchronized Bitmap getBitmapFromCache(int position) {
        // Returns null when there is no entry, when the soft reference was cleared by the
        // collector, or when the bitmap was recycled.
        Bitmap b = null;
        if (mCachedBitmap.containsKey(String.valueOf(position))) {
            SoftReference<Bitmap> reference = mCachedBitmap.get(String.valueOf(position));
            if (reference != null)
                b = reference.get();
        }

        if (b != null && b.isRecycled()) {
            b = null;
        }

        return b;
    }

    /**
     * Recycles every cached bitmap that is still alive and empties the map; the interrupt wakes a
     * waiting worker, which loops again unless the adapter is closed.
     */
    public synchronized void clearCachedCoverBitmaps() {
        if (mCachedBitmap != null) {
            for (String key : mCachedBitmap.keySet()) {
                SoftReference<Bitmap> reference = mCachedBitmap.get(key);
                if (reference != null) {
                    Bitmap b = reference.get();
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                    reference.clear();
                }
            }

            mCachedBitmap.clear();
        }

        if (mThread != null)
            mThread.interrupt();
    }

    public synchronized void closeThread() {
        try {
            // The flag is set before the interrupt, so the worker sees it when it is woken and
            // leaves its loop.
            setClose(true);
            mThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enqueue(int position) {
        // offer, not a put that would hold the UI thread while the worker is not taking
        mQueue.offer(position);
    }

    @Override
    public int getItemCount() {
        return mItemSize > 0 ? mItemSize : 0;
    }

    public int getItemHeight() {
        return mItemHeight;
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public boolean isClose() {
        return isClose;
    }

    /**
     * True once the queue is empty, which includes the time while the worker is still fetching the
     * last position it took.
     */
    public boolean isCoverLoadFinished() {
        return mQueue.isEmpty();
    }

    @Override
    public void onBindViewHolder(CoverViewHolder holder, final int position) {
        // On a miss, null is still passed to setImageBitmap, which clears any frame left in a
        // recycled holder until the worker fills this position.
        Bitmap b = getBitmapFromCache(position);
        if (b == null) {
            enqueue(position);
        }

        holder.mImage.setImageBitmap(b);
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Uses the same formula as the worker, so the reported time matches the frame
                    // shown in the cell.
                    long onTime = position * mDuration / getItemCount();
                    mListener.onItemClick(null, v, position, onTime);
                }
            }
        });
    }

    @Override
    public CoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_video_cover, parent, false);
        return new CoverViewHolder(view);
    }

    public void refreshCover() {
        // Clearing first means that every row rebound by notifyDataSetChanged misses the cache and
        // queues its position again.
        clearCachedCoverBitmaps();
        notifyDataSetChanged();
    }

    public void setClose(boolean close) {
        isClose = close;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

}
