/*
 * Shows the user's income history as a paged list grouped under month headers, fetching each page
 * over HTTP on a worker thread. loadData builds an encrypted request from buildUrl, then decrypts
 * and parses the reply off the UI thread. It then posts one of three messages to handler, which
 * merges items into groups and switches between the list, the empty view and the footer states.
 * isLoading, beginNum and the group collections are shared by these steps; isLoading keeps at most
 * one fetch running and is cleared only in handler. Further pages come from loadMore when the list
 * reaches its footer, or from taps on the retry texts.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.DetailGroup;
import com.bralevo.shiwan.model.DetailItem;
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

public class IncomeDetailActivity extends BaseFragmentActivity implements View.OnClickListener, PinnedHeaderListView.FootViewListener {

    /**
     * Message codes posted from the fetch thread to handler: MSG_ERROR on failure, MSG_NO_MORE
     * when the server has no further items, MSG_LOADED with an ArrayList<DetailItem> in obj.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_NO_MORE = 1;
    private static final int MSG_LOADED = 2;

    private PinnedHeaderListView listView;
    private TextView emptyView;
    private TextView noMoreText;
    private LinearLayout loadingFooter;
    private ProgressBar loadingProgress;
    private IncomeDetailAdapter adapter;
    /**
     * groups keeps month groups in the order they were first seen. groupMap finds those same group
     * objects by year-month key, so a later page appends to an existing month instead of adding a
     * duplicate header.
     */
    private ArrayList<DetailGroup> groups = new ArrayList<>();
    private Map<String, DetailGroup> groupMap = new HashMap<>();
    /**
     * beginNum is the 1-based position of the next item to request and grows by the count of each
     * page received. pageSize is sent with every request, and a shorter page means the end was
     * reached. Example: pages of 10 then 4 items move beginNum from 1 to 11 to 15.
     */
    public int beginNum = 1;
    public int pageSize = 10;

    private boolean isLoading;

    /**
     * Built with the no-argument constructor while the activity is created, so it runs on the main
     * thread's Looper; every view change and every write to groups happens here, not on the fetch
     * thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any reply ends the full-screen spinner, which the empty-view retry tap shows again.
            loadingProgress.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLoading = false;
                    // With nothing shown yet, the error fills the screen as a tappable retry text
                    // with no picture. Otherwise the rows stay and the footer text becomes the
                    // retry, which onClick handles.
                    if (groups.size() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(R.string.network_error_retry);
                        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        emptyView.setEnabled(true);
                    } else {
                        loadingFooter.setVisibility(View.GONE);
                        noMoreText.setVisibility(View.VISIBLE);
                        noMoreText.setText(R.string.network_error_retry);
                        noMoreText.setEnabled(true);
                    }
                    break;
                case MSG_NO_MORE:
                    isLoading = false;
                    // No data at all shows the empty-income picture. In both branches the text is
                    // disabled, so a tap on it delivers no click and sends no request.
                    if (groups.size() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(R.string.no_income);
                        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_income, 0, 0);
                        emptyView.setEnabled(false);
                    } else {
                        loadingFooter.setVisibility(View.GONE);
                        noMoreText.setVisibility(View.VISIBLE);
                        noMoreText.setText(R.string.no_more);
                        noMoreText.setEnabled(false);
                    }
                    break;
                case MSG_LOADED:
                    isLoading = false;
                    // Each item goes into the group for its year-month key, and a new group takes
                    // a relative month title from its first item. The row date set on the fetch
                    // thread is replaced here by the month-day form, so that is what getChildView
                    // shows.
                    ArrayList<DetailItem> items = (ArrayList<DetailItem>) msg.obj;
                    for (int i = 0; i < items.size(); i++) {
                        DetailItem detailItem = items.get(i);
                        detailItem.date = DateUtils.formatMonthDay(detailItem.time);
                        String monthStr = DateUtils.formatYearMonth(detailItem.time);
                        DetailGroup group = groupMap.get(monthStr);
                        if (group != null) {
                            group.details.add(detailItem);
                        } else {
                            group = new DetailGroup();
                            group.title = DateUtils.formatRelativeMonth(detailItem.time);
                            group.details.add(detailItem);
                            groupMap.put(monthStr, group);
                            groups.add(group);
                        }
                    }
                    // The adapter keeps its own list, so groups must be handed to it again after
                    // each merge for the new rows to appear.
                    adapter.setGroups(groups);
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // Showing the loading footer re-arms loadMore for the next page; a following
                    // MSG_NO_MORE hides it again.
                    loadingFooter.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void loadData() {
        // Only the UI thread reads or sets isLoading here. The flag stays true until handler
        // processes one of the three messages, so overlapping scroll and tap triggers produce a
        // single request.
        if (!isLoading) {
            isLoading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = buildUrl();
                    Logger.info("getIncomeDetail url", url);
                    if (url != null) {
                        try {
                            String result = HttpUtils.get(url);
                            if (!TextUtils.isEmpty(result)) {
                                Logger.info("getIncomeDetail onResponse", result);
                                // The body is URL-decoded, passed through AesCipher.decrypt and
                                // then parsed as JSON. An empty body, a failed decrypt or bad JSON
                                // all end in MSG_ERROR below.
                                JSONObject json = new JSONObject(AesCipher.decrypt(URLDecoder.decode(result, "utf-8")));
                                Logger.info("getIncomeDetail onResponse", json.toString());
                                JSONArray itemArray = json.optJSONArray("item_detail");
                                if (itemArray != null && itemArray.length() > 0) {
                                    ArrayList<DetailItem> items = new ArrayList<>();
                                    int length = itemArray.length();
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        JSONObject jsonObject = itemArray.optJSONObject(i);
                                        DetailItem item = new DetailItem();
                                        // task_time is multiplied by 1000, turning seconds into
                                        // the milliseconds used for date formatting.
                                        item.time = jsonObject.optLong("task_time") * 1000;
                                        item.price = MoneyUtil.format(jsonObject.optDouble("task_price"));
                                        item.name = jsonObject.optString("task_name");
                                        item.iconUrl = jsonObject.optString("task_icon");
                                        item.date = DateUtils.formatFullDateTime(item.time);
                                        items.add(item);
                                    }
                                    // beginNum is advanced here on the worker thread, before
                                    // handler runs, so the next request starts after this page.
                                    beginNum += length;
                                    // The adapter shares the groups, so they are filled on the UI thread (MSG_LOADED).
                                    if (length < pageSize) {
                                        // A short page posts MSG_LOADED before MSG_NO_MORE, and
                                        // handler processes them in that order. The footer shown
                                        // by the first message is then hidden by the second, so
                                        // loadMore stops asking. Example: with pageSize 10 and 4
                                        // items received, both messages are sent.
                                        handler.obtainMessage(MSG_LOADED, items).sendToTarget();
                                        handler.sendEmptyMessage(MSG_NO_MORE);
                                    } else {
                                        handler.obtainMessage(MSG_LOADED, items).sendToTarget();
                                    }
                                } else {
                                    // An empty or missing item_detail array counts as the end of
                                    // the data, not as an error.
                                    handler.sendEmptyMessage(MSG_NO_MORE);
                                }
                                // Returning skips the error post below, which is reached only on
                                // an empty body or an exception.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(MSG_ERROR);
                }
            }).start();
        }
    }

    private String buildUrl() {
        // The request travels in the info query parameter: the common parameters plus begin_num
        // and end_num as JSON, encrypted by AesCipher and then URL-encoded. end_num carries
        // pageSize, the count per page. If building fails, the exception is only printed and the
        // bare prefix is returned.
        String url = "http://api.taskapp.example/api2/moeny_income_list?info=";
        try {
            JSONObject jsonObject = CommonParams.buildCommonParams(context);
            jsonObject.put("begin_num", beginNum);
            jsonObject.put("end_num", pageSize);
            url += URLEncoder.encode(AesCipher.encrypt(jsonObject.toString()), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_detail);
        TitleBar.setTitleWithBack(activity, R.string.activity_income_detail);
    }

    private void initFooter() {
        // The footer holds both the loading row and the no-more/retry text, and the handler shows
        // only one of them at a time.
        View layout = LayoutInflater.from(context).inflate(R.layout.layout_buttom_loading_view, null);
        loadingFooter = (LinearLayout) layout.findViewById(R.id.ll_bottom_loading);
        noMoreText = (TextView) layout.findViewById(R.id.tv_no_more);
        listView.addFooterView(layout);
        // Registers this activity as the list's FootViewListener, through which loadMore is
        // called.
        listView.setShowFootViewListener(this);
    }

    @Override
    public void initViews() {
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progressbar);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        listView = (PinnedHeaderListView) findViewById(R.id.lv_income);
        // initFooter needs listView set and creates noMoreText, so it must run before the
        // listeners below; the first page is requested only once everything is wired.
        initFooter();
        adapter = new IncomeDetailAdapter(context, groups);
        listView.setAdapter(adapter);

        noMoreText.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        loadData();
    }

    @Override
    public void loadMore() {
        // Loads only while the footer's loading row is showing. After the end of data or an error
        // that row is hidden, so scrolling alone sends no request until a retry tap.
        if (loadingFooter.getVisibility() == View.VISIBLE && !isLoading) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_no_more:
                // Tapping the footer retry swaps back to the loading row before fetching again
                // from the current beginNum.
                noMoreText.setVisibility(View.GONE);
                loadingFooter.setVisibility(View.VISIBLE);
                if (!isLoading) {
                    loadData();
                }
                break;
            case R.id.tv_empty:
                // Tapping the full-screen retry shows the central spinner in its place.
                loadingProgress.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (!isLoading) {
                    loadData();
                }
                break;
        }
    }

    /**
     * Two-level adapter: each DetailGroup is a month header and its details are the rows. It
     * copies the group list it is given but not the groups themselves, so their details lists are
     * the same objects handler fills.
     */
    private class IncomeDetailAdapter extends BaseGroupAdapter {
        private ArrayList<DetailGroup> groups = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;

        public IncomeDetailAdapter(Context context, ArrayList<DetailGroup> groups) {
            this.context = context;
            this.groups.clear();
            this.groups.addAll(groups);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).details.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).details.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are the position within a group, so the same id repeats across groups.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                holder = new ItemViewHolder();
                convertView = layoutInflater.inflate(R.layout.listview_item_income, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.incomeView = (TextView) convertView.findViewById(R.id.tv_income);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            DetailItem detailItem = (DetailItem) getChild(groupPosition, childPosition);
            holder.nameView.setText(detailItem.name);
            holder.dateView.setText(detailItem.date);
            holder.incomeView.setText(context.getResources().getString(R.string.add_income, detailItem.price));
            // A missing icon URL shows the built-in picture; otherwise Glide loads the image into
            // the reused ImageView.
            if (TextUtils.isEmpty(detailItem.iconUrl)) {
                holder.avatarView.setImageResource(R.drawable.ic_take_detail);
            } else {
                Glide.with(context)
                        .load(detailItem.iconUrl)
                        .into(holder.avatarView);
            }
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                holder = new GroupViewHolder();
                convertView = layoutInflater.inflate(R.layout.listview_group_income, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            DetailGroup group = groups.get(groupPosition);
            holder.titleView.setText(group.title);
            return convertView;
        }

        /**
         * Replaces the adapter's copy with the given list and redraws the rows.
         */
        public void setGroups(ArrayList<DetailGroup> groups) {
            this.groups.clear();
            this.groups.addAll(groups);
            notifyDataSetChanged();
        }

        class GroupViewHolder {
            private TextView titleView;
        }

        class ItemViewHolder {
            private TextView nameView;
            private TextView dateView;
            private TextView incomeView;
            private ImageView avatarView;
        }
    }

}
