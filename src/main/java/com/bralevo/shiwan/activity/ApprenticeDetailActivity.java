/*
 * Shows a paged, month-grouped list of apprentice records, starting from a first batch passed in
 * the intent and fetching further pages from the server as the user reaches the list footer.
 * loadApprentices runs the request on a worker thread, decrypts and parses the reply into
 * WithdrawRecord objects, and posts the outcome to handler as one of the STATE_ codes. handler
 * then runs addToGroups and refreshes the adapter on the UI thread. The footer also shows the load
 * state: while its loading row is visible, loadMore may fetch, and after an error its text becomes
 * a tap-to-retry button. isLoading keeps at most one request in flight.
 */
package com.bralevo.shiwan.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.RecordGroup;
import com.bralevo.shiwan.model.WithdrawRecord;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.TitleBar;
import com.bralevo.shiwan.widget.BaseGroupAdapter;
import com.bralevo.shiwan.widget.PinnedHeaderListView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprenticeDetailActivity extends BaseFragmentActivity implements PinnedHeaderListView.FootViewListener {

    /**
     * Message codes for handler; loadApprentices sends them from the worker thread, and handling
     * any of them clears isLoading.
     */
    private static final int STATE_ERROR = 0;
    private static final int STATE_NO_MORE = 1;
    private static final int STATE_LOADED = 2;
    private LinearLayout loadingLayout;
    private TextView noMoreText;
    /**
     * Month groups in the order their first record arrived; groupMap indexes the same RecordGroup
     * objects by their year-month key, so later records join an existing group instead of creating
     * a duplicate.
     */
    private ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
    private Map<String, RecordGroup> groupMap = new HashMap<>();
    private PinnedHeaderListView listView;
    private ApprenticeAdapter adapter;
    /**
     * Set when a request starts and cleared by every handler message, so scrolling and retry taps
     * cannot start overlapping requests.
     */
    private boolean isLoading;
    /**
     * 1-based position of the next record to ask for; it advances by the number of records each
     * page returns, e.g. 10 records from the intent give 11, and a further full page of 10 gives
     * 21.
     */
    public int beginNum = 1;
    /**
     * Records asked for per request; a reply with fewer records than this marks the end of the
     * list.
     */
    public int pageSize = 10;
    /**
     * Returns at once while a request is running; otherwise fetches the next page on a new thread,
     * and every UI change goes through handler.
     */
    private void loadApprentices() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = buildUrl();
                Logger.info("getApprenticeDetail url", url);
                if (url == null) {
                    return;
                }
                try {
                    String response = HttpUtils.get(url);
                    if (!TextUtils.isEmpty(response)) {
                        Logger.info("getApprenticeDetail onResponse", response);
                        // The reply is URL-decoded before decryption, the reverse of how buildUrl
                        // encodes the request.
                        response = URLDecoder.decode(response, "utf-8");
                        JSONArray array = new JSONArray(AesCipher.decrypt(response));
                        Logger.info("getApprenticeDetail onResponse", array.toString());
                        if (array.length() > 0) {
                            ArrayList<WithdrawRecord> datas = new ArrayList<WithdrawRecord>();
                            int length = array.length();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                WithdrawRecord data = new WithdrawRecord();
                                // time is multiplied by 1000, treating it as seconds and giving
                                // milliseconds, e.g. 1500000000 becomes 1500000000000.
                                data.time = object.optLong("time") * 1000;
                                data.name = object.optString("name");
                                data.income = MoneyUtil.format(object.optDouble("price"));
                                data.info = object.optString("info");
                                data.avatar = object.optString("avatar");
                                data.state = object.optInt("state");
                                // addToGroups later overwrites this with the month-day form shown
                                // in each row.
                                data.date = DateUtils.formatFullDateTime(data.time);
                                datas.add(data);
                            }
                            // beginNum advances here on the worker thread, before the records
                            // reach the UI, so the next request starts after this page.
                            beginNum += length;
                            // The adapter shares the groups, so they are filled on the UI thread (STATE_LOADED).
                            if (length < pageSize) {
                                // Both messages go to the same handler in send order, so the
                                // no-more footer set by STATE_NO_MORE replaces the loading row
                                // that STATE_LOADED shows; a 7-record page with pageSize 10 ends
                                // with the records listed and the no-more text visible.
                                handler.obtainMessage(STATE_LOADED, datas).sendToTarget();
                                handler.sendEmptyMessage(STATE_NO_MORE);
                            } else {
                                handler.obtainMessage(STATE_LOADED, datas).sendToTarget();
                            }
                        } else {
                            // An empty array means the previous page was the last one.
                            handler.sendEmptyMessage(STATE_NO_MORE);
                        }
                    } else {
                        // An empty body, or any exception from decoding, decryption or JSON
                        // parsing, shows the retry footer.
                        handler.sendEmptyMessage(STATE_ERROR);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(STATE_ERROR);
                }
            }
        }).start();
    }
    /**
     * The common params plus begin_num and end_num are serialized as JSON, encrypted with
     * AesCipher and URL-encoded into the info query value. If any step throws, the URL with an
     * empty info value is returned.
     */
    private String buildUrl() {
        String url = "http://api.service.example/api2/appren_list?info=";
        try {
            JSONObject params = CommonParams.buildCommonParams(context);
            params.put("begin_num", beginNum);
            params.put("end_num", pageSize);
            url = "http://api.service.example/api2/appren_list?info=" + URLEncoder.encode(AesCipher.encrypt(params.toString()), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    /**
     * Adds the footer holding the loading row and the no-more text, and registers this activity's
     * loadMore as the list's footer listener; handler relies on both views existing.
     */
    private void initFooter() {
        View footLayout = LayoutInflater.from(context).inflate(R.layout.layout_buttom_loading_view, null);
        loadingLayout = (LinearLayout) footLayout.findViewById(R.id.ll_bottom_loading);
        noMoreText = (TextView) footLayout.findViewById(R.id.tv_no_more);
        listView.addFooterView(footLayout);
        listView.setShowFootViewListener(this);
    }
    /**
     * Created on the main thread with the activity, so handleMessage runs there and may touch
     * views and the group lists.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATE_ERROR:
                    isLoading = false;
                    // The footer text becomes a retry prompt and is enabled, so the click listener
                    // set in initViews can call loadApprentices again.
                    loadingLayout.setVisibility(View.GONE);
                    noMoreText.setVisibility(View.VISIBLE);
                    noMoreText.setText(R.string.network_error_retry);
                    noMoreText.setEnabled(true);
                    break;
                case STATE_NO_MORE:
                    isLoading = false;
                    loadingLayout.setVisibility(View.GONE);
                    noMoreText.setVisibility(View.VISIBLE);
                    noMoreText.setText(R.string.no_more);
                    // Disabled, so tapping the no-more text starts no request.
                    noMoreText.setEnabled(false);
                    break;
                case STATE_LOADED:
                    isLoading = false;
                    // addToGroups changes the activity's groups; setGroups copies them into the
                    // adapter's own list and redraws. This picks up new month groups as well as
                    // records added to existing ones.
                    addToGroups((ArrayList<WithdrawRecord>) msg.obj);
                    adapter.setGroups(groups);
                    // Showing the loading row is what lets loadMore fetch the next page.
                    loadingLayout.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Groups the records by month into the groups the adapter shows; runs on the UI thread.
     */
    private void addToGroups(ArrayList<WithdrawRecord> datas) {
        // Each record goes into the group for its year-month key. Records from the same month fall
        // into one group, and a record from a new month opens a group appended after the existing
        // ones, titled by formatRelativeMonth.
        for (int i = 0; i < datas.size(); i++) {
            WithdrawRecord data = datas.get(i);
            data.date = DateUtils.formatMonthDay(data.time);
            String key = DateUtils.formatYearMonth(data.time);
            RecordGroup group = groupMap.get(key);
            if (group != null) {
                group.records.add(data);
            } else {
                group = new RecordGroup();
                group.title = DateUtils.formatRelativeMonth(data.time);
                group.records.add(data);
                groupMap.put(key, group);
                groups.add(group);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up the list by id.
        setContentView(R.layout.activity_apprentice_detail);
        TitleBar.setTitleWithBack(activity, R.string.activity_apprentice_detail);
    }
    @Override
    public void initViews() {
        listView = (PinnedHeaderListView) findViewById(R.id.lv_apprentices);
        initFooter();
        // The first page comes from the caller as the serializable extra "list"; its size sets
        // beginNum, so the server is asked for the records after it.
        ArrayList<WithdrawRecord> items = (ArrayList<WithdrawRecord>) getIntent().getSerializableExtra("list");
        beginNum = items.size() + 1;
        addToGroups(items);
        adapter = new ApprenticeAdapter(context, groups);
        listView.setAdapter(adapter);
        // The text only reacts while enabled, which handler sets after an error.
        noMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadApprentices();
            }
        });
    }
    @Override
    public void loadMore() {
        // Fetches only while the loading row is shown and no request runs. After an error or the
        // end of data the row is hidden, so only the retry tap can start a new request.
        if (loadingLayout.getVisibility() == View.VISIBLE && !isLoading) {
            loadApprentices();
        }
    }
    /**
     * Two-level adapter over RecordGroup headers and their WithdrawRecord rows. It keeps its own
     * copy of the list, so new groups appear only after setGroups. Records added to a group it
     * already holds appear on the next redraw, because the group objects are shared.
     */
    private class ApprenticeAdapter extends BaseGroupAdapter {
        private ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
        private LayoutInflater inflater;
        private Context context;
        public ApprenticeAdapter(Context context, ArrayList<RecordGroup> datas) {
            this.context = context;
            groups.clear();
            groups.addAll(datas);
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getGroupCount() {
            return groups.size();
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).records.size();
        }
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).records.get(childPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are the position within the group, so they repeat across groups.
            return childPosition;
        }
        @Override
        public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
            // Views are inflated only when no recycled view is given; otherwise the holder stored
            // as the tag is reused.
            GroupViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.listview_group_apprentice, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            RecordGroup group = groups.get(groupPosition);
            holder.titleView.setText(group.title);
            return convertView;
        }
        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.listview_item_apprentice, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.incomeView = (TextView) convertView.findViewById(R.id.tv_income);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            WithdrawRecord data = (WithdrawRecord) getChild(groupPosition, childPosition);
            holder.nameView.setText(data.name);
            holder.dateView.setText(data.date);
            // The income text fills the add_income string with the formatted price; the state view
            // shows the info text, not the numeric state.
            holder.incomeView.setText(context.getResources().getString(R.string.add_income, data.income));
            holder.stateView.setText(data.info);
            // Glide loads the avatar URL into the image view on every bind, including recycled
            // rows.
            Glide.with(context).load(data.avatar).into(holder.avatarView);
            return convertView;
        }
        public void setGroups(ArrayList<RecordGroup> groups) {
            this.groups.clear();
            this.groups.addAll(groups);
            notifyDataSetChanged();
        }
        class GroupViewHolder {
            private TextView titleView;
        }
        class ChildViewHolder {
            private ImageView avatarView;
            private TextView nameView;
            private TextView dateView;
            private TextView incomeView;
            private TextView stateView;
        }
    }
}
