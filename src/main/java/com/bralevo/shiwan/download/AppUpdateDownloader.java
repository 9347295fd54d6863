/*
 * Downloads one advertised APK in the background, shows its progress in a notification, records
 * the task in the local database and reports ad tracking URLs at each stage. The call order is
 * setAdInfo (and optionally setIcon), then initNotification and setListener, then startDownload.
 * startDownload does one-time setup and then starts a worker thread. That thread streams the body
 * into a ".tmp" file, keeps a ".cfg" file of byte counts so a later run can resume, and posts 0x04
 * (progress), 0x05 (finished) or 0x03 (failed) to the handler. The handler updates the
 * notification, databases, listener and tracking, and on success opens the package installer. The
 * url-keyed static helpers share one downloading-url list held by KoalaApplication, plus an
 * md5-of-url file naming scheme.
 */
package com.bralevo.shiwan.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.DownloadDao;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.task.TaskListenerService;
import com.bralevo.shiwan.util.AlarmUtil;
import com.bralevo.shiwan.util.AppConstants;
import com.bralevo.shiwan.util.BitmapUtil;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.Md5Utils;
import com.bralevo.shiwan.util.Prefs;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Each instance holds the state of a single download. Its byte counters and retry budget are
 * shared between the worker thread and every retry.
 */
public class AppUpdateDownloader {
    /**
     * Partial data is written to fileName plus this suffix and is renamed to fileName only once
     * every expected byte has arrived.
     */
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * The config file holds exactly two little-endian longs, totalBytes then downloadedBytes,
     * which loadProgress reads back to resume.
     */
    private static final String CONFIG_SUFFIX = ".cfg";
    
    public Context context;
    
    private String saveDir;
    private String fileName;
    private String downloadUrl;
    private String appName;
    private String packageName;
    private String taskId;
    private AppTask taskRecord;
    private AdInfo adInfo;
    
    private NotificationManager notificationManager;
    private Notification notification;
    private Bitmap icon;
    /**
     * This starting value is replaced by initNotification, which derives an id from the clock.
     */
    private int notificationId = 2015;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Every failure path consumes one retry, so the first attempt plus three retries are tried
     * before 0x03 is posted.
     */
    private int retryCount = 3;
    /**
     * Both counters are written from the worker thread and persisted by saveProgress after every
     * chunk. Setting both to 0 means the next attempt starts the file from the beginning.
     */
    private long totalBytes = 0;
    private long downloadedBytes = 0;
    /**
     * Guards the one-time setup in startDownload, so retries skip the directory setup, progress
     * loading, task state change, alarm and download-start tracking.
     */
    private boolean started;
    
    private DownloadListener listener;
    
    public AppUpdateDownloader(Context context) {
        this.context = context;
    }
    
    /**
     * Created while the constructor runs with the no-argument Handler, so it is bound to the
     * Looper of the thread that built this object. That thread must have one. The notification,
     * database, toast and startActivity calls all run there rather than on the worker thread.
     */
    private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 0x04: // progress update
                	// The worker sends obj as an Integer percentage: 0 at the start of a fresh
                	// download, then values up to 100.
                	final int progress = (Integer) msg.obj;
            		Logger.info("AppUpdateDownloadUtils", "download process : " + progress + "%");
                    
                	notificationBuilder.setContentText(progress +"%");
					notificationBuilder.setProgress(100, progress, false);
					notification = notificationBuilder.build();
					notificationManager.notify(notificationId, notification);
					
					// The same percentage is stored per taskId, so other code can read progress
					// without this instance.
					DownloadDao.saveProgress(context, taskId, progress);
                    break;
                case 0x03: // download failed
                	// The url is removed from the shared list before anything else, so a new
                	// attempt can add it again after a failure.
                	removeDownloading(downloadUrl);
                	if (listener != null) {
                		listener.onError(downloadUrl);
                	}
                	
                    notificationManager.cancel(notificationId);
                    MessageUtil.showToast(context, appName +
                            context.getResources().getString(R.string.download_error));
                	
					// A failed download drops the task row and the alarm for the package.
					TaskDbUtils.deleteTask(context, packageName);
                    AlarmUtil.cancelAlarm(context, packageName);
                    break;

                case 0x05: // download finished
                	AlarmUtil.cancelAlarm(context, packageName);
                	removeDownloading(downloadUrl);
                	// progress is published in steps, so the last step may stop short of 100
                	DownloadDao.saveProgress(context, taskId, 100);
                	
