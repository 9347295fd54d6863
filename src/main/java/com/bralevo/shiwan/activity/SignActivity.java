/*
 * Shows the daily sign-in screen. A calendar marks signed dates, read per month from a local
 * SignDateDao, and the counters and sign button are driven by the app-wide AdTask held by
 * KoalaApplication. onCreate starts a worker thread that fetches the server's sign detail through
 * loadSignDetail, which stores a new AdTask; refreshSignInfo then repaints from it on the UI
 * thread. Tapping the button calls doSign to post the sign request. On success it reloads the
 * detail, records today's date locally, marks it on the calendar and shows the reward dialog; on
 * failure it re-enables the button.
 */
package com.bralevo.shiwan.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.database.SignDateDao;
import com.bralevo.shiwan.dialog.SignRuleDialog;
import com.bralevo.shiwan.dialog.SignSucceedDialog;
import com.bralevo.shiwan.model.AdTask;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.TitleBar;
import com.bralevo.shiwan.widget.SignCalendar;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SignActivity extends BaseFragmentActivity implements View.OnClickListener {
	private TextView tvInstruction;
	private TextView signButton;
	private TextView signCountText;
	private TextView totalDayText;
	private TextView totalMoneyText;
	private TextView runningText;
	private SignCalendar calendar;
	private ImageView lastMonthLeftButton;
	private ImageView nextMonthButton;
	private TextView tvSignTime;
	/**
	 * Today as formatted by DateUtils.dateFormat. After a successful sign, this string is stored
	 * in the DAO and added to the calendar marks.
	 */
	private String todayDate;
	private SignDateDao signRepository;
	/**
	 * Dates carrying marks for the displayed month. The list is replaced on each month reload and
	 * appended to after a sign.
	 */
	private List<String> signedDates = new ArrayList<String>();
	private void reloadSignedDates(int month) {
		// The query uses the calendar's current month, so this must run after every month switch
		// to keep the marks in step with the header.
		signedDates = signRepository.getDatesByMonth(calendar.getCalendarMonth());
		calendar.addMarks(signedDates,0);
	}
    @Override
    public void initViews() {

    	tvInstruction = (TextView) findViewById(R.id.tv_withdrawals_instruction);
    	tvInstruction.setVisibility(View.VISIBLE);
    	tvInstruction.setText(R.string.rule);
        tvInstruction.setOnClickListener(this);

        signButton = (TextView) findViewById(R.id.sing_button);
        signButton.setOnClickListener(this);

        signCountText = (TextView)findViewById(R.id.tv_sign_count);
        totalDayText = (TextView)findViewById(R.id.tv_total_day);
        totalMoneyText = (TextView)findViewById(R.id.tv_total_money);
        runningText= (TextView)findViewById(R.id.tv_sing_running);

        calendar = (SignCalendar)findViewById(R.id.sc_main);
        lastMonthLeftButton = (ImageView)findViewById(R.id.last_month_button_left);
    	lastMonthLeftButton.setOnClickListener(this);
    	nextMonthButton = (ImageView)findViewById(R.id.last_month_button_right);
    	nextMonthButton.setOnClickListener(this);
    	tvSignTime = (TextView)findViewById(R.id.sing_act_time);
    	// The header shows the calendar's year and month, and is rewritten whenever the arrows
    	// change the month.
    	tvSignTime.setText(calendar.getCalendarYear() + "年" + (calendar.getCalendarMonth()) + "月");

    	reloadSignedDates(calendar.getCalendarMonth());

    	refreshSignInfo();
	}

	/**
	 * Reads the AdTask cached in KoalaApplication. When none is stored yet, every view keeps its
	 * current text and the button keeps its enabled state.
	 */
	private void refreshSignInfo() {
        AdTask task = KoalaApplication.getInstance().getSignInfo();
		if(task != null) {

        	signCountText.setText(String.format("连续签到15次（%d/15）", task.day));

			totalDayText.setText(String.format("累计签到%d次", task.totalDay));

			// Each total day counts 0.05, so 12 days gives 0.6 before MoneyUtil.format.
			totalMoneyText.setText("+" + MoneyUtil.format(task.totalDay*0.05) + "元");

			if(task.totalDay >0) {
				totalDayText.setText(Html.fromHtml(String.format("累计签到<font color='#FB5426'>%d</font>次", task.totalDay)));
				totalMoneyText.setTextColor(Color.parseColor("#FB5426"));
			} else {
				totalDayText.setTextColor(Color.parseColor("#222727"));
				totalMoneyText.setTextColor(Color.parseColor("#DDDDDD"));
			}

			if(task.day > 0) {
				// The Html version replaces the plain text set above so that only the day count is
				// colored. The running label is highlighted only when the streak equals 15.
				signCountText.setText(Html.fromHtml(String.format("连续签到15次（<font color='#FB5426'>%d</font>/15）", task.day)));
				if(task.day == 15) {
					runningText.setTextColor(Color.parseColor("#FB5426"));
				} else {
					runningText.setTextColor(Color.parseColor("#DDDDDD"));
				}
			} else {
				signCountText.setTextColor(Color.parseColor("#222727"));
				runningText.setTextColor(Color.parseColor("#DDDDDD"));
			}

			// The label appends the server's today amount string as returned.
			signButton.setText("签到+" + task.today);
		}

		// This runs after the label is set above: the button follows the task, and a signed task
		// ends with it disabled and showing "已签到".
		if(task != null) {
			signButton.setEnabled(!task.signed);
			if(task.signed) {
				signButton.setText("已签到");
			}
		}
    }

    private void doSign() {
		// Disabled before the request so that further taps cannot send another sign while one is
		// pending.
		signButton.setEnabled(false);
		ApiRequests.joinUserSign(context, new ApiRequests.UserSignCallback() {
			@Override
			public void onSuccess(final String result) {
				// Refreshes the cached AdTask before the UI work below is posted, so
				// refreshSignInfo reads the post-sign counters when the fetch succeeds.
				loadSignDetail();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						signButton.setText("已签到");
						// Calendar.MONTH is zero-based, so adding 1 stores March as 3.
						signRepository.insertDate(Calendar.getInstance().get(Calendar.MONTH) + 1,todayDate);
						signedDates.add(todayDate);
						calendar.addMarks(signedDates,0);

						refreshSignInfo();

						// The result string from the sign call is passed to the dialog as its
						// price.
						SignSucceedDialog dialog = new SignSucceedDialog(context,null);
						dialog.setPrice(result);
						dialog.show();
					}
				});
			}

			@Override
			public void onFailure(String errorMsg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Re-enabled so the user can retry after a failed request.
						signButton.setEnabled(true);
						MessageUtil.showToastResource(context, R.string.network_error);
					}
				});
			}
		});
	}

	/**
	 * Appends the common request parameters, encrypted with AesCipher and URL-encoded, as the info
	 * query value. If encryption or encoding throws, the returned URL ends in info= with nothing
	 * after it.
	 */
	private String buildDetailUrl () {
		String url = "http://api.app.example/apiUserSign/showTips?info=";
		try {
			url += URLEncoder.encode(AesCipher.encrypt(CommonParams.buildCommonParams(context).toString()), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Performs a blocking HTTP GET and then parses the result. Here it runs on the worker thread
	 * started in onCreate and inside the sign success callback. The response is URL-decoded, then
	 * decrypted, then parsed as JSON, reversing the request's encoding.
	 */
	protected void loadSignDetail() {
		try {
			final String url = buildDetailUrl();
			Logger.info("getUserSignDetail url", url);
			if(url != null) {
				final String response = HttpUtils.get(url);
				if(!TextUtils.isEmpty(response)) {
					Logger.info("getUserSignDetail onResponse", response);
					String decoded = URLDecoder.decode(response, "utf-8");
					JSONObject jObject = new JSONObject(AesCipher.decrypt(decoded));
					Logger.info("getUserSignDetail onResponse", jObject.toString());

					// Only a code of 200 replaces the cached AdTask. Any other code, an empty
					// response or any exception leaves the previous one in place.
					if(jObject.optInt("code") == 200) {
						AdTask info = new AdTask();
						info.today = jObject.optString("today");
						info.tomorrow = jObject.optString("tomorrow");
						info.info = jObject.optString("info");
						info.day = jObject.optInt("day");
						info.totalDay = jObject.optInt("total_day");
						// Status 1 marks today as already signed, which refreshSignInfo turns into
						// a disabled button.
						info.signed = jObject.optInt("status") == 1;

						// The amount is converted to cents and rounded, for example "0.5"
						// becomes 50. A non-numeric value throws, the exception is caught below,
						// and setSignInfo is skipped.
						info.todayCents = "" + Math.round(Float.parseFloat(info.today) * 100);

						KoalaApplication.getInstance().setSignInfo(info);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_withdrawals_instruction:
				new SignRuleDialog(this, null).show();
				break;
			case R.id.sing_button:
				doSign();
				break;
			case R.id.last_month_button_left:
				calendar.lastMonth();
				tvSignTime.setText(calendar.getCalendarYear() + "年" + (calendar.getCalendarMonth()) + "月");
				// Going back hides the back arrow and shows the forward one, and the forward case
				// does the reverse, so the screen moves between two adjacent months.
				lastMonthLeftButton.setVisibility(View.GONE);
				nextMonthButton.setVisibility(View.VISIBLE);
				tvSignTime.setText(calendar.getCalendarYear() + "年" + (calendar.getCalendarMonth()) + "月");
				reloadSignedDates(calendar.getCalendarMonth());
				break;
			case R.id.last_month_button_right:
				 calendar.nextMonth();
				tvSignTime.setText(calendar.getCalendarYear() + "年" + (calendar.getCalendarMonth()) + "月");
				lastMonthLeftButton.setVisibility(View.VISIBLE);
				nextMonthButton.setVisibility(View.GONE);
				tvSignTime.setText(calendar.getCalendarYear() + "年" + (calendar.getCalendarMonth()) + "月");
				reloadSignedDates(calendar.getCalendarMonth());
				break;
		}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Assigned before the other steps in onCreate, since reloadSignedDates and the sign
		// success path both read it.
		signRepository = new SignDateDao(activity);
        setContentView(R.layout.activity_sing_layout);
		// Captured once when the screen is created. It is reused for the local record and the
		// calendar mark after signing.
		todayDate = DateUtils.dateFormat().format(new Date(System.currentTimeMillis()));
		TitleBar.setTitleWithBack(activity, R.string.singe);
		// The counters and the button follow the server's sign state from the start.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadSignDetail();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshSignInfo();
					}
				});
			}
		}).start();
    }
}
