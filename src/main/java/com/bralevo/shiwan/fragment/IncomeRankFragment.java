/*
 * Shows a paged ranking of income, with the user's own place and amount in a header row.
 * onCreateView keeps one rootView and runs initViews once, which fills the header avatar and name
 * from the application user and loads the first page. Each load runs on a worker thread that
 * stores myRank and myAmount, advances beginNum by the rows it got and posts them to handler; the
 * handler adds the footer and adapter on the first page and appends to the adapter after that.
 * Further pages load when FooterListView reports its footer shown, guarded by loading and by the
 * footer's loading row being visible.
 */
package com.bralevo.shiwan.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragment;
import com.bralevo.shiwan.model.PayeeInfo;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.widget.FooterListView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收益排行榜
 */
public class IncomeRankFragment extends BaseFragment implements
		FooterListView.OnFootViewShowListener {

	private View rootView;

	private boolean initialized = false;

	/**
	 * True from the start of loadData until the handler gets that load's message, so onLoadMore
	 * does not start a second thread for the same page.
	 */
	private boolean loading;

	private ImageView rankIcon;
	
	private ImageView avatarView;

	private TextView rankView;
	
	private TextView nameView;
	
	private TextView incomeView;

	private View loadingView;
	
	private FooterListView listView;
	
	private LinearLayout loadingLayout;
	
	private TextView noMoreView;

	private RankListAdapter adapter;

	/**
	 * 1-based index of the next row to ask for; each load adds the rows it received, so after a
	 * full first page of 10 it is 11. A failed load adds nothing.
	 */
	private int beginNum = 1;

	/**
	 * Sent as end_num and also used as the threshold: a page with fewer rows than this is taken as
	 * the last one.
	 */
	private int pageSize = 10;

	/**
	 * The user's own place and income from the last reply, for the header; set by the loading thread
	 * before it sends message 1.
	 */
	private int myRank;

	/**
	 * Already formatted by MoneyUtil; showMyRank only appends the currency unit.
	 */
	private String myAmount;

	/**
	 * Message 0 means no further rows, and the footer switches to its "no more" text. Message 1
	 * carries a List<PayeeInfo> page in obj and updates the header.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				loading = false;
				noMoreView.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				break;
			case 1:
				loading = false;
				loadingView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// addFooter runs before the adapter is set, and loadingLayout and noMoreView exist
				// only from then on; onLoadMore is registered inside addFooter, so it never sees
				// them null.
				if (adapter == null) {
					addFooter();
					adapter = new RankListAdapter();
					listView.setAdapter(adapter);
					adapter.addItems((List<PayeeInfo>) msg.obj);
				} else {
					adapter.addItems((List<PayeeInfo>) msg.obj);
				}
				// A value of 0, optInt's default when my_rank is absent, leaves the header as it
				// was.
				if (myRank > 0) {
					showMyRank();
				}
				// Each page first shows the loading row again; after a short page, message 0 from
				// the same thread arrives next and switches the footer to "no more". A page of 4
				// rows ends with "no more" shown.
				noMoreView.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	private void initViews() {
		
		initialized = true;
		rankIcon = (ImageView) rootView.findViewById(R.id.iv_rank);
		avatarView = (ImageView) rootView.findViewById(R.id.iv_avatar);
		rankView = (TextView) rootView.findViewById(R.id.tv_rank);
		nameView = (TextView) rootView.findViewById(R.id.tv_name);
		incomeView = (TextView) rootView.findViewById(R.id.tv_income);
		
		UserInfo2 user = KoalaApplication.getInstance().getUserInfo();
		Glide.with(context).load(user.avatarUrl).into(avatarView);
		nameView.setText(user.nickname);

		loadingView = rootView.findViewById(R.id.ll_loadin_layout);
		listView = (FooterListView) rootView.findViewById(R.id.lv_income_rank);
		loadData();
	}

	/**
	 * Loads the next page of the income rank on a worker thread. Message 1 brings its rows (none
	 * when the request fails); message 0 follows when the page is short, so it was the last.
	 */
	private void loadData() {

		loading = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A fresh list for each load; it reaches the adapter through the message and this
				// thread does not touch it after sending.
				List<PayeeInfo> payees = new ArrayList<PayeeInfo>();
				try {
					// The reply is URL-decoded and then decrypted into a JSON object holding a
					// list array plus my_amount and my_rank.
					String result = URLDecoder.decode(HttpUtils.get(buildUrl()), "utf-8");
					JSONObject json = new JSONObject(AesCipher.decrypt(result));
					JSONArray list = json.optJSONArray("list");
					// A missing list array ends the loop at once, giving an empty page.
					for (int i = 0; list != null && i < list.length(); i++) {
						JSONObject item = list.optJSONObject(i);
						PayeeInfo payee = new PayeeInfo();
						payee.avatarUrl = item.optString("avatar");
						payee.name = item.optString("name");
						// A missing amount reaches format as NaN, the optDouble default.
						payee.amount = MoneyUtil.format(item.optDouble("amount"));
						payees.add(payee);
					}
					// Read after the loop, so an exception while parsing rows leaves both values
					// as the last successful load set them.
					myAmount = MoneyUtil.format(json.optDouble("my_amount"));
					myRank = json.optInt("my_rank");
				} catch (Exception e) {
					e.printStackTrace();
				}
				beginNum += payees.size();

				Message msg = new Message();
				msg.what = 1;
				msg.obj = payees;
				handler.sendMessage(msg);
				// A short page, including the empty one a failed request gives, is the last:
				// message 0 hides loadingLayout, and onLoadMore then starts nothing.
				if (payees.size() < pageSize) {
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * Encrypts the common parameters plus begin_num = beginNum and end_num = pageSize and appends
	 * them URL-encoded as info; the first request therefore asks for begin_num 1, end_num 10. If
	 * any step throws, the base URL comes back with an empty info value.
	 */
	private String buildUrl() {
		String url = "http://api.app.example/api2/rank_income?info=";
		try {
			JSONObject params = CommonParams.buildCommonParams(context);
			params.put("begin_num", beginNum);
			params.put("end_num", pageSize);
			url += URLEncoder.encode(AesCipher.encrypt(params.toString()), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Called once, for the first page, before the adapter is set; it also registers this fragment
	 * for onLoadMore.
	 */
	private void addFooter() {
		View footerView = LayoutInflater.from(context).inflate(
				R.layout.layout_buttom_loading_view, null);
		loadingLayout = (LinearLayout) footerView.findViewById(R.id.ll_bottom_loading);
		noMoreView = (TextView) footerView.findViewById(R.id.tv_no_more);
		listView.addFooterView(footerView);
		listView.setShowFootViewListener(this);
	}

	/**
	 * The header row shows the user's own place (a medal for the first three) and income.
	 */
	private void showMyRank() {
		incomeView.setText(myAmount + "元");
		// showMyRank runs only with myRank above 0. Place 2 shows the second medal and hides the
		// number; place 5 hides the medal and shows "5". Any rank other than 1 or 2 picks the
		// third medal, which stays hidden above 3.
		rankIcon.setVisibility(myRank > 3 ? View.GONE : View.VISIBLE);
		rankView.setVisibility(myRank > 3 ? View.VISIBLE : View.GONE);
		rankView.setText(myRank + "");
		rankIcon.setImageResource(myRank == 1 ? R.drawable.ic_rank_first
				: myRank == 2 ? R.drawable.ic_rank_second : R.drawable.ic_rank_third);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_income_rank,
					container, false);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {

			parent.removeAllViewsInLayout();
		}

		if (!initialized) {

			initViews();
		}

		return rootView;
	}

	/**
	 * Keeps its own growing list; addItems appends a page and notifies the list view, so rank
	 * numbers follow the position in the combined list across pages.
	 */
	private class RankListAdapter extends BaseAdapter {

		private List<PayeeInfo> items = new ArrayList<PayeeInfo>();
		
		private LayoutInflater inflater = LayoutInflater.from(context);

		public RankListAdapter() {
		}

		public void addItems(List<PayeeInfo> items) {
			
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			RankItemHolder itemHolder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_rank_income, null);
				
				itemHolder = new RankItemHolder();
				
				itemHolder.rankIcon = (ImageView) convertView.findViewById(R.id.iv_rank);
				itemHolder.avatarView = (ImageView) convertView.findViewById(R.id.iv_avatar);
				itemHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				itemHolder.rankView = (TextView) convertView.findViewById(R.id.tv_rank);
				itemHolder.incomeView = (TextView) convertView.findViewById(R.id.tv_income);
				
				convertView.setTag(itemHolder);
			} else {
				
				itemHolder = (RankItemHolder) convertView.getTag();
			}

			PayeeInfo item = (PayeeInfo) getItem(position);
			Glide.with(context).load(item.avatarUrl).into(itemHolder.avatarView);
			// the top three get a medal icon, the rest a number
			if (position > 2) {
				itemHolder.rankIcon.setVisibility(View.GONE);
				itemHolder.rankView.setVisibility(View.VISIBLE);
				// The shown rank is position + 1, so position 3 reads "4" and position 10, the
				// first row of a second page, reads "11". Both views are set on every call because
				// cells are recycled.
				itemHolder.rankView.setText(position + 1 +"");
			} else {
				itemHolder.rankIcon.setVisibility(View.VISIBLE);
				itemHolder.rankView.setVisibility(View.GONE);
				
				if (position == 0) {
					itemHolder.rankIcon.setImageResource(R.drawable.ic_rank_first);
				} else if (position == 1) {
					itemHolder.rankIcon.setImageResource(R.drawable.ic_rank_second);
				} else if (position == 2) {
					itemHolder.rankIcon.setImageResource(R.drawable.ic_rank_third);
				}
			}
			itemHolder.nameView.setText(item.name);
			// amount is shown as given, with only the currency unit appended: "100.0" becomes
			// "100.0元".
			itemHolder.incomeView.setText(item.amount + "元");
			
			return convertView;
		}
		
		private class RankItemHolder {
			
			private ImageView rankIcon;
			
			private ImageView avatarView;

			private TextView rankView;
			
			private TextView nameView;
			
			private TextView incomeView;
		}

	}

	@Override
	public void onLoadMore() {
		
		// loadingLayout is hidden by message 0, so once the last page has arrived no more loads
		// start; loading blocks a repeat while a page is in flight.
		if (loadingLayout.getVisibility() == View.VISIBLE && !loading) {

			loadData();
		}
		
	}
}
