/*
 * Shows one ad task passed in as the "advertInfo" intent extra, keeps a state button label in step
 * with the local task database, the install state and the APK download state, and acts on button
 * clicks according to the op type. Op type 7 tasks go to HtmlQuickTaskActivity. Op type 8 tasks
 * open a URL and commit status 6 after ten seconds. Other tasks ask the server to start the task,
 * then download, install or open the app. Server callbacks only post to taskHandler, so every view
 * change runs on the main thread. initViews sets advertInfo, which every other method reads, so it
 * has to run before onResume or any click.
 */
package com.bralevo.shiwan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.DownloadDao;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.download.AppUpdateDownloader.DownloadListener;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.ApiRequests.SignCallback;
import com.bralevo.shiwan.api.ApiRequests.StartTaskCallback;
import com.bralevo.shiwan.api.ApiRequests.TaskStatusCallback;
import com.bralevo.shiwan.util.ShareHelper;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.AlarmUtil;
import com.bralevo.shiwan.util.TitleBar;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.PermissionUtil;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;

import java.util.Calendar;

public class TaskDetailsActivity extends BaseFragmentActivity {

	/**
	 * Set only in initViews from the intent extra; every method dereferences it directly.
	 */
	private AdInfo advertInfo;

	//任务名称
	private TextView titleView;
	/** 游戏大小 */
	private TextView sizeView;
	/** 游戏积分（任务积分） */
	private TextView moneyView;
	/** 游戏图标 */
	private ImageView iconView;
	/** 任务步骤说明 */
	private TextView stepHtmlView;
	/** 当前状态按钮：开始、下载中、继续、已完成 */
	private TextView stateButton;

