package qsbk.app.remix.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.d.CoreUtils;
import qsbk.app.remix.R;
import qsbk.app.ye.videotools.a.q;

/**
 * A filter a clip can be published with: its name as shown and its key (remark), which the draft
 * keeps and the editor gets.
 */
public class VideoFilterData {

    public String name;
    public String remark;

    private VideoFilterData(String name, String remark) {
        this.name = name;
        this.remark = remark;
    }

    public static List<VideoFilterData> getSupportFilterList() {
        Context context = CoreUtils.getInstance().getAppContext();
        String[] names = context.getResources().getStringArray(R.array.video_filter_names);
        String[] keys = context.getResources().getStringArray(R.array.video_filter_keys);
        List<VideoFilterData> list = new ArrayList<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            list.add(new VideoFilterData(names[i], keys[i]));
        }
        return list;
    }

    public static q getFilter(Context context, String name) {
        return new q(name);
    }
}
