/*
 * Shows a paged list of the user's withdrawal records, grouped under month headers, with the total
 * withdrawn shown above the list. loadData builds an encrypted request from beginNum and pageSize,
 * fetches it on a worker thread and posts the parsed records to handler. handler then merges them
 * into groups on the UI thread and switches between the list, the footer and the empty view. The
 * loading flag is set before each fetch and cleared by every handler outcome, so at most one
 * request runs; loadMore and the retry taps in onClick all go through loadData. WithdrawalsAdapter
 * draws each group as a header and each record as a row.
 */
package com.bralevo.shiwan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.model.ListGroup;
import com.bralevo.shiwan.model.TransferRecord;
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

/**
 * 提现明细界面
 * 
 */
public class WithdrawalsDetailActivity extends BaseFragmentActivity implements
		PinnedHeaderListView.FootViewListener, View.OnClickListener {

	/**
	 * Message codes posted by the fetch thread; handling any of them clears loading.
	 */
	private static final int MSG_LOAD_FAILED = 0;

	private static final int MSG_LOAD_EMPTY = MSG_LOAD_FAILED + 1;

	private static final int MSG_LOAD_SUCCESS = MSG_LOAD_FAILED + 2;

	private View contentView;

	private LinearLayout loadingFooter;

	private TextView noMoreText;

	private TextView emptyView;

	private ProgressBar progressBar;

	private TextView totalText;

	private PinnedHeaderListView listView;

	private WithdrawalsAdapter adapter;

	/**
	 * Month groups in display order, appended as each new month first appears; never cleared, so
	 * pages accumulate.
	 */
	private ArrayList<ListGroup> groups = new ArrayList<ListGroup>();

	/**
	 * Maps a year-month key to its group in groups, so records of one month spread over several
	 * pages land in a single group.
	 */
	private Map<String, ListGroup> groupsByDate = new HashMap<String, ListGroup>();

	/**
	 * Position sent as begin_num on the next request; starts at 1 and advances by the number of
	 * records each non-empty page returns.
	 */
	public int beginNum = 1;

	/**
	 * Records asked for per request; a page shorter than this is taken as the last one.
	 */
	public int pageSize = 10;

	/**
	 * True from loadData until handler processes the resulting message; read and written on the UI
	 * thread in loadData, loadMore and onClick.
	 */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawals_detail);
		TitleBar.setTitleWithBack(activity, R.string.activity_withdrawals_detail);
	}

	@Override
	public void initViews() {
		contentView = findViewById(R.id.ll_withdrawals_layout);
		listView = (PinnedHeaderListView) findViewById(R.id.lv_withdrawals);
		totalText = (TextView) findViewById(R.id.tv_total_withdrawals);
		totalText.setText(KoalaApplication.getInstance().getUserInfo().totalWithdrawals);
		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		// Must run before noMoreText gets its listener below, since noMoreText is assigned in
		// there.
		initLoadMoreFooter();
		adapter = new WithdrawalsAdapter(context, groups);
		listView.setAdapter(adapter);
		noMoreText.setOnClickListener(this);
		emptyView.setOnClickListener(this);
		findViewById(R.id.iv_show).setOnClickListener(this);
		// The first page is requested as soon as the views are bound.
		loadData();
	}

	private void initLoadMoreFooter() {
		View footView = LayoutInflater.from(context).inflate(R.layout.layout_buttom_loading_view, null);
		loadingFooter = (LinearLayout) footView.findViewById(R.id.ll_bottom_loading);
		noMoreText = (TextView) footView.findViewById(R.id.tv_no_more);
		listView.addFooterView(footView);
		// Registers loadMore as the callback the list uses for its footer.
		listView.setShowFootViewListener(this);
	}

	/**
	 * Created with no looper argument, so it binds to the thread constructing the activity and
	 * runs the view updates there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every outcome ends the full-screen spinner that a retry tap shows.
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case MSG_LOAD_FAILED:
				loading = false;
				// With nothing loaded yet, the error fills the screen as a tappable retry;
				// otherwise only the footer turns into a retry line, and the loaded records stay
				// visible.
				if (groups.size() == 0) {
					contentView.setVisibility(View.GONE);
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
			case MSG_LOAD_EMPTY:
				loading = false;
				// Disabled text ignores taps, so the empty or no-more state cannot start another
				// request.
				if (groups.size() == 0) {
					contentView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.no_withdrawals);
					emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_withdrawals, 0, 0);
					emptyView.setEnabled(false);
				} else {
					loadingFooter.setVisibility(View.GONE);
					noMoreText.setVisibility(View.VISIBLE);
					noMoreText.setText(R.string.no_more);
					noMoreText.setEnabled(false);
				}
				break;
			case MSG_LOAD_SUCCESS:
				loading = false;
				// Records keep server order; each gets its day label and joins the group for its
				// year-month key. Example: two records from one month on page one and a third from
				// that month on page two all end up under one header.
				ArrayList<TransferRecord> records = (ArrayList<TransferRecord>) msg.obj;
				for (int i = 0; i < records.size(); i++) {
					TransferRecord record = records.get(i);
					record.date = DateUtils.formatMonthDay(record.time);
					String key = DateUtils.formatYearMonth(record.time);
					ListGroup existingGroup = groupsByDate.get(key);
					if (existingGroup != null) {
						// 不是一个新的分组
						existingGroup.entries.add(record);
					} else {
						// 新的分组
						ListGroup group = new ListGroup();
						group.title = DateUtils.formatRelativeMonth(record.time);
						group.entries.add(record);
						groupsByDate.put(key, group);
						groups.add(group);
					}
				}
				// The adapter holds its own copy of the list, so it must be refreshed here for new
				// groups to appear.
				adapter.updateData(groups);
				contentView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				// The footer goes back to the spinner so that the next scroll to the end can
				// trigger loadMore.
				loadingFooter.setVisibility(View.VISIBLE);
				noMoreText.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void loadMore() {
		// A visible footer means more pages may exist; once the no-more or error text replaces it,
		// scrolling no longer fetches.
		if (loadingFooter.getVisibility() == View.VISIBLE && !loading) {
			loadData();
		}
	}

	private void loadData() {
		// loading is set here on the UI thread before the thread starts, so a second call made
		// before the response arrives is ignored.
		if (!loading) {
			loading = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					String urlAddress = buildRequestUrl();
					Logger.info("getCashedDetail url", urlAddress);
					if (urlAddress != null) {
						try {
							String result = HttpUtils.get(urlAddress);
							if (!TextUtils.isEmpty(result)) {
								Logger.info("getCashedDetail onResponse", result);
								// The response is URL-decoded, then decrypted with AesCipher, then
								// parsed as JSON, which reverses the steps in buildRequestUrl.
								String decodeURL = URLDecoder.decode(result, "utf-8");
								JSONObject response = new JSONObject(AesCipher.decrypt(decodeURL));
								Logger.info("getCashedDetail onResponse", response.toString());
								JSONArray detailArray = response.optJSONArray("item_detail");
								if (detailArray != null && detailArray.length() > 0) {
									int length = detailArray.length();
									ArrayList<TransferRecord> records = new ArrayList<TransferRecord>();
									for (int i = 0; i < detailArray.length(); i++) {
										JSONObject object = detailArray.optJSONObject(i);
										TransferRecord record = new TransferRecord();
										// Server time is in seconds; multiplying gives the
										// milliseconds that the DateUtils formatters receive.
										record.time = object.optLong("item_time") * 1000;
										record.type = object.optInt("item_type");
										record.name = context.getString(R.string.alipay);
										record.money = MoneyUtil.format(object.optDouble("item_price"));
										record.state = object.optInt("item_state");
										record.stateStr = object.optString("item_state_str");
										records.add(record);
									}
									// Example: beginNum 1 and a full page of 10 gives 11; a
									// following page of 4 gives 15.
									beginNum += length;
									// The adapter shares the groups, so they are filled on the UI thread (MSG_LOAD_SUCCESS).
									if (length < pageSize) {
										// A short page is shown first and then marks the end. Both
										// messages go to the same handler in order, so the records
										// are merged before MSG_LOAD_EMPTY arrives; it then finds
										// groups non-empty and shows the no-more line.
										handler.obtainMessage(MSG_LOAD_SUCCESS, records).sendToTarget();
										handler.sendEmptyMessage(MSG_LOAD_EMPTY);
									} else {
										handler.obtainMessage(MSG_LOAD_SUCCESS, records).sendToTarget();
									}
								} else {
									handler.sendEmptyMessage(MSG_LOAD_EMPTY);
								}
								// Only a non-empty response returns here; an empty body, or any
								// exception in fetching, decoding or parsing, falls through to
								// MSG_LOAD_FAILED.
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
			}).start();

		}
	}

	private String buildRequestUrl() {
		String url = "http://api.trialapp.example/api2/moeny_withdraw_list?info=";
		try {
			JSONObject data = CommonParams.buildCommonParams(context);
			// begin_num and end_num carry beginNum and pageSize on top of the common parameters;
			// the JSON is encrypted and URL-encoded into the info query value.
			data.put("begin_num", beginNum);
			data.put("end_num", pageSize);
			String dataStr = AesCipher.encrypt(data.toString());
			String encodeURL = URLEncoder.encode(dataStr, "utf-8");
			url = "http://api.trialapp.example/api2/moeny_withdraw_list?info=" + encodeURL;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This text is enabled only in the error state, so a tap retries the next page and shows
		// the footer spinner while it runs.
		case R.id.tv_no_more:
			noMoreText.setVisibility(View.GONE);
			loadingFooter.setVisibility(View.VISIBLE);
			if (!loading) {
				loadData();
			}
			break;
		// Retry after a first-page failure; the spinner shows until handler hides it.
		case R.id.tv_empty:
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			if (!loading) {
				loadData();
			}
			break;
		case R.id.iv_show:
			startActivity(new Intent(context, ShowShareActivity.class));
			break;
		}
	}

	private class WithdrawalsAdapter extends BaseGroupAdapter {

		private Context context;

		private LayoutInflater inflater;

		/**
		 * Filled from the caller's list; the ListGroup objects are shared, but new groups appear
		 * only after updateData.
		 */
		private ArrayList<ListGroup> groups = new ArrayList<ListGroup>();

		public WithdrawalsAdapter(Context context, ArrayList<ListGroup> datas) {
			this.context = context;
			this.groups.clear();
			this.groups.addAll(datas);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).entries.size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).entries.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Position within the group only, so ids repeat across groups.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.listview_item_withdrawals, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.moneyView = (TextView) convertView.findViewById(R.id.tv_money);
				holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			TransferRecord transferRecord = (TransferRecord) getChild(groupPosition, childPosition);
			holder.nameView.setText(transferRecord.name);
			holder.dateView.setText(transferRecord.date);
			// The amount, already formatted by MoneyUtil, is placed into the money_yuan string.
			holder.moneyView.setText(WithdrawalsDetailActivity.this.getString(R.string.money_yuan, transferRecord.money));
			holder.stateView.setText(transferRecord.stateStr);
			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.listview_group_withdrawals, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			ListGroup group = groups.get(groupPosition);
			holder.titleView.setText(group.title);
			return convertView;
		}

		/**
		 * Replaces the list contents and redraws; called after each successful page.
		 */
		public void updateData(ArrayList<ListGroup> sourceDatas) {
			this.groups.clear();
			this.groups.addAll(sourceDatas);
			notifyDataSetChanged();
		}

		class GroupHolder {
			private TextView titleView;
		}

		class ItemHolder {
			private TextView nameView;
			private TextView dateView;
			private TextView moneyView;
			private TextView stateView;
		}
	}
}
