/*
 * Shows a paged list of app-download tasks and lets the user download, install or open each app.
 * loadTasks runs on a worker thread: it builds an encrypted request from buildTaskUrl, decrypts
 * and filters the reply into AdInfo items, and posts them to listHandler, which appends them and
 * refreshes the adapter. Clicking a row's state button goes through handleTaskClick, which may ask
 * the server to start the task before startDownload runs. updateTaskState derives each item's
 * button label from the local task database, install status and download status, and kicks
 * progressHandler. progressHandler then polls download progress every two seconds while any item
 * is still downloading.
 */
package com.bralevo.shiwan.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.database.DownloadDao;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.dialog.PackageUsageDialog;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.TitleBar;
import com.bralevo.shiwan.util.BitmapUtil;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.PermissionUtil;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpdTasksActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

	private ListView listView;
	private TextView emptyView;
	private ProgressBar loadingBar;
	private SwipeRefreshLayout refreshLayout;
	private ImageView refreshButton;

	private ArrayList<AdInfo> tasks = new ArrayList<>();
	private TaskAdapter adapter;

	/**
	 * Packages returned by TaskDbUtils.getUninstallList, refreshed at the start of every load;
	 * tasks whose package is listed here and that have ad_app_filter set are dropped.
	 */
	private ArrayList<String> filteredPackages;
	private ProgressDialog progressDialog;

	/**
	 * Guards against overlapping loads; set before the worker thread starts and cleared only by
	 * listHandler, so refresh and retry taps are ignored until the current request answers.
	 */
	private boolean isLoading;

	/**
	 * Number of tasks requested per page; sent in the request together with offset.
	 */
	private int pageSize = 15;
	/**
	 * Count of raw items received so far, including items filtered out locally, so the next page
	 * starts after everything the server already sent; reset to 0 on every refresh.
	 */
	private int offset;

    /**
     * Kept in a field so onResume can relabel its button once the user comes back from the
     * usage-access settings with the permission granted.
     */
    private PackageUsageDialog dialog;

	private static final int MSG_LOAD_FAILED = 1;
	private static final int MSG_LOAD_SUCCESS = 2;

	/**
	 * These codes share values with MSG_LOAD_FAILED and MSG_LOAD_SUCCESS but go only to
	 * actionHandler, so the two sets never meet.
	 */
	private static final int MSG_CLICK_TASK = 1;
	private static final int MSG_TOAST_ERROR = 2;

	/**
	 * Receives load results from the loadTasks worker thread and applies them on the UI thread;
	 * both cases clear isLoading so the next load is allowed.
	 */
	Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadingBar.setVisibility(View.GONE);
			switch (msg.what) {
				case MSG_LOAD_FAILED:
					isLoading = false;
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
					refreshLayout.setVisibility(View.GONE);
					// Failure hides the list and turns the empty view into an enabled retry
					// control; its click listener in initViews starts a new load.
					emptyView.setText(R.string.network_error_retry);
					emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					emptyView.setEnabled(true);
					emptyView.setVisibility(View.VISIBLE);
					break;
				case MSG_LOAD_SUCCESS:
					isLoading = false;
					// The new page is appended to the activity's accumulated list, and the whole
					// list is copied into the adapter, so pages build up until a refresh clears
					// tasks.
					ArrayList<AdInfo> newTasks = (ArrayList<AdInfo>)msg.obj;
					if (newTasks != null && newTasks.size() > 0) {
						tasks.addAll(newTasks);
						adapter.setTasks(tasks);
						// Labels are recomputed right away so the new rows show their download,
						// install or open state and progress polling starts if needed.
						updateTaskState(true);
						refreshLayout.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else {
						// An empty page hides the list and shows the no-task text with its icon;
						// the view is disabled so it does not act as a retry button.
						refreshLayout.setVisibility(View.GONE);
						emptyView.setText(R.string.no_task);
						emptyView.setEnabled(false);
						emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_task, 0, 0);
						emptyView.setVisibility(View.VISIBLE);
					}
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
					break;
			}
		}
	};

	/**
	 * Moves the results of ApiRequests.startTask back to the main thread: success starts the
	 * download, failure closes the request dialog and toasts the server message.
	 */
	Handler actionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_CLICK_TASK:
                    AdInfo adInfo = (AdInfo) msg.obj;
					startDownload(adInfo);
					break;
				case MSG_TOAST_ERROR:
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					MessageUtil.showToast(context, (String) msg.obj);
					break;
			}
		}
	};

	/**
	 * Checks run in this order: usage-access permission, an already running download, install
	 * status, an already downloaded package, and only then a new download. A finished task (status
	 * 6) opens the app if it is installed, or installs the downloaded package if it is not. An
	 * installed app with an unfinished record is handed to the task controller. An uninstalled app
	 * with a downloaded package and status 3 is installed with tracking. Everything else asks the
	 * server to start the task first.
	 */
	private void handleTaskClick(final AdInfo adInfo) {
        // Without usage access nothing else happens; the dialog sends the user to the system
        // settings screen.
        if (!PermissionUtil.hasUsagePermission(context)) {
            dialog = new PackageUsageDialog(context, new PackageUsageDialog.SettingsListener() {
                @Override
                public void onSettingsClick() {
                    PermissionUtil.openUsageSettings(context);
                }
            });
            dialog.show();
        }
        else if (!AppUpdateDownloader.isDownloading(adInfo.ad_download)) {
            AppTask appTask = TaskDbUtils.queryTask(context, adInfo.ad_packname);
			boolean isInstalled = AppUtil.isInstalled(context, adInfo.ad_packname);
			// 如果app已经安装
			if (isInstalled) {
				if (appTask != null) {
					// 如果完成状态
					if (appTask.status == 6) {
						// 直接打开应用
						AppUtil.openApp(context, adInfo.ad_packname);
					} else {
						// An installed app with an unfinished task record is passed to the task
						// controller instead of being opened directly.
						KoalaApplication.getInstance().getTaskController().startTask(context, appTask);
					}
				} else {
					// 直接打开应用
					AppUtil.openApp(context, adInfo.ad_packname);
				}
			} else {
				// 如果安装包存在
				if (AppUpdateDownloader.isApkDownloaded(adInfo.ad_download) && appTask != null) {
					// 如果完成状态
					if (appTask.status == 6) {
						// 直接安装
						AppUpdateDownloader.installApk(context, adInfo.ad_download);
						return;
					} else if (appTask.status == 3) {
						AppUpdateDownloader.installAndTrack(context, adInfo.ad_id, adInfo.ad_packname, adInfo.ad_download);
						return;
					}
				}

				// 开始下载
				if (!AppUpdateDownloader.isDownloading(adInfo.ad_download)) {
					// The dialog stays up until actionHandler reports an error or startDownload's
					// icon callback dismisses it.
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(getString(R.string.checked_task_requesting));
					progressDialog.show();

					ApiRequests.startTask(context, adInfo, new ApiRequests.StartTaskCallback() {
						@Override
						public void onSuccess() {
							Message msg = new Message();
							msg.what = MSG_CLICK_TASK;
							msg.obj = adInfo;
							actionHandler.sendMessage(msg);
						}

						@Override
						public void onFailure(String errorMessage) {
							Message msg = new Message();
							msg.what = MSG_TOAST_ERROR;
							msg.obj = errorMessage;
							actionHandler.sendMessage(msg);
						}
					});
				}
			}
		}
	}

	/**
	 * Runs on both the UI thread and worker threads. It is synchronized on the activity, the same
	 * lock setTasks takes, so the adapter list cannot be replaced while it is being walked.
	 * Precedence per item: status 6 gives the done label whether or not the app is installed.
	 * Otherwise an installed app shows open if it has a task record and installed if not. An
	 * uninstalled app with a record and a download URL shows install or download and sets the
	 * downloading flag. With no record it shows download.
	 */
	private synchronized void updateTaskState(boolean needUpdateUi) {
		Logger.debug(TAG, "updateAdTaskState");

		ArrayList<AdInfo> adInfos = adapter.getTasks();
		if (adInfos != null) {
			for (int i = 0; i < adInfos.size(); i++) {
				AdInfo adInfo = adInfos.get(i);
				String downloadUrl = adInfo.ad_download;
				String packageName = adInfo.ad_packname;
				AppTask appTask = TaskDbUtils.queryTask(context, packageName);

				if (appTask != null && appTask.status == 6) {
					adInfo.state = context.getResources().getString(R.string.btn_state_done);
				} else {
					boolean isInstalled = AppUtil.isInstalled(context, packageName);
					if (isInstalled) {
						if (appTask != null) {
							adInfo.state = context.getResources().getString(R.string.btn_state_open);
						} else {
							adInfo.state = context.getResources().getString(R.string.btn_state_installed);
						}
					} else if (appTask != null) {
						// With a task record but an empty download URL the item's previous state
						// and downloading flag are left as they were.
						if (!TextUtils.isEmpty(downloadUrl)) {
							if (AppUpdateDownloader.isApkDownloaded(downloadUrl)) {
								adInfo.downloading = false;
								adInfo.state = context.getResources().getString(R.string.btn_state_install);
							}
							else if (AppUpdateDownloader.isDownloading(downloadUrl)) {
								adInfo.downloading = true;
								adInfo.state = context.getResources().getString(R.string.btn_state_download);
							}
							else {
								adInfo.downloading = false;
								adInfo.state = context.getResources().getString(R.string.btn_state_download);
							}
						}
					} else {
						adInfo.state = context.getResources().getString(R.string.btn_state_download);
					}
				}
			}

			if (needUpdateUi) {
				// Item fields may change off the main thread, but the list view is notified only
				// on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}

		// The pending poll is removed before sending a new one, so repeated calls never start more
		// than one two-second progress loop.
		progressHandler.removeMessages(0);
		progressHandler.sendEmptyMessage(0);
	}

	/**
	 * Only one load runs at a time. Any path that does not reach MSG_LOAD_SUCCESS posts
	 * MSG_LOAD_FAILED, including an empty reply, a reply without a list array, or any exception
	 * during decoding or parsing.
	 */
	private void loadTasks() {
		if (isLoading) {
			return;
		}

		isLoading = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				filteredPackages = TaskDbUtils.getUninstallList(context);

				String url = buildTaskUrl();
				Logger.info("getAdvertTask url", url);
				if (url != null) {
					try {
						String jsonResult = HttpUtils.get(url);
						if (!TextUtils.isEmpty(jsonResult)) {
							Logger.debug("task onResponse", jsonResult);
							// The reply is URL-decoded first and then decrypted with AesCipher,
							// the reverse of how buildTaskUrl encodes the request.
							jsonResult = URLDecoder.decode(jsonResult, "utf-8");
							JSONObject jsonObject = new JSONObject(AesCipher.decrypt(jsonResult));

							Logger.info("getAdvertTask onResponse", jsonObject.toString());

							JSONArray taskArray = jsonObject.optJSONArray("list");
							ArrayList<AdInfo> adInfos = new ArrayList<AdInfo>();
							ArrayList<String> completableApps = TaskDbUtils.getCompletablePackages(context);
							if (taskArray != null) {
								// Offset grows by the raw array length before filtering. For
								// example, a page of 15 items with 3 skipped adds 15 to offset but
								// shows only 12 rows.
								offset += taskArray.length();
								for (int i = 0; i < taskArray.length(); i++) {
									JSONObject task = taskArray.optJSONObject(i);
                                    AdInfo adInfo = new AdInfo();
                                    adInfo.ad_packname = task.optString("ad_packname");

									// Items without a package name are skipped, because every
									// later lookup in the database and on the device is keyed by
									// package.
									if (TextUtils.isEmpty(adInfo.ad_packname)) {
										continue;
									}

									// Packages returned by getCompletablePackages are never
									// listed.
									if (completableApps.contains(adInfo.ad_packname)) {
										continue;
									}

                                    if (task.has("ad_app_filter")) {
                                        adInfo.ad_app_filter = task.optBoolean("ad_app_filter");
                                    }

                                    // A task is kept unless ad_app_filter is true and either its
                                    // package is in filteredPackages, or it has no local task
                                    // record while the app is already installed. For example, an
                                    // installed app with no record and the filter flag set is
                                    // hidden, while the same app without the flag is shown.
                                    if (!((filteredPackages.contains(adInfo.ad_packname) && adInfo.ad_app_filter)
                                            || (TaskDbUtils.queryTask(context, adInfo.ad_packname) == null && AppUtil.isInstalled(context, adInfo.ad_packname) && adInfo.ad_app_filter))) {
										adInfo.ad_op_type = task.optInt("ad_op_type");
										adInfo.ad_id = task.optString("ad_id");
										adInfo.ad_adwords = URLDecoder.decode(task.optString("ad_adwords"), "utf-8");
										adInfo.ad_download = URLDecoder.decode(task.optString("ad_download"), "utf-8");
                                        adInfo.ad_icon = task.optString("ad_icon");
										adInfo.ad_image_url = task.optString("ad_image_url");
										adInfo.ad_itunes_id = task.optLong("ad_itunes_id");
										adInfo.ad_lad = task.optInt("ad_lad");
										adInfo.ad_name = URLDecoder.decode(task.optString("ad_name"), "utf-8");
										adInfo.ad_num = task.optString("ad_num");
										adInfo.ad_remain = task.optString("ad_remain");
										adInfo.ad_points = task.optString("ad_points");
										adInfo.ad_price = MoneyUtil.format(task.optDouble("ad_price"));
										adInfo.ad_rapidactivation = task.optInt("ad_rapidactivation");
										adInfo.ad_searchword = URLDecoder.decode(task.optString("ad_searchword"), "utf-8");
										adInfo.ad_size = task.optString("ad_size");
										adInfo.ad_sort_name = URLDecoder.decode(task.optString("ad_sort_name"), "utf-8");
										adInfo.ad_tip = URLDecoder.decode(task.optString("ad_tip"), "utf-8");
										adInfo.ad_type = task.optInt("ad_type");
										// A missing or zero ad_type is stored as 1.
										if (adInfo.ad_type == 0) {
											adInfo.ad_type = 1;
										}
										adInfo.ad_task_time = task.optLong("ad_time_open");
                                        // Both times are multiplied by 1000 on the way in, so a
                                        // server value of 1500 becomes 1500000; zero stays zero
                                        // when the field is absent.
                                        adInfo.ad_begin_time = task.optLong("ad_begin_time") * 1000;     // ad_begin_time 活动开始时间
                                        adInfo.ad_end_time = task.optLong("ad_end_time") * 1000;         // ad_end_time 活动结束时间

                                        if (task.has("ad_comment_required")) {
                                            adInfo.ad_comment_required = task.optInt("ad_comment_required");
                                            adInfo.ad_comment_prompt = task.optString("ad_comment_prompt");
                                        }

										if (task.has("id_int")) {
											adInfo.id_int = task.optString("id_int");
										}

										// 解析notify字段
										JSONObject notifyObject = task.optJSONObject("notify");

										if (notifyObject != null) {
											// Maps each notify key to its AdInfo tracking event.
											// Only keys whose arrays are non-empty are stored, and
											// each array keeps its order in trackingUrls.
											Map<String, Integer> trackingKeys = new HashMap<>();
											trackingKeys.put("show", AdInfo.TrackingEvent_AD_EXPOSURE);
											trackingKeys.put("click", AdInfo.TrackingEvent_AD_CLICK);
											trackingKeys.put("download", AdInfo.TrackingEvent_APP_AD_DOWNLOAD);
											trackingKeys.put("install", AdInfo.TrackingEvent_APP_AD_INSTALL);

											for (String key : trackingKeys.keySet()) {
												if (notifyObject.has(key)) {
													JSONArray jsons = notifyObject.optJSONArray(key);
													if (jsons != null && jsons.length() > 0) {
														ArrayList<String> urls = new ArrayList<>();
														for (int j = 0; j < jsons.length(); j++) {
															urls.add(jsons.optString(j));
														}
														adInfo.trackingUrls.put(trackingKeys.get(key), urls);
													}
												}
											}
										}

                                        adInfo.isAD = true;
                                        adInfo.isSelf = true;
                                        adInfos.add(adInfo);
                                    }
								}
								// Ordering within a page follows AdInfo's own compareTo; pages are
								// appended in arrival order, so items are sorted within a page but
								// not across pages.
								Collections.sort(adInfos);

								Message msg = new Message();
								msg.what = MSG_LOAD_SUCCESS;
								msg.obj = adInfos;
								listHandler.sendMessage(msg);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				listHandler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
		}).start();
	}

	/**
	 * The download starts only after Glide finishes loading the icon, because the notification is
	 * built with it. A failed icon load forwards to onResourceReady with null, so the download
	 * still starts, only without an icon. Download errors and completion both recompute item
	 * states; completion also asks for install permission if the app lacks it.
	 */
	private void startDownload(final AdInfo adInfo) {
		final AppUpdateDownloader downloader = new AppUpdateDownloader(context);
		downloader.setListener(new AppUpdateDownloader.DownloadListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onError(String url) {
								updateTaskState(true);
							}

							@Override
							public void onComplete(String url) {
                                if (!PermissionUtil.hasInstallPermission(context)) {
                                    PermissionUtil.requestInstallPermission(context);
                                }
								updateTaskState(true);
							}
						});
		downloader.setAdInfo(adInfo);

		Glide.with(context)
				.load(adInfo.ad_icon)
				.asBitmap()
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
						if (bitmap != null) {
							downloader.setIcon(bitmap);
						}
						downloader.initNotification();
						downloader.startDownload();
						// Recomputing states here marks the item as downloading, and the call also
						// starts the progress poll.
						updateTaskState(true);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}

					@Override
					public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
						onResourceReady(null, null);
					}
				});
	}

	/**
	 * The request JSON combines the common parameters with pageSize and offset. It is encrypted,
	 * URL-encoded and appended as the info query value. If any step throws, the bare prefix with
	 * an empty info value is returned.
	 */
	private String buildTaskUrl() {
		String url = "http://api.tasks.example/apiAd/download?info=";

		try {
			JSONObject jsonObject = CommonParams.buildCommonParams(context);
			jsonObject.put("pageSize", pageSize);
			jsonObject.put("offset", offset);

			Logger.debug("cpd task request", jsonObject.toString());

			url = "http://api.tasks.example/apiAd/download?info=" + URLEncoder.encode(AesCipher.encrypt(jsonObject.toString()), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	@Override
	protected void onResume() {
		super.onResume();

        // After returning from the settings screen with usage access granted, the still-open
        // dialog's button is relabeled.
        if (dialog != null && PermissionUtil.hasUsagePermission(context)) {
            dialog.setButtonText(R.string.btn_done);
        }

		// States are recomputed on a worker thread because each item needs database and
		// package-manager lookups, and the user may have installed or opened apps while away.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateTaskState(true);
			}
		}).start();

		KoalaApplication.getInstance().getTaskController().setCurrentActivity(this);
	}

	@Override
	public void initViews() {
		refreshButton = (ImageView) findViewById(R.id.iv_refresh);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a load or a swipe refresh is in progress. From the empty or error
				// view it shows the centered loading bar; from the list it shows the swipe
				// spinner. Either way the pages are cleared and loading restarts at offset 0.
				if(!isLoading && !refreshLayout.isRefreshing()) {
					if(emptyView.getVisibility() == View.VISIBLE){
						tasks.clear();
						emptyView.setVisibility(View.GONE);
						loadingBar.setVisibility(View.VISIBLE);
					}else {
						emptyView.setVisibility(View.GONE);
						loadingBar.setVisibility(View.GONE);
						refreshLayout.setVisibility(View.VISIBLE);
						refreshLayout.setRefreshing(true);
						tasks.clear();
					}
					offset = 0;
					loadTasks();
				}
			}
		});

		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.holo_green_light, R.color.holo_blue_bright, R.color.holo_orange_light, R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(this);

		emptyView = (TextView) findViewById(R.id.tv_empty);
		// Retries the load without resetting offset or clearing tasks; whether it starts a new
		// request depends on isLoading.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyView.setVisibility(View.GONE);
				loadingBar.setVisibility(View.VISIBLE);
				loadTasks();
			}
		});

		listView = (ListView) findViewById(R.id.lv_tasks);
		adapter = new TaskAdapter(context, tasks);
		listView.setAdapter(adapter);
		// 点击列表项（非按钮）打开任务详情
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, TaskDetailsActivity.class);
				// The item is passed to the details screen as an extra, so AdInfo must be
				// serializable or parcelable for this to work.
				intent.putExtra("advertInfo", adapter.getTask(position));
				startActivity(intent);
			}
		});

		// The first page is requested as soon as the views are wired.
		loadTasks();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpd_tasks);
		TitleBar.setTitleWithBack(activity, R.string.activity_title_tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the two-second progress poll so it does not keep posting to a destroyed activity.
		progressHandler.removeMessages(0);
	}

	@Override
	public void onRefresh() {
		// A pull while a load is already running just stops the spinner, since listHandler will
		// deliver the pending result.
		if(!isLoading){
			offset = 0;
			tasks.clear();
			loadTasks();
		}else if(refreshLayout.isRefreshing()){
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Polls download progress: while hasDownloading finds an active item it refreshes progress and
	 * schedules itself again in 2000 ms. Once nothing is downloading the loop ends until
	 * updateTaskState posts again.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					if (hasDownloading()) {
						refreshDownloadProgress();
						progressHandler.removeMessages(0);
						progressHandler.sendEmptyMessageDelayed(0, 2000);
					}
					break;
			}
		}
	};

	private boolean hasDownloading() {
		ArrayList<AdInfo> ads = adapter.getTasks();
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				if (ads.get(i).downloading) {
					return true;
				}
			}
		}

		return false;
	}

	private void refreshDownloadProgress() {
		ArrayList<AdInfo> ads = adapter.getTasks();
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				AdInfo ad = ads.get(i);
				if (ad.downloading) {
					// Progress is read from DownloadDao by ad_id; at 100 the item leaves the
					// downloading state, so its row shows the state label again and the poll can
					// stop.
					ad.progress = DownloadDao.getProgress(context, ad.ad_id);
					if (ad.progress == 100) {
						ad.downloading = false;
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Holds its own copy of the task list, separate from the activity's accumulated list, and
	 * tracks which exposure URLs were already reported for the current data.
	 */
	private class TaskAdapter extends BaseAdapter {

		private ArrayList<AdInfo> tasks;
		/**
		 * Exposure URLs already sent for the current data. It is cleared whenever the data is
		 * replaced, so a refresh or new page reports all visible items again.
		 */
		private List<String> reportedUrls = Collections.synchronizedList(new ArrayList<String>());
		private Context context;

		public TaskAdapter(Context context, ArrayList<AdInfo> tasks) {
			this.tasks = new ArrayList<AdInfo>();
			reportedUrls.clear();
			this.context = context;
			this.tasks.addAll(tasks);
		}

		public AdInfo getTask(int position) {
			return tasks.get(position);
		}

		public ArrayList<AdInfo> getTasks() {
			return tasks;
		}

		public void setTasks(ArrayList<AdInfo> taskArrayList){
			reportedUrls.clear();
			// Takes the same lock as updateTaskState, so the list is never cleared while that
			// method is iterating over it.
			synchronized (CpdTasksActivity.this) {
				tasks.clear();
				tasks.addAll(taskArrayList);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tasks.size();
		}

		@Override
		public Object getItem(int i) {
			return getTask(i);
		}

		@Override
		public long getItemId(int i) {
			// The position is used as the ID, so IDs are not stable across reloads.
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder = null;

			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.listview_item_task, viewGroup, false);

				viewHolder.titleView = (TextView) view.findViewById(R.id.tv_title);
				viewHolder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
				viewHolder.priceView = (TextView) view.findViewById(R.id.tv_price);
				viewHolder.stateView = (TextView) view.findViewById(R.id.tv_state);
				viewHolder.sizeView = (TextView) view.findViewById(R.id.tv_size);
				viewHolder.tipView = (TextView) view.findViewById(R.id.tv_tips);

				viewHolder.progressText = (TextView) view.findViewById(R.id.tv_progress);
				viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			final AdInfo adInfo = tasks.get(position);

			viewHolder.titleView.setText(adInfo.ad_name);
			viewHolder.tipView.setText(adInfo.ad_tip);
			viewHolder.sizeView.setText(adInfo.ad_size);
			viewHolder.priceView.setText(context.getResources().getString(R.string.task_score, adInfo.ad_price));

			// While downloading, the state label is hidden and replaced by the progress bar and a
			// percentage text, such as 42%.
			if (adInfo.downloading) {
				viewHolder.stateView.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.progressText.setVisibility(View.VISIBLE);
				viewHolder.progressText.setText(adInfo.progress + "%");
				viewHolder.progressBar.setProgress(adInfo.progress);
			} else {
				viewHolder.stateView.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.progressText.setVisibility(View.GONE);
			}

			// Ended tasks get a grayscale icon through a custom target; the icon is not set if the
			// bitmap or its gray copy is null.
			if (adInfo.isEnd) {
				final ViewHolder finalViewHolder = viewHolder;
				Glide.with(context).load(adInfo.ad_icon).asBitmap().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
						if (bitmap != null) {
							Bitmap grayBitmap = BitmapUtil.toGrayBitmap(bitmap);
							if (grayBitmap != null) {
								finalViewHolder.iconView.setImageBitmap(grayBitmap);
							}
						}
					}
				});
			} else {
				Glide.with(context).load(adInfo.ad_icon).into(viewHolder.iconView);
			}

			// Each bind starts a thread that sends the item's exposure URLs. The check-and-add
			// happens under the list's lock, so concurrent binds of the same row send each URL
			// only once. A failed request removes its URL so a later bind retries it.
			final List<String> urls = adInfo.trackingUrls.get(AdInfo.TrackingEvent_AD_EXPOSURE);
			if (urls != null && urls.size() > 0) {
				Logger.info(TAG, "广告曝光上报trackingUrls size: " + urls.size());
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < urls.size(); i++) {
							String url = urls.get(i);
							synchronized (reportedUrls) {
								if (reportedUrls.contains(url)) {
									continue;
								}
								reportedUrls.add(url);
							}

							try {
								int code = HttpUtils.requestStatusCode(url, "");
								Logger.info(TAG, "广告曝光上报code: " + code + "_url=" + url);
							} catch (Exception e) {
								reportedUrls.remove(url);
								e.printStackTrace();
								Logger.info(TAG, "广告曝光上报失败url=" + url);
							}
						}
					}
				}).start();
			}

			viewHolder.stateView.setText(adInfo.state);
			// The label is selected only when it equals the done string, which lets the layout
			// style finished tasks differently.
			if (context.getResources().getString(R.string.btn_state_done).equals(adInfo.state)) {
				viewHolder.stateView.setSelected(true);
			} else {
				viewHolder.stateView.setSelected(false);
			}

			viewHolder.stateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only a logged-in user can act on a task; others get a toast and nothing else
					// happens.
					boolean hasLogin = KoalaApplication.getInstance().getUserInfo().loggedIn;
					if (!hasLogin) {
						MessageUtil.showToastResource(context, R.string.no_login);
					} else {
						handleTaskClick(adInfo);
					}
				}
			});

			return view;
		}

		private class ViewHolder {
			private TextView titleView;
			private ImageView iconView;
			private TextView priceView;
			private TextView sizeView;
			private TextView tipView;
			private TextView stateView;
			private TextView progressText;
			private ProgressBar progressBar;
		}
	}
}
