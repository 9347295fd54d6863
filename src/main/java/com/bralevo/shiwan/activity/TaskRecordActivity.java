/*
 * Shows the user's task history as a list with pinned group headers: locally stored unfinished
 * tasks come first, and server records are paged in after them, grouped by month. initViews builds
 * the footer, reads the unfinished group from the database, creates the adapter and requests the
 * first page. loadRecords fetches each page on a worker thread and hands the parsed items to
 * handler. handler groups them on the UI thread and switches among the list, the empty text and
 * the footer states. The loading flag, beginNum, groups and groupMap are shared across these
 * steps, and loadMore or a tap on a retry text asks for the next page.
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
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.model.ItemGroup;
import com.bralevo.shiwan.model.TaskItem;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskRecordActivity
        extends BaseFragmentActivity implements View.OnClickListener, PinnedHeaderListView.FootViewListener {

    /**
     * Message codes sent from the loading thread to handler; every case clears loading and decides
     * which of the list, the empty text or the footer row is visible.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_EMPTY = 1;
    private static final int MSG_SUCCESS = 2;

    private PinnedHeaderListView recordList;
    private TextView emptyText;
    private TextView noMoreText;

    private RecordAdapter adapter;

    /**
     * Ordered groups shown by the list. The unfinished group, when present, is always first
     * because initUncomplete runs before any page can arrive. Changes reach the adapter only
     * through setData, since the adapter keeps its own list.
     */
    private ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
    /**
     * Maps a year-month key to its group, so a later page that continues a month appends to that
     * group instead of adding a second header. The unfinished group is never put here.
     */
    private Map<String , ItemGroup> groupMap = new HashMap<String, ItemGroup>();
    private LinearLayout footerLoadingView;
    /**
     * True from the moment loadRecords starts a request until handler processes the reply; it
     * blocks overlapping requests. It is set and cleared only on the UI thread.
     */
    private boolean loading;
    private ProgressBar loadingBar;

    /**
     * 1-based position of the next record to request, advanced by the number of tasks each page
     * returns: 1 at first, 11 after a full page of 10, 18 after a further page of 7.
     */
    public int beginNum = 1;
    /**
     * Sent as end_num, and a page with fewer tasks than this is taken as the last one.
     */
    public int pageSize = 10;

    //初始化时同步读取「未完成」的记录
    private void initUncomplete() {
        // Runs on the UI thread before the adapter copies groups; a null or empty result adds no
        // group, so a user without unfinished tasks sees only server records.
        List<TaskItem> items = TaskDbUtils.getActiveTaskItems(context);
        if (items != null && items.size() > 0) {
            ItemGroup uncomplete = new ItemGroup();
            uncomplete.title = "未完成";
            uncomplete.items = items;
            groups.add(uncomplete);
        }
    }

    @Override
    public void initViews() {
        recordList = (PinnedHeaderListView) findViewById(R.id.lv_records);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);

        // The order matters: the footer must exist before noMoreText gets its listener, and the
        // unfinished group must already be in groups when the adapter copies the list.
        initFooter();
        initUncomplete();
        adapter = new RecordAdapter(context, groups);
        recordList.setAdapter(adapter);
        noMoreText.setOnClickListener(this);
        emptyText.setOnClickListener(this);
        // Starts the first page; until handler gets the reply, the list shows only what came from
        // the database.
        loadRecords();
    }

    /**
     * Adds the footer that holds the loading row and the no-more or retry text, and registers this
     * activity so the list calls loadMore when the footer comes into view.
     */
    private void initFooter() {
        View footView = LayoutInflater.from(context).inflate(
                R.layout.layout_buttom_loading_view, null);
        footerLoadingView = (LinearLayout) footView.findViewById(R.id.ll_bottom_loading);
        noMoreText = (TextView) footView.findViewById(R.id.tv_no_more);
        recordList.addFooterView(footView);
        recordList.setShowFootViewListener(this);
    }

    /**
     * Resumes the stored task for the item's package by its status: 5 starts it again through the
     * task controller, 3 installs the package with tracking. Any other status, or no stored task,
     * does nothing, and the activity closes in every case.
     */
    private void handleTaskClick(TaskItem item) {
        AppTask task = TaskDbUtils.queryTask(context, item.packageName);
        if (task != null) {
            if (task.status == 5) {
                KoalaApplication.getInstance().getTaskController().startTask(context, task);
            } else if (task.status == 3) {
                AppUpdateDownloader.installAndTrack(context, item.taskId, item.packageName, item.downloadUrl);
            }
        }
        finish();
    }

    /**
     * The loading row is visible only after a full page, because the error and end states hide it.
     * So automatic paging stops after an error or the last page until the user taps the footer
     * text.
     */
    @Override
    public void loadMore() {
        if (footerLoadingView.getVisibility() == View.VISIBLE && !loading) {
            loadRecords();
        }
    }

    /**
     * Created on the UI thread, so every message runs there; all changes to groups, groupMap and
     * the views happen here and not on the worker thread. The progress bar is hidden for every
     * message, including the first reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingBar.setVisibility(View.GONE);
            switch (msg.what) {

                case MSG_ERROR:
                    loading = false;
                    // With nothing shown yet, the error replaces the whole list with a tappable
                    // retry text. Otherwise the footer turns into a tappable retry line, and the
                    // records already loaded stay visible.
                    if (groups.size() == 0) {
                        recordList.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.network_error_retry);
                        emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        emptyText.setEnabled(true);
                    } else {
                        footerLoadingView.setVisibility(View.GONE);
                        noMoreText.setVisibility(View.VISIBLE);
                        noMoreText.setText(R.string.network_error_retry);
                        noMoreText.setEnabled(true);
                    }
                    break;

                case MSG_EMPTY:
                    loading = false;
                    // Same split as the error case, but the text cannot be tapped: an empty
                    // history shows an icon, and a list that has run out shows the no-more line.
                    if (groups.size() == 0) {
                        recordList.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.task_record_empty);
                        emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_record, 0, 0);
                        emptyText.setEnabled(false);
                    } else {
                        footerLoadingView.setVisibility(View.GONE);
                        noMoreText.setVisibility(View.VISIBLE);
                        noMoreText.setText(R.string.no_more);
                        noMoreText.setEnabled(false);
                    }
                    break;

                case MSG_SUCCESS:
                    loading = false;
                    // The list built by the worker thread, which returns right after sending it.
                    ArrayList<TaskItem> items = (ArrayList<TaskItem>) msg.obj;
                    for (int i = 0; i < items.size(); i ++) {
                        TaskItem item = items.get(i);
                        // time is in milliseconds. date is the row text, and the year-month string
                        // is the grouping key. Two items from the same month share one group,
                        // while an item from another month creates a new group, titled by
                        // formatRelativeMonth and appended after the existing ones, so group order
                        // follows the server's order.
                        item.date = DateUtils.formatMonthDayTime(item.time);
                        String year_month = DateUtils.formatYearMonth(item.time);
                        ItemGroup group = groupMap.get(year_month);
                        if (group != null) {
                            group.items.add(item);
                        } else {
                            ItemGroup itemGroup = new ItemGroup();
                            itemGroup.title = DateUtils.formatRelativeMonth(item.time);
                            itemGroup.items.add(item);
                            groupMap.put(year_month, itemGroup);
                            groups.add(itemGroup);
                        }
                    }
                    // Copies the updated groups into the adapter and shows the loading row again,
                    // so scrolling to it loads the next page. After a short page, MSG_EMPTY
                    // follows right after and replaces the row with the no-more line.
                    adapter.setData(groups);
                    recordList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    footerLoadingView.setVisibility(View.VISIBLE);
                    noMoreText.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Does nothing while a request is running. The worker builds the URL, fetches the reply,
     * URL-decodes and decrypts it, and turns each entry of the tasks array into a TaskItem. Every
     * path that does not send a result ends at MSG_ERROR, including an empty response, JSON that
     * fails to parse and any other exception.
     */
    private void loadRecords() {
        if (!loading) {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = buildRecordUrl();
                    Logger.info("getTaskRecordList url", url);
                    if (url != null) {
                        try {
                            String response = HttpUtils.get(url);
                            if (!TextUtils.isEmpty(response)) {
                                Logger.info("getTaskRecordList onResponse", response);
                                //解码，得到加密的请求参数
                                String param = URLDecoder.decode(response, "utf-8");
                                //解密
                                String decryptParam = AesCipher.decrypt(param);
                                JSONObject jsonObject = new JSONObject(decryptParam);
                                Logger.info("getTaskRecordList onResponse", jsonObject.toString());
                                JSONArray tasks = jsonObject.optJSONArray("tasks");
                                if (tasks != null && tasks.length() > 0) {
                                    int size = tasks.length();
                                    ArrayList<TaskItem> items = new ArrayList<>();
                                    for (int i = 0; i < tasks.length(); i++) {
                                        JSONObject task = tasks.optJSONObject(i);
                                        TaskItem item = new TaskItem();
                                        // task_time arrives in seconds; multiplying by 1000 gives
                                        // the milliseconds the date formatters take, for example
                                        // 60 becomes 60000.
                                        item.time = task.optLong("task_time") * 1000;
                                        item.price = MoneyUtil.format(task.optDouble("task_price"));
                                        item.name = task.optString("task_name");
                                        item.iconUrl = task.optString("task_icon");
                                        item.detail = task.optString("task_detail");
                                        items.add(item);
                                    }
                                    // Updated on the worker thread before any message is sent. The
                                    // next buildRecordUrl reads it only after loading is cleared
                                    // on the UI thread, which happens after this reply is handled.
                                    beginNum += size;
                                    // The adapter shares the groups, so they are filled on the UI thread (MSG_SUCCESS).
                                    if (size < pageSize) {
                                        handler.obtainMessage(MSG_SUCCESS, items).sendToTarget();
                                        handler.sendEmptyMessage(MSG_EMPTY);
                                    } else {
                                        handler.obtainMessage(MSG_SUCCESS, items).sendToTarget();
                                    }
                                    return;
                                } else {
                                    // A reply with no tasks, or with an empty tasks array, ends
                                    // paging: an empty history if nothing is shown yet, otherwise
                                    // the no-more line.
                                    handler.sendEmptyMessage(MSG_EMPTY);
                                    return;
                                }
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

    /**
     * Puts the common parameters and the paging fields into JSON, encrypts it with AesCipher,
     * URL-encodes the result and appends it as the info query value. If any step throws, the
     * prefix is returned with no payload and the request is still sent.
     */
    private String buildRecordUrl() {
        String url = "http://api.rewards.example/api2/task_list?info=";
        try {
            //创建json对象
            JSONObject jsonObject = CommonParams.buildCommonParams(context);
            //添加各种属性
            jsonObject.put("begin_num", beginNum);
            jsonObject.put("end_num", pageSize);
            Logger.debug("getTaskRecord", "request: " + jsonObject.toString());
            //加密
            String encryptedRequest = AesCipher.encrypt(jsonObject.toString());
            //编码，得到能在浏览器中传输的特殊字符
            String encodedRequest = URLEncoder.encode(encryptedRequest, "utf-8");
            //拼接好请求路径
            url = "http://api.rewards.example/api2/task_list?info=" + encodedRequest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Both texts act as retry controls and are enabled only after an error. A tap on the empty
     * text swaps it for the progress bar; a tap on the footer text shows the loading row again,
     * which also lets loadMore run later.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_empty:
                loadingBar.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                if (!loading) {
                    loadRecords();
                }
                break;

            case R.id.tv_no_more:
                noMoreText.setVisibility(View.GONE);
                footerLoadingView.setVisibility(View.VISIBLE);
                if (!loading) {
                    loadRecords();
                }
                break;
        }
    }

    /**
     * Holds its own list of group references, filled by copying in the constructor and in setData,
     * so groups added to the activity's list are not shown until setData. The ItemGroup objects
     * themselves are shared with the activity.
     */
    private class RecordAdapter extends BaseGroupAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

        public RecordAdapter(Context context, ArrayList<ItemGroup> recoreds) {
            this.context = context;
            this.groups.clear();
            this.groups.addAll(recoreds);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are only positions within a group, so they repeat across groups.
            return childPosition;
        }

        /**
         * Rows are reused through the ItemHolder tag, so every field is set again on each bind.
         * Unfinished rows show a red name, the detail text in the date slot and an action button;
         * finished rows show the date and the price as income.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            ItemHolder itemHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemHolder = new ItemHolder();
                convertView = inflater.inflate(R.layout.listview_item_record, null);
                itemHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                itemHolder.date = (TextView) convertView.findViewById(R.id.tv_date);
                itemHolder.income = (TextView) convertView.findViewById(R.id.tv_income);
                itemHolder.action = (TextView) convertView.findViewById(R.id.tv_action);
                itemHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }
            final TaskItem item = (TaskItem) getChild(groupPosition, childPosition);
            itemHolder.name.setText(item.name);

            if (item.unfinished) {
                itemHolder.name.setTextColor(getResources().getColor(R.color.red));
                itemHolder.date.setText(item.detail);
                itemHolder.action.setVisibility(View.VISIBLE);
                itemHolder.income.setVisibility(View.GONE);
                // The listener is replaced on every bind, so a reused row never acts on the item
                // it showed before.
                itemHolder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.unfinished) {
                            handleTaskClick(item);
                        }
                    }
                });
            } else {
                itemHolder.name.setTextColor(getResources().getColor(R.color.primary_textcolor));
                itemHolder.date.setText(item.date);
                itemHolder.action.setVisibility(View.GONE);
                itemHolder.income.setVisibility(View.VISIBLE);
                // price was already formatted by MoneyUtil when the page was parsed; it is only
                // inserted into the add_income string here.
                itemHolder.income.setText(context.getResources().getString(R.string.add_income, item.price));
            }
            Glide.with(context).load(item.iconUrl).into(itemHolder.icon);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).items.size();
        }

        @Override
        public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
            GroupHolder groupHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                groupHolder = new GroupHolder();
                convertView = inflater.inflate(R.layout.listview_group_record, null);
                groupHolder.title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            ItemGroup group = groups.get(groupPosition);
            groupHolder.title.setText(group.title);
            return convertView;
        }

        /**
         * Replaces the adapter's copy with the caller's current groups and redraws the list; the
         * caller's list object itself is not kept.
         */
        public void setData(ArrayList<ItemGroup> recoreds) {
            this.groups.clear();
            this.groups.addAll(recoreds);
            notifyDataSetChanged();
        }

        class ItemHolder {
            private TextView name;
            private TextView date;
            private TextView income;
            private TextView action;
            private ImageView icon;
        }

        class GroupHolder {
            private TextView title;
        }
    }

    /**
     * Sets the layout and a title bar with a back action; the views in that layout are looked up
     * in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_record);
        TitleBar.setTitleWithBack(activity, R.string.activity_task_recode);
    }

}