                	if (listener != null) {
                		listener.onComplete(downloadUrl);
                	}
                	
                	// adInfo must have been set by setAdInfo. Each URL list is reported on its own
                	// thread so network calls never block the handler thread, and an exception on
                	// one URL is logged and the loop goes on to the next.
                	final List<String> urls = adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_DOWNLOAD);
					if(urls != null && urls.size() > 0){
						Logger.info("AppUpdateDownloadUtils", "广告下载完成trackingUrls size: "+urls.size());
						new Thread(new Runnable() {
							public void run() {
								for(int i = 0; i<urls.size();i++){
									String url = urls.get(i);
									try {
										Logger.info("AppUpdateDownloadUtils", "广告下载完成上报code: " + HttpUtils.requestStatusCode(url,"") + "_url=" + url);
									} catch (Exception e) {
										e.printStackTrace();
										Logger.info("AppUpdateDownloadUtils", "广告下载完成上报失败url=" + url);
									}
								}
							}
						}).start(); 
					}
					
					final List<String> installStartUrls = adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_INSTALL_START);
					if(installStartUrls != null && installStartUrls.size() > 0){
						Logger.info("AppUpdateDownloadUtils", "广告开始安装trackingUrls size: "+installStartUrls.size());
						new Thread(new Runnable() {
							public void run() {
								for(int i = 0; i<installStartUrls.size();i++){
									String url = installStartUrls.get(i);
									try {
										Logger.info("AppUpdateDownloadUtils", "广告开始安装上报code: " + HttpUtils.requestStatusCode(url,"") + "_url=" + url);
									} catch (Exception e) {
										e.printStackTrace();
										Logger.info("AppUpdateDownloadUtils", "广告开始安装上报失败url=" + url);
									}
								}
							}
						}).start(); 
					}	 	

					// The active and install URL lists are not requested here. They are stored in
					// preferences under keys built from ad_packname.
					if(adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_ACTIVE) != null)
					 Prefs.putStringList(context, "active_track_"+adInfo.ad_packname, adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_ACTIVE));
					 if(adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_INSTALL) != null)
                	Prefs.putStringList(context, "intall_track_"+adInfo.ad_packname, adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_INSTALL));

					// The config file is renamed to a name with the current time appended, and
					// that renamed file is then deleted.
					File configFile = new File(saveDir, fileName + CONFIG_SUFFIX);//config文件
                    if (configFile.exists()) {//改名
                    	File renamedFile = new File(configFile.getAbsolutePath() + System.currentTimeMillis());
                        configFile.renameTo(renamedFile);
                        renamedFile.delete();
                    }
                	
                	// The task row moves to state 3. taskRecord is set to the same status before
                	// commitTaskStatus, so the submitted record carries it.
                	TaskDbUtils.updateInstallTime(context, packageName,
                            System.currentTimeMillis());
                	TaskDbUtils.updateTaskState(context, packageName, 3);
                	taskRecord.status = 3;
                	ApiRequests.commitTaskStatus(context, taskRecord, null);
                    	
                    // Uses the same key as installAndTrack, which maps the package name to the
                    // task that installed it.
                    Prefs.putString(context, packageName + "_install_taskId", taskId);
                    
                    Intent intent = new Intent();
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.setAction(Intent.ACTION_VIEW);
                    
                	// Both senders of 0x05 put the absolute path of the final (unsuffixed) file in
                	// obj.
                	File file = new File((String) msg.obj);
                	// The installer opens only if the file is still there. The alarm cancelled at
                	// the top of this case is then created again for the package.
                	if(file.exists() && file.isAbsolute()) {
                		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                		context.startActivity(intent);
                		
                		AlarmUtil.createAlarm(context, packageName, 30);

                    }
                	
                	// The notification is cancelled and the service started whether or not the
                	// installer was launched.
                	notificationManager.cancel(notificationId);
                    context.startService(new Intent(context, TaskListenerService.class));
                    break;
                }
            }
        };
        
    /**
     * Rebuilds the path from the md5 of the url, the same naming startDownload uses, so it finds
     * only a download that completed and was renamed. It does nothing if the file is absent.
     */
    public static void installApk(Context context, String url) {
  		final String apkPath = AppConstants.DOWNLOAD_DIR + Md5Utils.md5(url);
  		
  		Intent intent = new Intent();
  		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		intent.setAction(Intent.ACTION_VIEW);
  		
  		File file = new File(apkPath);
        if (file.exists() && file.isAbsolute()) {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
  	}
    
    /**
     * Records the install time and the package-to-task mapping before looking for the file, so
     * both are stored even when no installer is shown.
     */
    public static void installAndTrack(Context context, String taskId, String packageName, String url) {
    	TaskDbUtils.updateInstallTime(context, packageName,
                System.currentTimeMillis());
        
        Prefs.putString(context, packageName + "_install_taskId", taskId);
        
  		final String apkPath = AppConstants.DOWNLOAD_DIR + Md5Utils.md5(url);
  		
  		Intent intent = new Intent();
  		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		intent.setAction(Intent.ACTION_VIEW);
  		
  		File file = new File(apkPath);
        if (file.exists() && file.isAbsolute()) {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
  	}


    /**
     * Returns null only if opening the URL throws, and callers treat null as a retryable failure.
     */
    private HttpURLConnection openConnection() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl)
                    .openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            // resume from the bytes already written
            if (downloadedBytes > 0) {
                String startPos = downloadedBytes + "";
                String endPos = "";
                connection.setRequestProperty("RANGE", "bytes=" + startPos
                        + "-" + endPos);
            }
            connection.setRequestProperty("User-Agent", "AnyDownloader");
            connection.setReadTimeout(30 * 1000);
            connection.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connection;
    }
    
    /**
     * Runs on the worker thread and blocks it for 500 ms. A retry calls startDownload again, which
     * starts a fresh worker thread, while the current thread returns. With retryCount at 0, it
     * posts 0x03 instead.
     */
    private void retryDownload() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (retryCount > 0) {
            --retryCount;
            startDownload();
        } else {
        	handler.sendEmptyMessage(0x03);
        }
    }
    
    /**
     * If the config file is missing, both counters keep their current values (0 on a new
     * instance). A short file makes readLong throw EOFException, which is caught, possibly after
     * totalBytes has already been read.
     */
    private void loadProgress() {
        File file = new File(saveDir, fileName + CONFIG_SUFFIX);
        if (file.exists() && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                totalBytes = readLong(fis);
                downloadedBytes = readLong(fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Overwrites the whole config file on every call, so it always holds just the latest two
     * values (16 bytes).
     */
    private void saveProgress() {
        File file = new File(saveDir, fileName + CONFIG_SUFFIX);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            writeLong(fos, totalBytes);
            writeLong(fos, downloadedBytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // little-endian
    static void writeLong(OutputStream s, long val) throws IOException {
        // Writes the lowest byte first. For example, 258 (0x102) is written as 02 01 00 00 00 00
        // 00 00.
        s.write((byte)((val >>> 0) & 0xFF));
        s.write((byte)((val >>> 8) & 0xFF));
        s.write((byte)((val >>> 16) & 0xFF));
        s.write((byte)((val >>> 24) & 0xFF));
        s.write((byte)((val >>> 32) & 0xFF));
        s.write((byte)((val >>> 40) & 0xFF));
        s.write((byte)((val >>> 48) & 0xFF));
        s.write((byte)((val >>> 56) & 0xFF));
    }

    /**
     * Turns end-of-stream (-1) into EOFException, so a truncated config file fails instead of
     * yielding a wrong value.
     */
    private static int readByte(InputStream s) throws IOException {
        int b = s.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
    
    // little-endian
    static long readLong(InputStream s) throws IOException {
        // Reverses writeLong: the first byte read is the lowest. Each readByte result is 0..255,
        // so no sign bits leak into the shifts. The bytes 02 01 00 00 00 00 00 00 give back 258.
        long a = readByte(s);
        long b = readByte(s);
        long c = readByte(s);
        long d = readByte(s);
        long e = readByte(s);
        long f = readByte(s);
        long g = readByte(s);
        long h = readByte(s);
        return (h << 56)
                | (g << 48)
                | (f << 40)
                | (e << 32)
                | (d << 24)
                | (c << 16)
                | (b << 8)
                | a;
    }
    
    /**
     * Only checks that a file exists at the final md5 path. A download still in progress lives
     * under the ".tmp" name and does not count.
     */
    public static boolean isApkDownloaded(String url) {
    	boolean downloaded = false;
		
    	if(!TextUtils.isEmpty(url)) {
    		final String apkPath = AppConstants.DOWNLOAD_DIR + Md5Utils.md5(url);
    		
    		File file = new File(apkPath);
    		if(file.exists()) {
    			downloaded = true;
    		}
    	}
    	
    	return downloaded;
	}
    
    /**
     * Ignores empty urls. Entries live in the list held by KoalaApplication, so every instance and
     * the static helpers see the same set.
     */
    public static void addDownloading(String url) {
    	
    	// a retry starts the download again: the url stays listed once, so one remove clears it
    	if(!TextUtils.isEmpty(url) && !isDownloading(url)) {
    		KoalaApplication.getInstance().getDownloadingUrls().add(url);
    	}
    }
    
    /**
     * Called on both failure and completion. An empty url is ignored.
     */
    public static void removeDownloading(String url) {
    	
    	if(!TextUtils.isEmpty(url)) {
    		KoalaApplication.getInstance().getDownloadingUrls().remove(url);
    	}
    }
    
    /**
     * Returns false for an empty url, without consulting the shared list.
     */
    public static boolean isDownloading(String url) {
        
        boolean downloading = false;
        
        if(!TextUtils.isEmpty(url)) {
            downloading = KoalaApplication.getInstance().getDownloadingUrls().contains(url);
        }
        
        return downloading;
    }
    
    /**
     * onError and onComplete are called on the handler's thread with the download url.
     */
    public interface DownloadListener {
    	
    	void onStart();
    	void onError(String url);
    	void onComplete(String url);
    }
   
    /**
     * Must run before the worker posts its first 0x04, because the handler uses
     * notificationBuilder and notificationManager directly.
     */
    public void initNotification() {
  	    String millis = System.currentTimeMillis() + "";
  	    int length = millis.length();
  	    // Keeps the second half of the millisecond string. For a 13-digit value, length/2 = 6, so
  	    // the last 7 digits are kept, at most 9,999,999, which always fits an int.
  	    notificationId = Integer.parseInt(millis.substring(length/2, length));
  	  
  	    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  	  
  	    notificationBuilder = new NotificationCompat.Builder(context);
      	notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
      	
      	// 大图标
      	if(icon == null) {
      		// Used only when neither setIcon nor setAdInfo supplied a bitmap. To take effect,
      		// either must be called before this method.
      		icon = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_take_detail)).getBitmap();
      	}
      	
      	notificationBuilder.setLargeIcon(icon);
      	
      	// 标题
      	notificationBuilder.setContentTitle(appName);
      	
      	// 内容
      	notificationBuilder.setContentText(0 + "%");
      	
      	notificationBuilder.setProgress(100, 0, false);
      	
      	// 设置为进行中状态
      	notificationBuilder.setOngoing(true);
      	
      	// 实例化
      	notification = notificationBuilder.build();
      	// Plain assignment replaces whatever flags the builder set, and the next two lines OR more
      	// flags in.
      	notification.flags = Notification.FLAG_NO_CLEAR;
      	notification.flags |= Notification.FLAG_ONGOING_EVENT;
      	notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
      	notification.icon = android.R.drawable.stat_sys_download;
      	
      	// Tapping the notification fires a PendingIntent wrapping an empty Intent.
      	notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
  	}
    
    /**
     * A null bitmap is ignored, keeping the earlier icon. Only the width is compared with 48dp in
     * pixels. On a 2.0-density screen that is 96 px, so a 200 px wide bitmap is scaled to 96 by
     * 96.
     */
    public void setIcon(Bitmap icon) {
   		if(icon != null) {
   			int defaultIconSize = (int) TypedValue.applyDimension(
                   TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
   			
   			if(icon.getWidth() > defaultIconSize) {
   				this.icon = BitmapUtil.scaleBitmap(icon, defaultIconSize, defaultIconSize);
   			} else {
   				this.icon = icon;
   			}
   		}
   	}
    
    public void setListener(DownloadListener listener) {
    	this.listener = listener;
    }
    
    /**
     * Must be called before startDownload and initNotification, since they read downloadUrl,
     * adInfo and appName. The task row is inserted right away with status 1.
     */
    public void setAdInfo(AdInfo ad) {
    	this.adInfo = ad;
    	this.downloadUrl = ad.ad_download;
		this.appName = ad.ad_name;
		this.packageName = ad.ad_packname;
		this.taskId = ad.ad_id;
		
		if(ad.ad_bitmap_icon != null) {
			this.icon = ad.ad_bitmap_icon;
		}
    	
    	// 任务信息
        taskRecord = new AppTask();
        taskRecord.taskId = ad.ad_id;
        taskRecord.status = 1;
        taskRecord.name = ad.ad_name;
        taskRecord.packageName = ad.ad_packname;
        taskRecord.tip = ad.ad_tip;
        taskRecord.finishTime = 0;
        taskRecord.taskTime = ad.ad_task_time;
        taskRecord.opType = ad.ad_op_type;
        taskRecord.startTime = System.currentTimeMillis();
        taskRecord.price = ad.ad_price;
        taskRecord.icon = ad.ad_icon;
        taskRecord.downloadUrl = ad.ad_download;
        
        // A task time of 0 becomes 60,000.
        if(taskRecord.taskTime == 0) { // 默认1分钟
            taskRecord.taskTime = 1000 * 60;
        }
        
        TaskDbUtils.addTask(context, taskRecord);
    }
    
    /**
     * Serves both the first call and every retry. The url is added to the downloading list each
     * time, but the existence check keeps one entry.
     */
    public void startDownload() {
    	Logger.info("AppUpdateDownloadUtils", "startDownloadApp: "+downloadUrl);
			addDownloading(downloadUrl);
			
			if(!started) {
				saveDir = AppConstants.DOWNLOAD_DIR;
				if(!new File(saveDir).exists()) {
					new File(saveDir).mkdirs();
				}

				// Naming files by the md5 of the url makes the same url resume the same ".tmp" and
				// ".cfg" files, even from a new instance.
				fileName = Md5Utils.md5(downloadUrl);

				// Restores counters left by an earlier run before the first request, so
				// openConnection can send a Range header.
				loadProgress();

				started = true;
				
				// The task row moves to state 2, and an alarm is set for the package with the
				// argument 30.
				TaskDbUtils.updateTaskState(context, packageName, 2);
                AlarmUtil.createAlarm(context, packageName, 30);
                
                final List<String> urls = adInfo.trackingUrls.get(AdInfo.TrackingEvent_APP_AD_DOWNLOAD_START);
				if(urls != null && urls.size() > 0){
					Logger.info("AppUpdateDownloadUtils", "广告开始下载上报trackingUrls size: "+urls.size());
					new Thread(new Runnable() {
						public void run() {
							for(int i = 0; i<urls.size();i++){
								String url = urls.get(i);
								try {
									Logger.info("AppUpdateDownloadUtils", "广告开始下载上报code: " + HttpUtils.requestStatusCode(url,"") + "_url=" + url);
								} catch (Exception e) {
									e.printStackTrace();
									Logger.info("AppUpdateDownloadUtils", "广告开始下载上报失败url="+url);
								}
							}
						}
					}).start(); 
				}	 
			} 

			// All network and file work runs on this thread, which reports back only through
			// handler messages or by calling retryDownload.
			new Thread(new Runnable() {
				public void run() {
					int statusCode = 0;
					HttpURLConnection connection = openConnection();
					if (null != connection) {
						try {
							statusCode = connection.getResponseCode();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Any 2xx or 3xx status is accepted. Everything else, including a failed
						// getResponseCode that leaves 0, disconnects and retries.
						if (statusCode >= 200 && statusCode < 400) {
							// When a Range header was sent, this is the length of the remaining
							// part, not of the whole file.
							int contentLength = connection.getContentLength();

							File destinationFile = new File(saveDir, fileName);
							File tempFile = new File(saveDir, fileName + TEMP_SUFFIX);
							// A finished file from an earlier run is reused when its length equals
							// contentLength, and finishing is reported without downloading.
							if (destinationFile.exists()) {
								if (destinationFile.length() == contentLength) {
									connection.disconnect();
									Message message = new Message();
									message.obj = destinationFile.getAbsolutePath();
									message.what = 0x05;
									
									handler.sendMessage(message);
								} else {
									// A finished file of the wrong length is discarded with any
									// temp file. The counters are reset to 0 and saved, and one
									// retry is used.
									File file = new File(destinationFile.getAbsolutePath() + 
											System.currentTimeMillis());
									destinationFile.renameTo(file);
									file.delete();
									
									if (tempFile.exists()) {
	                                    file = new File(tempFile.getAbsolutePath() + 
	                                    		System.currentTimeMillis());
	                                    tempFile.renameTo(file);
	                                    file.delete();
									}
									connection.disconnect();

									totalBytes = downloadedBytes = 0;
									saveProgress();
									
									retryDownload();
								}
							} else {
								if (downloadedBytes != 0 && totalBytes != 0) {
									// saved progress no longer matches the server's file
									if (contentLength + downloadedBytes != totalBytes) {
										
										totalBytes = downloadedBytes = 0;
										saveProgress();

										if (tempFile.exists()) {
											File file = new File(tempFile.getAbsolutePath() + 
		                                    		System.currentTimeMillis());
	                                        tempFile.renameTo(file);
	                                        file.delete();
										}
										connection.disconnect();
										retryDownload();
										
										return;
									}
								} else {
									// A fresh download, or one with a zero counter, takes the
									// reply's length as the full size.
									totalBytes = contentLength;
								}

								InputStream is = null;
								try {
									is = connection.getInputStream();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// No stream is treated like a connection failure and retried.
								if (null == is) {
									connection.disconnect();
									retryDownload();
                                } else {
                                	RandomAccessFile tempRaf = null;
                                	
                                	try {
                                		tempRaf = new RandomAccessFile(tempFile, "rw");
                                	} catch(FileNotFoundException e) {
                                		e.printStackTrace();
                                	}
                                	
                                	// If the temp file cannot be opened, the download fails at
                                	// once without using a retry.
                                	if(tempRaf == null) {
                                		try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        connection.disconnect();
                                        handler.sendEmptyMessage(0x03);
                                        
                                        return;
                                	}
                                	
                                	long fileLength = 0;
                                	try {
                                		fileLength = tempRaf.length();
                                	} catch (IOException e) {
                                		e.printStackTrace();
                                	} 
									// The config claims more bytes than the temp file holds (say
									// 4000 against 3000 on disk). Resuming would leave a gap, so
									// everything is reset and retried.
									if (downloadedBytes > fileLength) {
										totalBytes = downloadedBytes = 0;
										saveProgress();
										
										try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        connection.disconnect();
                                        
                                        try {
                                            tempRaf.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        
                                        if (tempFile.exists()) {
                                            File file = new File(tempFile.getAbsolutePath() + 
		                                    		System.currentTimeMillis());
	                                        tempFile.renameTo(file);
	                                        file.delete();
										}
                                        retryDownload();
                                        
                                        return;
                                    }
									
									// A fresh download posts 0% before the first chunk.
									if (downloadedBytes == 0) {
										Message message = new Message();
										message.obj = 0;
										message.what = 0x04;
										
										handler.sendMessage(message);
									}
									
                                	byte[] buffer = new byte[8192];
                                    int rc = -1;
                                    long lastPublish = 0;
                                    
                                    try {
                                    	// Writing starts at the resume offset. Any bytes past it
                                    	// in the temp file are overwritten as new data arrives.
                                    	tempRaf.seek(downloadedBytes);
                                    } catch (IOException e) {
                                    	e.printStackTrace();
                                    }
                                    
                                    try {
                                        while ((rc = is.read(buffer)) != -1) {
                                            tempRaf.write(buffer, 0, rc);
                                            downloadedBytes += rc;
                                            // Progress is saved after every chunk, so the config
                                            // always matches the bytes written before it.
                                            saveProgress();
                                            
                                            // Computed in long to avoid overflow on large files.
                                            // With totalBytes 1000 and downloadedBytes 250, p =
                                            // 25.
                                            int p = (int) ((downloadedBytes * 100) / totalBytes);
                                            // A percent is published only once it is at least 2
                                            // above the last one sent. Starting from 0, p = 1 is
                                            // skipped and p = 2 is sent, so the last published
                                            // value can stop below 100.
                                            if (p - 1 > lastPublish) {
                                                lastPublish = p;
                                                Message msg = new Message();
                                				msg.obj = p;
                                				msg.what = 0x04;
                                				
                                				handler.sendMessage(msg);
                                            }
                                        }
                                    } catch (IOException e) {
                                        // A read error ends the loop. The size check below then
                                        // reports failure without using a retry.
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            tempRaf.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    
                                    // A short transfer posts 0x03 directly. Otherwise the temp
                                    // file is renamed to the final name, and the path is sent with
                                    // 0x05 only if that rename succeeds.
                                    if (downloadedBytes != totalBytes &&
                                            totalBytes >= 0) {
                                    	handler.sendEmptyMessage(0x03);
                                    } else if (tempFile.renameTo(new File(saveDir, fileName))) {
                                    	Message message = new Message();
                                        message.what = 0x05;
                                        message.obj = new File(saveDir, fileName).getAbsolutePath();
                                        
                                        handler.sendMessage(message);
								    } else {
								    	handler.sendEmptyMessage(0x03);
								    }
                                    
                                    // The connection is closed after the result message has been
                                    // posted.
                                    connection.disconnect();
                                }
							}
						} else {
							connection.disconnect();
							retryDownload();
						}
					} else {
						retryDownload();
					}
				}
			}).start();
    }
}
