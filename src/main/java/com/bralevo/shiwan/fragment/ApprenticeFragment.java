/*
 * Shows the user's apprentices and the ways to recruit more: a grid of up to seven avatars, an
 * invite code to copy, and a share dialog. onCreateView inflates the layout once and keeps it in
 * rootView, and initViews runs only on the first call, so loadApprentices makes one request per
 * fragment instance. A worker thread fetches and decrypts the list, then posts the rows to
 * handler, which appends them to apprentices and sets a new grid adapter on the main thread. The
 * share fields set in initViews are what onShareChosen sends to the target the user picks in the
 * dialog.
 */
package com.bralevo.shiwan.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.activity.ApprenticeDetailActivity;
import com.bralevo.shiwan.activity.ApprenticeTutorialActivity;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragment;
import com.bralevo.shiwan.dialog.ApprenticeShareDialog;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.model.WithdrawRecord;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.ShareHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收徒赚钱
 */
public class ApprenticeFragment extends BaseFragment implements
		View.OnClickListener, ApprenticeShareDialog.ShareListener {

	private View rootView;

	/**
	 * Set at the start of initViews so that later onCreateView calls, which return the cached
	 * rootView, neither bind listeners again nor start another load.
	 */
	private boolean initialized = false;

	private UserInfo2 userInfo;

	/**
	 * The only what-value handleMessage acts on; any other message passes through the switch
	 * without effect.
	 */
	private final static int GET_APPRENTICE_LIST_OK = 0;

	private TextView apprenticeCountView;

	private TextView emptyView;

	private GridView gridView;

	/**
	 * Read by the grid adapter and by the details button; the grid shows at most seven entries,
	 * while the details screen gets the whole list.
	 */
	private ArrayList<WithdrawRecord> apprentices = new ArrayList<WithdrawRecord>();

	private String shareTitle;

	private String shareContent;

	private String shareImageUrl;

	private String shareUrl;

	private RelativeLayout detailsButton;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
	 * handleMessage touches views, so that thread must be the main one.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case GET_APPRENTICE_LIST_OK:
				// The worker hands its rows over in msg.obj; they join the fragment's list here, on
				// the main thread. The adapter keeps a reference to that list, not a copy.
				apprentices.addAll((ArrayList<WithdrawRecord>) msg.obj);
				// A new adapter is set on each message instead of notifying the old one; every
				// adapter reads the same apprentices list.
				gridView.setAdapter(new ApprenticeGridAdapter(context,
						apprentices));

				apprenticeCountView.setText(activity
						.getString(R.string.apprentice_count));

				// arg1 is 1 when the request or parsing failed; the empty text then says so.
				if (msg.arg1 == 1) {
					emptyView.setText(R.string.network_error);
				}
				// With zero rows the empty text shows, holding the network error text when arg1
				// was 1 and the layout's own text otherwise.
				if (apprentices.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				}

				break;
			}
		}
	};

	/**
	 * Runs once, from the first onCreateView; loadApprentices comes last so every view the handler
	 * touches is already bound when the reply arrives.
	 */
	private void initViews() {

		userInfo = KoalaApplication.getInstance().getUserInfo();

		initialized = true;
		apprenticeCountView = (TextView) rootView
				.findViewById(R.id.tv_apprentice_count);

		emptyView = (TextView) rootView.findViewById(R.id.tv_empty);

		detailsButton = (RelativeLayout) rootView
				.findViewById(R.id.apprentice_details_button);
		detailsButton.setOnClickListener(this);

		gridView = (GridView) rootView.findViewById(R.id.gv_apprentice);
		// The grid takes no touches, so its cells never react; the details button is the way into
		// the full list.
		gridView.setClickable(false);
		gridView.setPressed(false);
		gridView.setEnabled(false);

		// These four values stay fixed after initViews, and every share target in onShareChosen
		// receives them.
		shareTitle = "我正在考拉试玩上赚零花钱，你也来试试吧";
		shareContent = "无需繁琐的操作，只要每天在手机上轻点几下，轻松赚取零花钱\n";
		shareImageUrl = "http://assets.example/app_icon.png";
		// Needs a non-null user from the application; the share link carries userInfo.userId as
		// user_id.
		shareUrl = "http://service.example/site/share?user_id="
				+ userInfo.userId;

		rootView.findViewById(R.id.iv_shoutu).setOnClickListener(this);
		rootView.findViewById(R.id.btn_apprentice).setOnClickListener(this);
		TextView inviteCodeButton = (TextView) rootView
				.findViewById(R.id.btn_copy_invite_code);
		// The invite code shown here is userInfo.inviteCode, the same value onClick copies to the
		// clipboard.
		inviteCodeButton.setText(getString(
				R.string.apprentice_copy_invite_code,
				KoalaApplication.getInstance().getUserInfo().inviteCode));
		inviteCodeButton.setOnClickListener(this);

		loadApprentices();
	}

	private void loadApprentices() {
		// Network work runs on a plain thread. Parsed rows are collected in a list of its own and
		// handed to the handler, which appends them to apprentices; the list is never cleared first.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// rows belongs to this thread until it is sent, so apprentices itself is only
				// changed on the main thread.
				ArrayList<WithdrawRecord> rows = new ArrayList<WithdrawRecord>();
				// Cleared only once a non-empty reply has been decoded and parsed without an
				// exception; a null or empty reply leaves it true.
				boolean failed = true;
				String url = buildApprenticeListUrl();
				Logger.info("getApprenticeDetail url", url);
				if (url != null) {
					try {
						String response = HttpUtils.get(url);
						if (!TextUtils.isEmpty(response)) {
							Logger.info("getApprenticeDetail onResponse",
									response);
							// Unpacks in the reverse order of buildApprenticeListUrl: URL-decode
							// first, then decrypt, and the plain text must be a JSON array.
							response = URLDecoder.decode(response, "utf-8");
							JSONArray data = new JSONArray(
									AesCipher.decrypt(response));
							Logger.info("getApprenticeDetail onResponse",
									data.toString());
							if (data.length() > 0) {
								for (int i = 0; i < data.length(); i++) {
									JSONObject info = data.optJSONObject(i);
									WithdrawRecord apprentice = new WithdrawRecord();
									// The server time is in seconds and is scaled to milliseconds,
									// so 1500000000 becomes 1500000000000; a missing time gives 0,
									// which date then formats.
									apprentice.time = info.optLong("time") * 1000L;
									apprentice.name = info.optString("name");
									// A missing price reaches format as NaN, the optDouble
									// default.
									apprentice.income = MoneyUtil.format(info
											.optDouble("price"));
									apprentice.info = info.optString("info");
									apprentice.avatar = info
											.optString("avatar");
									apprentice.state = info.optInt("state");
									apprentice.date = DateUtils
											.formatFullDateTime(apprentice.time);
									rows.add(apprentice);
								}
							}
							failed = false;
						}

					} catch (Exception e) {
						// Any failure is printed and reported; rows parsed before it are kept.
						e.printStackTrace();
					}

				}
				// Sent on success and on failure alike, with an empty list when nothing was
				// parsed, so the handler runs once for each load.
				handler.obtainMessage(GET_APPRENTICE_LIST_OK, failed ? 1 : 0, 0, rows)
						.sendToTarget();
			}
		}).start();
	}

	/**
	 * Puts the common parameters plus a fixed range, begin_num 1 and end_num 10, into JSON,
	 * encrypts it and URL-encodes it as the info query value. If any step throws, the base URL
	 * comes back with an empty info value.
	 */
	private String buildApprenticeListUrl() {
		String url = "http://service.example/api2/appren_list?info=";

		try {
			JSONObject app_info = CommonParams.buildCommonParams(context);
			app_info.put("begin_num", 1);
			app_info.put("end_num", 10);
			String data = AesCipher.encrypt(app_info.toString());
			data = URLEncoder.encode(data, "utf-8");

			url += data;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With attachToRoot false the inflated view is only returned; the caller attaches it.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_apprentice,
					container, false);
		}

		// The cached root may still sit in a previous parent and must be detached before it is
		// returned again. Only the root is removed from that parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {

			parent.removeView(rootView);
		}

		if (!initialized) {

			initViews();
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_shoutu:
			startActivity(new Intent(context,
					ApprenticeTutorialActivity.class));
			break;
		case R.id.btn_apprentice:
			new ApprenticeShareDialog(context, this).show();
			break;
		case R.id.btn_copy_invite_code:

			ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(KoalaApplication.getInstance().getUserInfo().inviteCode);

			MessageUtil.showToastResource(context,
					R.string.apprentice_invite_code_copied);
			break;
		case R.id.apprentice_details_button:

			// The details screen receives the full list as the "list" extra; with no apprentices a
			// toast prompts the user instead.
			if (apprentices.size() > 0) {
				Intent intent = new Intent(context, ApprenticeDetailActivity.class);
				intent.putExtra("list", apprentices);
				startActivity(intent);
			} else {
				MessageUtil.showToast(activity, "快去收徒吧！");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Listener handed to ApprenticeShareDialog in onClick; targets 1 to 6 are handled and any
	 * other value does nothing.
	 */
	@Override
	public void onShareChosen(int which) {

		// Cases 1 and 2 differ only in the last flag given to shareWebToWeChat. Only these two check
		// that the Weixin package is installed.
		switch (which) {
		case 1:
			if (AppUtil.isInstalled(context, "com.tencent.mm")) {
				new ShareHelper(activity).shareWebToWeChat(shareTitle, shareContent,
						shareImageUrl, shareUrl, false);
			} else {
				MessageUtil.showToastResource(context, R.string.wx_not_install);
			}
			break;
		case 2:
			if (AppUtil.isInstalled(context, "com.tencent.mm")) {
				new ShareHelper(activity).shareWebToWeChat(shareTitle, shareContent,
						shareImageUrl, shareUrl, true);
			} else {
				MessageUtil.showToastResource(context, R.string.wx_not_install);
			}
			break;

		case 3:
			new ShareHelper(activity).shareWebToQZone(shareTitle, shareContent, shareImageUrl,
					shareUrl);
			break;

		case 4:
			new ShareHelper(activity).shareWebToQQ(shareTitle, shareContent, shareImageUrl,
					shareUrl);
			break;

		case 5:

			ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// shareContent already ends in a newline, so the copied text has an empty line between
			// the content and the URL.
			cmb.setText(shareTitle + "\n" + shareContent + "\n" + shareUrl);

			MessageUtil.showToast(context,
					context.getResources().getString(R.string.copy_to_clipboard));
			break;
		case 6:
			// Unlike the other targets this is a static call on ShareHelper, and it takes the
			// context rather than the activity.
			ShareHelper.shareBySystem(context, shareTitle, shareContent,
					shareImageUrl, shareUrl);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws each entry as an avatar cell with an optional marker; because getCount is capped,
	 * getView is never asked for rows past the seventh.
	 */
	private class ApprenticeGridAdapter extends BaseAdapter {

		private Context context;

		private LayoutInflater inflater;

		private ArrayList<WithdrawRecord> apprentices;

		public ApprenticeGridAdapter(Context context,
				ArrayList<WithdrawRecord> apprentices) {
			this.context = context;
			this.apprentices = apprentices;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// the grid shows at most 7 apprentices
			int count = 0;
			if (apprentices != null) {
				// For example, 3 rows give 3 cells and 12 rows give 7.
				count = apprentices.size() <= 7 ? apprentices.size() : 7;
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			return apprentices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			GridItemHolder itemHolder;
			// Recycled cells keep their holder in the view tag, so findViewById runs only when a
			// cell is first inflated.
			if (convertView == null) {

				itemHolder = new GridItemHolder();
				convertView = inflater.inflate(
						R.layout.gridview_item_apprentice, null);

				itemHolder.moreView = (TextView) convertView
						.findViewById(R.id.tv_more);
				itemHolder.avatarView = (ImageView) convertView
						.findViewById(R.id.iv_avatar);

				convertView.setTag(itemHolder);
			} else {

				itemHolder = (GridItemHolder) convertView.getTag();
			}

			WithdrawRecord item = (WithdrawRecord) getItem(position);
			Glide.with(context).load(item.avatar)
					.into(itemHolder.avatarView);

			// the last cell carries the "more" marker
			if (position == 6) {

				// Position 6 exists only with at least seven rows: with 12 rows the seventh cell
				// shows the marker, with 5 rows no cell does.
				itemHolder.moreView.setVisibility(View.VISIBLE);
			} else {

				// Hidden explicitly because a recycled cell may still carry the marker from an
				// earlier position.
				itemHolder.moreView.setVisibility(View.GONE);
			}

			return convertView;
		}

		class GridItemHolder {

			private TextView moreView;

			private ImageView avatarView;
		}

	}

}
