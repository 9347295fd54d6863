/*
 * Shows a paged list of apprentice records, starting from rows handed over in the launching intent
 * and fetching further pages when the list view asks for more. loadApprentices runs the request on
 * a new thread, decodes and decrypts the reply, maps each JSON object to a WithdrawRecord and
 * posts the result to handler. handler runs on the main thread, appends the rows, redraws the
 * adapter and ends the list's loading state. beginNum, advanced after each page, tells the server
 * where the next page starts, and the loading flag keeps a second request from starting while one
 * is pending.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.WithdrawRecord;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.TitleBar;
import com.bralevo.shiwan.widget.LoadMoreListView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprenticeDetailAct extends BaseFragmentActivity {

    /**
     * Codes for handler: a failed request (empty body or an exception), no more rows (empty array
     * or short page), and a page of rows carried in msg.obj.
     */
    private static final int MSG_REQUEST_FAILED = 0;
    private static final int MSG_EMPTY = 1;
    private static final int MSG_LOADED = 2;
    private LoadMoreListView listView;
    private ArrayList<WithdrawRecord> apprentices = new ArrayList<WithdrawRecord>();
    private ApprenticeAdapter adapter;
    private boolean loading;
    /**
     * initViews sets this to one past the rows already shown, and each fetched page adds its row
     * count.
     */
    public int beginNum = 1;
    /**
     * A reply with fewer rows than this is taken as the last page.
     */
    public int pageSize = 10;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * handleMessage runs there; every branch clears loading and calls onLoadComplete so the list
     * can ask again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REQUEST_FAILED:
                    loading = false;
                    listView.onLoadComplete();
                    MessageUtil.showToast(activity, "网络请求失败");
                    break;

                case MSG_EMPTY:
                    loading = false;
                    listView.onLoadComplete();
                    MessageUtil.showToast(activity, "亲没有数据了");
                    break;

                case MSG_LOADED:
                    loading = false;
                    listView.onLoadComplete();
                    // The rows join the adapter's list here, on the UI thread, as it is redrawn.
                    apprentices.addAll((ArrayList<WithdrawRecord>) msg.obj);
                    if (apprentices.size() > 0) {
                        adapter.refresh();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The flag is cleared only inside handler, so it stays set until the delayed message for the
     * current request has been handled.
     */
    private void loadApprentices() {
        if (loading) {
            return;
        }
        loading = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = buildRequestUrl();
                Logger.info("getApprenticeDetail url", url);
                if (url != null) {
                    try {
                        String response = HttpUtils.get(url);
                        if (!TextUtils.isEmpty(response)) {

                            Logger.info("getApprenticeDetail onResponse", response);
                            response = URLDecoder.decode(response, "utf-8");
                            // The reply is URL-decoded first and then decrypted; the plain text
                            // must be a JSON array, and any decode, decrypt or parse error lands
                            // in the catch as a failed request.
                            JSONArray json = new JSONArray(AesCipher.decrypt(response));

                            Logger.info("getApprenticeDetail onResponse", json.toString());
                            if (json.length() > 0) {
                                ArrayList<WithdrawRecord> records = new ArrayList<WithdrawRecord>();
                                int currentSize = json.length();
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject obj = json.optJSONObject(i);
                                    WithdrawRecord record = new WithdrawRecord();
                                    // The server value is multiplied by 1000, so it is taken as
                                    // seconds and turned into the milliseconds DateUtils formats.
                                    record.time = obj.optLong("time") * 1000;
                                    record.name = obj.optString("name");
                                    // optDouble yields NaN when price is missing, and that NaN
                                    // goes to MoneyUtil.format.
                                    record.income = MoneyUtil.format(obj.optDouble("price"));
                                    record.info = obj.optString("info");
                                    record.avatar = obj.optString("avatar");
                                    record.state = obj.optInt("state");
                                    record.date = DateUtils.formatFullDateTime(record.time);
                                    records.add(record);
                                }
                                // Example: with 10 rows from the intent beginNum starts at 11; a
                                // full page of 10 moves it to 21, and a page of 4 then moves it to
                                // 25.
                                beginNum += currentSize;

                                // a page shorter than the page size means there is no more data
                                if (currentSize < pageSize) {
                                    // Both messages get the same 1000 ms delay and MSG_LOADED is
                                    // sent first, so the rows are added before the no-more-data
                                    // toast shows.
                                    handler.sendMessageDelayed(handler.obtainMessage(MSG_LOADED, records), 1000);
                                    handler.sendEmptyMessageDelayed(MSG_EMPTY, 1000);
                                } else {
                                    handler.sendMessageDelayed(handler.obtainMessage(MSG_LOADED, records), 1000);
                                }
                            } else {
                                // An empty array reports no more data, while an empty body below
                                // reports a failed request.
                                handler.sendEmptyMessageDelayed(MSG_EMPTY, 1000);
                            }

                        } else {
                            handler.sendEmptyMessageDelayed(MSG_REQUEST_FAILED, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(MSG_REQUEST_FAILED, 1000);
                    }
                }
            }
        }).start();
    }

    private String buildRequestUrl() {
        // If building the parameters or encrypting fails, the exception is printed and this base
        // URL with an empty info value is returned, so a request is still sent.
        String url = "http://api.app.example/api2/appren_list?info=";
        try {
            JSONObject obj = CommonParams.buildCommonParams(context);
            // begin_num carries beginNum and end_num carries pageSize.
            obj.put("begin_num", beginNum);
            obj.put("end_num", pageSize);
            url = "http://api.app.example/api2/appren_list?info=" + URLEncoder.encode(AesCipher.encrypt(obj.toString()), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void initViews() {
        // The "list" extra replaces the field's initial empty list; the adapter reads the field
        // itself, so rows later appended by handler appear in it.
        apprentices = (ArrayList<WithdrawRecord>) getIntent().getSerializableExtra("list");
        listView = (LoadMoreListView) findViewById(R.id.lv_tasks);
        adapter = new ApprenticeAdapter(context);
        listView.setAdapter(adapter);

        // Example: 10 passed-in rows make the next request start at 11.
        beginNum = apprentices.size() + 1;

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                loadApprentices();
            }
        });

    }

    /**
     * Reads the activity's apprentices list directly rather than a copy, so after handler appends
     * rows, refresh only has to call notifyDataSetChanged.
     */
    private class ApprenticeAdapter extends BaseAdapter {

        private Context context;

        public ApprenticeAdapter(Context context) {
            this.context = context;
        }

        public WithdrawRecord getApprentice(int position) {
            return apprentices.get(position);

        }

        public void refresh() {
            notifyDataSetChanged();
        }

        public ArrayList<WithdrawRecord> getApprentices() {
            return apprentices;
        }

        @Override
        public int getCount() {
            return apprentices.size();
        }

        @Override
        public Object getItem(int position) {
            return getApprentice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApprenticeViewHolder holder = null;
            // Rows are inflated once and reused through convertView; the holder stored in the
            // view's tag spares the findViewById calls on reuse.
            if (null == convertView) {
                holder = new ApprenticeViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_apprentice, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.incomeView = (TextView) convertView.findViewById(R.id.tv_income);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);

                holder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);

                convertView.setTag(holder);
            } else {
                holder = (ApprenticeViewHolder) convertView.getTag();
            }

            WithdrawRecord item = getApprentice(position);
            holder.nameView.setText(item.name);
            holder.dateView.setText(item.date);

            // The add_income string resource receives the formatted amount as its argument.
            holder.incomeView.setText(context.getResources().getString(R.string.add_income, item.income));

            // The state view shows the info text; the numeric state field is not used here.
            holder.stateView.setText(item.info);

            Glide.with(context).load(item.avatar).into(holder.avatarView);
            return convertView;
        }

        private class ApprenticeViewHolder {
            private TextView nameView;
            private TextView dateView;
            private TextView incomeView;
            private TextView stateView;
            private ImageView avatarView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_apprentice_detail);
        TitleBar.setTitleWithBack(activity, R.string.activity_apprentice_detail);
    }
}