	/**
	 * A new dialog is built for each start request; taskHandler dismisses it on success and on
	 * failure.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays null until the Glide callback delivers the icon; startDownloadTask only passes it to
	 * the downloader when it is set.
	 */
	private Bitmap iconBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_task_details);

		TitleBar.setTitleWithBack(this, R.string.activity_title_task_detail);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress poll is only started on the branch of updateState that op type 7 never
		// reaches, so pending poll messages are cleared here for other types to stop them firing
		// after the screen is gone.
		if (advertInfo.ad_op_type != 7) {
			downloadProgressHandler.removeMessages(0);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-reading state on every resume picks up installs, finished downloads or sign-ins that
		// happened while the user was away.
		updateState();
	}

	/**
	 * Picks the label in a fixed priority: op type 7, then op type 8, then installed app, then APK
	 * already downloaded, then download running, else start. Any pending poll is cancelled first,
	 * so at most one poll chain is ever queued.
	 */
	private void updateState() {
		downloadProgressHandler.removeMessages(0);
		if (advertInfo.ad_op_type == 7) {
			sizeView.setVisibility(View.INVISIBLE);
			AppTask task = TaskDbUtils.queryTask(context,
					advertInfo.ad_packname);
			if (task != null) {
				// Only statuses 4, 7 and 6 change the label; any other status leaves the previous
				// text, and only status 6 disables the button.
				if (task.status == 4) {
					stateButton.setText(R.string.state_task_error);
				} else if (task.status == 7) {
					stateButton.setText(R.string.ad_task_continue);
				} else if (task.status == 6) {
					stateButton.setText(R.string.ad_task_finish);
					stateButton.setEnabled(false);
				}
			} else {
				stateButton.setText(R.string.ad_task_start);
			}
		} else if (advertInfo.ad_op_type == 8) { // 加群任务
			sizeView.setVisibility(View.INVISIBLE);
			AppTask task = TaskDbUtils.queryTask(context,
					advertInfo.ad_packname);
			if (task != null) {
				if (task.status == 7) {
					stateButton.setText(R.string.ad_task_continue);
				} else if (task.status == 6) {
					stateButton.setText(R.string.ad_task_finish);
				}
			} else {
				stateButton.setText(R.string.ad_task_join_qqgroup);
			}
		}else if (AppUtil.isInstalled(context, advertInfo.ad_packname)) { // 已安装且APP任务（打开）
			if (advertInfo.ad_op_type == 2) { // 签到任务，今日是否已签到
				AppTask task = TaskDbUtils.querySignTask(context,
						advertInfo.ad_packname);
				if (task != null) {
					// Example: signMaxCount 7 with signCount 7 shows the open label; signCount 3
					// with lastSignDay not today shows the today-sign label, which handleTaskClick
					// later compares against to decide whether to sign.
					if (task.signCount >= task.signMaxCount) { // 已签到所有天数
						stateButton.setText(R.string.download_over_open);
					} else if (DateUtils.today() != task.lastSignDay) { // 今日未签到
						stateButton.setText(R.string.state_today_sign);
					} else { // 已签到
						stateButton.setText(R.string.state_tomorrow_sign);
					}
				} else {
					stateButton.setText(R.string.download_over_open);
				}
			} else {
				stateButton.setText(R.string.download_over_open);
			}
		} else {
			// With the APK on disk but no task row, the label is left unchanged.
			if (AppUpdateDownloader.isApkDownloaded(advertInfo.ad_download)) {// APK已下载
				AppTask task = TaskDbUtils.queryTask(context,
						advertInfo.ad_packname);
				if (task != null) {
					stateButton.setText(R.string.ad_task_downloaded);
				}
			} else if (AppUpdateDownloader.isDownloading(advertInfo.ad_download)) { // APK下载中
				stateButton.setText(R.string.downloading);

				downloadProgressHandler.removeMessages(0);
				// Removing before sending keeps a single message 0 in the queue, so repeated
				// resumes do not stack poll chains.
				downloadProgressHandler.sendEmptyMessage(0);
			} else { // 未下载
				stateButton.setText(R.string.ad_task_start);
			}
		}
	}

	/**
	 * Polls DownloadDao for this ad every 2000 ms and writes, for example, "downloading 42%"; a
	 * progress of 0 leaves the text alone, and a value of 100 or more ends the chain.
	 */
	private Handler downloadProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				int progress = DownloadDao.getProgress(context,
						advertInfo.ad_id);
				if (progress > 0) {
					stateButton.setText(getString(R.string.downloading) + " "
							+ progress + "%");
				}
				if (progress < 100) {
					downloadProgressHandler.removeMessages(0);
					downloadProgressHandler.sendEmptyMessageDelayed(0, 2000);
				}
				break;
			}
			}
		}
	};

	/**
	 * 处理点击任务事件
	 */
	private void handleTaskClick() {
		// Without usage permission, a click only opens the settings screen and does nothing else.
		if (PermissionUtil.hasUsagePermission(context)) {
			// A click while the APK is downloading falls through every branch and does nothing.
			if (AppUpdateDownloader.isDownloading(advertInfo.ad_download) == false) { // 未在下载中
				AppTask task = TaskDbUtils.queryTask(context,
						advertInfo.ad_packname);
				// Op type 8 with an existing row: the URL is opened, and unless the row already
				// has status 6, the row is re-read after ten seconds, marked 6 and committed; the
				// local row and the label change only when the server accepts.
				if (task != null && advertInfo.ad_op_type == 8) // 加群任务
				{
					if (task.status == 6) {
						ShareHelper.openUrl(context, advertInfo.ad_download);
					} else {
						ShareHelper.openUrl(context, advertInfo.ad_download);
						taskHandler.postDelayed(new Runnable() {
							public void run() {
								AppTask task = TaskDbUtils.queryTask(context,
										advertInfo.ad_packname);
								task.status = 6;
								ApiRequests.commitTaskStatus(context, task, new TaskStatusCallback() {
									public void onSuccess() {
										TaskDbUtils.updateTaskState(context, advertInfo.ad_packname, 6);
										// runOnUiThread keeps the label update on the main thread
										// whichever thread runs the callback.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												updateState();
											}
										});
									}
									public void onFailure() {
										
									}
								});
							}
						}, 10 * 1000);
					}
				} else if (AppUtil.isInstalled(context, advertInfo.ad_packname)) {
					// The sign branch is chosen by matching the button text, so it depends on
					// updateState having set the today-sign label.
					if (getString(R.string.state_today_sign).equals(stateButton.getText())) { // 签到任务，今日未签到则签到
						AppUtil.openApp(context, advertInfo.ad_packname);
						ApiRequests.commitSignTask(context, advertInfo.ad_id,
								new SignCallback() {
									@Override
									public void onSuccess() {
										// Example: signCount 2 becomes 3 and lastSignDay becomes
										// today, so the next updateState shows the tomorrow label.
										AppTask task = TaskDbUtils.querySignTask(context, advertInfo.ad_packname);
										if (task != null) {
											task.signCount++;
											task.lastSignDay = DateUtils.today();
											TaskDbUtils.updateSignTask(context,task);
											
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													MessageUtil.showToastResource(context,R.string.daily_sign_succeed);
												}
											});
										}
									}
									@Override
									public void onFailure(int status,final String message) {
										if (status == 201) {
											AppTask task = TaskDbUtils
													.querySignTask(context,
															advertInfo.ad_packname);
											if (task != null) {
												// Any signCount of 101 satisfies signCount >=
												// signMaxCount in updateState for signMaxCount up to 101.
												// Status 201 therefore makes the button show the
												// plain open label from then on.
												task.signCount = 101;
												TaskDbUtils.updateSignTask(
														context, task); // 更新数据库中状态
											}

										}
										// The server message is shown for every failure status,
										// 201 included.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												MessageUtil.showToast(context,
														message);
											}
										});

									}
								});
					} else if (task != null) {
						if (task.status == 6) { // 任务已完成，直接打开应用
							AppUtil.openApp(context, advertInfo.ad_packname);
						} else {
							// An installed app whose task row has any status other than 6 is
							// handed to the application's task controller.
							KoalaApplication.getInstance().getTaskController().startTask(context, task);
						}
					} else { // 直接打开
						AppUtil.openApp(context, advertInfo.ad_packname);
					}
				} else { // 应用未安装
					// App not installed: a downloaded APK with a task row installs directly for
					// status 6 or installs with tracking by ad id for status 3, and the return
					// skips a new start request.
					if (AppUpdateDownloader.isApkDownloaded(advertInfo.ad_download) // APK已下载
							&& task != null) // 任务已领取
					{
						if (task.status == 6)
						{
							AppUpdateDownloader.installApk(context,
									advertInfo.ad_download);
							return;
						} else if (task.status == 3) {
							AppUpdateDownloader.installAndTrack(context,
									advertInfo.ad_id, advertInfo.ad_packname,
									advertInfo.ad_download);
							return;
						}
					}

					if (AppUpdateDownloader.isDownloading(advertInfo.ad_download) == false) {
						// The button stays disabled until taskHandler re-enables it after either
						// result, which blocks duplicate start requests.
						stateButton.setEnabled(false);
						progressDialog = new ProgressDialog(context);
						progressDialog
								.setMessage(getString(R.string.checked_task_requesting));
						progressDialog.show();

						ApiRequests.startTask(context, advertInfo,
								new StartTaskCallback() {

									@Override
									public void onSuccess() {
										// Only a message is posted here; all view work happens in
										// taskHandler.
										taskHandler
												.sendEmptyMessage(MSG_TASK_READY);
									}

									@Override
									public void onFailure(String message) {
										Message msg = new Message();
										msg.what = MSG_TASK_ERROR;
										msg.obj = message;
										taskHandler.sendMessage(msg);
									}

								});
					}
				}

			}

		} else {
			PermissionUtil.openUsageSettings(context);
		}
	}

	/**
	 * Builds a downloader for this ad and refreshes the label when the download completes or
	 * fails. updateState is also called right after startDownload so the label can move off the
	 * start text and the poll can begin.
	 */
	private void startDownloadTask() {
		AppUpdateDownloader helper = new AppUpdateDownloader(context);
		helper.setListener(new DownloadListener() {
			@Override
			public void onStart() {}

			@Override
			public void onComplete(String url) {
				TaskDetailsActivity.this.updateState();
			}

			@Override
			public void onError(String url) {
				TaskDetailsActivity.this.updateState();
			}
		});
		helper.setAdInfo(advertInfo);
		if (iconBitmap != null) {
			helper.setIcon(iconBitmap);
		}
		helper.initNotification();
		helper.startDownload();
		updateState();
	}

	/**
	 * Message codes for taskHandler, sent by the start-task callbacks.
	 */
	private static final int MSG_TASK_READY = 1;
	private static final int MSG_TASK_ERROR = 2;

	/**
	 * Turns server start results into UI actions on the thread that created the activity. Each
	 * branch of MSG_TASK_READY ends by dismissing the dialog and re-enabling the button.
	 */
	Handler taskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TASK_READY:
				// Op type 7 stores a row with status 7, the same status startQuickTask checks to
				// reopen the quick task screen without a new request.
				if (advertInfo.ad_op_type == 7) { // 一键任务
					AppTask task = new AppTask();
					task.taskId = advertInfo.ad_id;
					task.status = 7;
					task.name = advertInfo.ad_name;
					task.packageName = advertInfo.ad_packname;
					task.tip = advertInfo.ad_tip;
					task.finishTime = 0;
					task.taskTime = advertInfo.ad_task_time;
					task.opType = advertInfo.ad_op_type;
					task.startTime = System.currentTimeMillis();
					task.price = advertInfo.ad_price;
					task.icon = advertInfo.ad_icon;
					task.downloadUrl = advertInfo.ad_download;
					// A task time of 0 from the ad falls back to 60000.
					if (task.taskTime == 0) {
						task.taskTime = 60000;
					}
					AlarmUtil.createAlarm(context, advertInfo.ad_packname,
							30);
					TaskDbUtils.addTask(context, task);

					Intent intent = new Intent(context, HtmlQuickTaskActivity.class);
					intent.putExtra("advertInfo", advertInfo);
					startActivityForResult(intent, 0);
				} else if (advertInfo.ad_op_type == 8) { // 加群任务
					ShareHelper.openUrl(context, advertInfo.ad_download);

					AppTask task = new AppTask();
					task.taskId = advertInfo.ad_id;
					task.status = 7;
					task.name = advertInfo.ad_name;
					task.packageName = advertInfo.ad_packname;
					task.tip = advertInfo.ad_tip;
					task.finishTime = 0;
					task.taskTime = advertInfo.ad_task_time;
					task.opType = advertInfo.ad_op_type;
					task.startTime = System.currentTimeMillis();
					task.price = advertInfo.ad_price;
					task.icon = advertInfo.ad_icon;
					task.downloadUrl = advertInfo.ad_download;
					if (task.taskTime == 0) {
						task.taskTime = 60000;
					}
					TaskDbUtils.addTask(context, task);
					// Day and month are stored separately under keys that end with the package
					// name; Calendar.MONTH is zero-based, so a March date stores 2.
					int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					int month = Calendar.getInstance().get(Calendar.MONTH);
					Prefs.putInt(context, "qun_day" + advertInfo.ad_packname, day);
					Prefs.putInt(context, "qun_month" + advertInfo.ad_packname, month);

					// Same delayed commit as the click path: after ten seconds the row is re-read,
					// set to 6 and committed, and the label refreshes only on success.
					taskHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							AppTask task = TaskDbUtils.queryTask(context,
									advertInfo.ad_packname);
							task.status = 6;
							ApiRequests.commitTaskStatus(context, task, new TaskStatusCallback() {
								public void onSuccess() {
									TaskDbUtils.updateTaskState(context, advertInfo.ad_packname, 6);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											updateState();
										}
									});
								}
								public void onFailure() {
									
								}
							});
						}
					}, 10 * 1000);
				} else { // 普通APP任务
					startDownloadTask();
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				stateButton.setEnabled(true);
				break;
			case MSG_TASK_ERROR:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// msg.obj carries the failure message string from the start-task callback.
				MessageUtil.showToast(context, (String) msg.obj);
				stateButton.setEnabled(true);
				break;
			}
		}
	};

	@Override
	public void initViews() {
		// Every later line dereferences advertInfo, so the extra has to be present.
		advertInfo = (AdInfo) getIntent().getSerializableExtra("advertInfo");

		titleView = (TextView) findViewById(R.id.tv_title);
		sizeView = (TextView) findViewById(R.id.tv_size);
		moneyView = (TextView) findViewById(R.id.tv_money);
		iconView = (ImageView) findViewById(R.id.iv_icon);
		stepHtmlView = (TextView) findViewById(R.id.tv_step_html);
		stateButton = (TextView) findViewById(R.id.btn_task_state);

		// 游戏图标
		Glide.with(context)
				.load(advertInfo.ad_icon)
				.asBitmap()
				.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

					@Override
					public void onResourceReady(Bitmap resource,
							com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
						// The bitmap arrives asynchronously, so a download started before this
						// callback runs gets no icon.
						if (resource != null) {
							iconBitmap = resource;
							iconView.setImageBitmap(resource);
						}
					}
				});

		// 任务名称
		titleView.setText(advertInfo.ad_name);
		// 赚取积分
		moneyView.setText(context.getResources().getString(
				R.string.task_score, advertInfo.ad_price));
		// 游戏大小
		sizeView.setText(advertInfo.ad_size);
		// 游戏步骤
		stepHtmlView.setText(Html.fromHtml(advertInfo.ad_tip));

		// The dialog is keyed by package name and shows the task tip as its body.
		MessageUtil.showDialogOnce(context, advertInfo.ad_packname,
				getString(R.string.task_process), advertInfo.ad_tip);

		stateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Op type 7 goes straight to startQuickTask and skips handleTaskClick, including
				// its usage permission check.
				if (advertInfo.ad_op_type == 7) { // 一键任务
					startQuickTask();
				} else {
					handleTaskClick();
				}
			}
		});

	}

	/**
	 * A row with status 7 or 6 reopens the quick task screen at once; otherwise a start request is
	 * sent, and on success taskHandler creates that row before opening the screen.
	 */
	protected void startQuickTask() {
		AppTask task = TaskDbUtils.queryTask(context, advertInfo.ad_packname);
		if (task != null && (task.status == 7 || task.status == 6)) {
			Intent intent = new Intent(context, HtmlQuickTaskActivity.class);
			intent.putExtra("advertInfo", advertInfo);
			startActivityForResult(intent, 0);
		} else {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.checked_task_requesting));
			progressDialog.show();

			ApiRequests.startTask(context, advertInfo, new StartTaskCallback() {

				@Override
				public void onSuccess() {
					taskHandler.sendEmptyMessage(MSG_TASK_READY);
				}

				@Override
				public void onFailure(String message) {
					Message msg = new Message();
					msg.what = MSG_TASK_ERROR;
					msg.obj = message;
					taskHandler.sendMessage(msg);
				}

			});
		}
	}
}
