/*
 * Shows a withdrawal history list: one header row with the total amount, followed by one row per
 * withdrawal record. getItemCount adds one slot for the header, and getItemViewType marks position
 * 0 as type 0 and every other position as type 1. onCreateViewHolder inflates a layout for each
 * type, and onBindViewHolder subtracts one from the position to index the record list. Each
 * record's timestamp string is parsed to choose a today, yesterday or month-day label. setTotal
 * replaces the header amount and redraws the list.
 */
package qsbk.app.pay.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import qsbk.app.pay.R;
import qsbk.app.pay.b.WithdrawRecord;

public class WithdrawRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as "0", but the constructor always overwrites it with the caller's value.
     */
    private String total = "0";
    /**
     * Kept as the caller's list, not a copy, and read on every count and bind, so the caller must
     * notify the adapter after changing it.
     */
    private ArrayList<WithdrawRecord> mItems;
    private Context context;

    public WithdrawRecordAdapter(ArrayList<WithdrawRecord> array, String total, Context context) {
        this.total = total;
        mItems = array;
        this.context = context;
    }

    /**
     * Expects "date time" with one space, e.g. a yyyy-MM-dd date part; characters 5 to 9 give
     * MM-dd. A date part shorter than 10 characters throws StringIndexOutOfBoundsException.
     */
    private String getDay(String time) {
        if (time == null) return null;
        String[] strs = time.split(" ");
        if (strs.length == 2) {

            return strs[0].substring(5, 10);
        }
        return null;
    }

    private String getTime(String time) {
        if (time == null) return null;
        String[] strs = time.split(" ");
        if (strs.length == 2) {
            // Drops the last three characters, so hh:mm:ss becomes hh:mm.
            return strs[1].substring(0, strs[1].length() - 3);
        }
        return null;
    }

    private String getYear(String time) {
        if (time == null) return null;
        String[] strs = time.split(" ");
        if (strs.length == 2) {
            // The first four characters of the date part, the year.
            return strs[0].substring(0, 4);
        }
        return null;
    }

    /**
     * Compares both days as formatted yyyy-MM-dd strings, so the time of day never affects the
     * result.
     */
    private boolean isToday(String time) {
        Date date = toDate(time);
        Date today = new Date();
        return date != null && dateFormater.get().format(today).equals(dateFormater.get().format(date));
    }

    private boolean isYestoday(String time) {
        Date date = toDate(time);
        Date today = new Date();
        // Calendar arithmetic rolls across month and year boundaries, so the first of a month
        // correctly maps back to the previous month's last day.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        today = calendar.getTime();
        return date != null && dateFormater.get().format(today).equals(dateFormater.get().format(date));
    }

    /**
     * DateFormat.parse reads only the leading yyyy-MM-dd and ignores the trailing time. Any
     * exception, from null or malformed input, yields null, which makes isToday and isYestoday
     * return false.
     */
    private Date toDate(String date) {
        Date d = null;
        try {
            d = dateFormater.get().parse(date);
        } catch (Exception e) {
        }
        return d;
    }

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty record list still shows the total.
        return mItems.size() + 1;
    }

    // position 0 is the header with the total, the rest are records
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeadViewHolder) {
            ((HeadViewHolder) holder).tv_total.setText(total + "元");
        } else if (holder instanceof RecordViewHolder) {
            RecordViewHolder viewHolder = (RecordViewHolder) holder;
            // Position 1 maps to record 0; this bounds check skips binding if the list shrank
            // without a notify.
            if ((position - 1) >= 0 && (position - 1) < mItems.size()) {
                WithdrawRecord item = mItems.get(position - 1);
                // Today is checked before yesterday, and anything else falls back to the MM-dd
                // label; the time text is the same in all three branches.
                if (isToday(item.withdraw_time)) {
                    viewHolder.tv_day.setText("今天");
                    viewHolder.tv_time.setText(getTime(item.withdraw_time));
                } else if (isYestoday(item.withdraw_time)) {
                    viewHolder.tv_day.setText("昨天");
                    viewHolder.tv_time.setText(getTime(item.withdraw_time));
                } else {
                    viewHolder.tv_day.setText(getDay(item.withdraw_time));
                    viewHolder.tv_time.setText(getTime(item.withdraw_time));
                }
                viewHolder.tv_money.setText(item.money + "元");
                // Status 0 and 1 share the pending colour and the record's own result text. Status
                // 2 shows a fixed failure string instead, and any other value uses the success
                // colour.
                if (item.status == 0) {
                    viewHolder.tv_result.setTextColor(context.getResources().getColor(R.color.pay_withdraw_pending));
                    viewHolder.tv_result.setText(item.result);
                } else if (item.status == 1) {
                    viewHolder.tv_result.setTextColor(context.getResources().getColor(R.color.pay_withdraw_pending));
                    viewHolder.tv_result.setText(item.result);
                } else if (item.status == 2) {
                    viewHolder.tv_result.setTextColor(context.getResources().getColor(R.color.pay_withdraw_fail));
                    viewHolder.tv_result.setText(context.getString(R.string.pay_withdraw_record_fail));
                } else {
                    viewHolder.tv_result.setTextColor(context.getResources().getColor(R.color.pay_withdraw_success));
                    viewHolder.tv_result.setText(item.result);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder t = null;
        if (type == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.pay_withdrawr_head_item, viewGroup, false);
            t = new HeadViewHolder(view);
        } else if (type == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.pay_withdraw_record_item, viewGroup, false);
            t = new RecordViewHolder(view);
        }

        // Only types 0 and 1 exist; any other type fails loudly here.
        if (t == null)
            throw new RuntimeException("there is no type that matches the type: " + type);
        return t;
    }

    public static class HeadViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_total;

        public HeadViewHolder(View view) {
            super(view);
            tv_total = (TextView) view.findViewById(R.id.tv_total);
        }
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_day;
        public TextView tv_time;
        public TextView tv_money;
        public TextView tv_result;

        public RecordViewHolder(View view) {
            super(view);
            tv_day = (TextView) view.findViewById(R.id.tv_day);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            tv_money = (TextView) view.findViewById(R.id.tv_money);
            tv_result = (TextView) view.findViewById(R.id.tv_result);
        }
    }

    public void setTotal(String total) {
        this.total = total;
        // This redraws every row, even though only the header text changes.
        notifyDataSetChanged();
    }
}
