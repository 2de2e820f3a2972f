/*
 * Runs file downloads as a started service and also acts on tapped notifications. Callers build an
 * Intent with DownloadIntent, which checks the url, the network and the storage permission before
 * starting the service. onStartCommand reads the extras and calls download, which runs the OkHttp
 * request on an RxJava io thread, writes the body to a temp file and renames it onto the picked
 * target. Along the way it emits DownloadEvent codes 1 (start), 2 (progress), 0 (done) or 3
 * (failed). A main-thread consumer turns each event into toasts, analytics and notifications whose
 * taps come back through the type and action extras.
 */
package com.dalviria.easyandroid.http.download;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dalviria.easyandroid.EasyTypeAction;
import com.dalviria.easyandroid.R;
import com.dalviria.easyandroid.easypermission.PermissionHelper;
import com.dalviria.easyandroid.utils.LogUtils;
import com.dalviria.easyandroid.util.NetworkUtils;
import com.dalviria.easyandroid.helper.ToastUtils;
import com.dalviria.easyandroid.share2.Analytics;
import com.dalviria.easyandroid.utils.app.AppInfoUtils;
import com.dalviria.easyandroid.utils.app.FileHistoryUtils;
import com.dalviria.easyandroid.helper.file.StorageUtils;
import com.dalviria.easyandroid.http.OkHttpUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSource;
import okio.Okio;

public class DownloadService extends Service
{
	// Picks a target file; appends "(n)" while a file with the same name but a different length exists
	private File createFile(final String url, final String dir, final String fileName,
			long expectedLength)
	{
		String rfn = fileName;
		if (!TextUtils.isEmpty(fileName))
		{
			// Only a "?" after the first character is cut, so "a.apk?v=2" gives "a.apk".
			if (fileName.indexOf("?") > 0)
			{
				rfn = fileName.substring(0, fileName.indexOf("?"));
			}
		} else
		{
			String temp = url.indexOf("?") > 0 ? url.substring(0, url.indexOf("?")) : url;
			rfn = temp.substring(temp.lastIndexOf("/") + 1);
		}
		// getName drops any directory parts, so a name like "sub/b.zip" stays inside dir as
		// "b.zip".
		rfn = new File(rfn).getName();

		File targetFile = new File(dir + File.separator + rfn);
		int nameAddNumber = 0;
		// The loop stops at a free name or at an existing file of exactly expectedLength, which
		// download then treats as complete. When the length is unknown (-1), no existing file can
		// match, so a free name is picked.
		while (targetFile.exists() && targetFile.length() != expectedLength)
		{
			nameAddNumber++;
			// For example, "b.zip" becomes "b(1).zip", then "b(2).zip"; a name without a dot such
			// as "b" becomes "b(1)".
			if (targetFile.getName().contains("."))
			{
				targetFile = new File(dir + File.separator + rfn.substring(0, rfn
						.lastIndexOf(".")) + "(" + nameAddNumber + ")" +
						rfn.substring(rfn.lastIndexOf(".")));
			} else
			{
				targetFile = new File(dir + File.separator + rfn + "(" + nameAddNumber + ")");
			}
		}
		return targetFile;
	}

	@SuppressLint("CheckResult")
	private void download(final Context context, final String url, final String dir,
			final String fileName, final boolean autoOpen)
	{
		// Without network or storage permission nothing is emitted, so no toast or notification
		// comes from here.
		if (!NetworkUtils.isNetworkAvailable(context))
		{
			return;
		}
		if (!PermissionHelper.hasPermissions(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			return;
		}

		// The emitter work runs on Schedulers.io and the events are delivered on the main thread,
		// so the blocking execute and the file writes stay off the UI thread.
		Observable.create(new ObservableOnSubscribe<DownloadEvent>()
		{
			// Held in a field so the progress source and the catch block can report the file
			// picked so far; it is still null if a failure comes before createFile returns.
			File downloadFile;

			@Override
			public void subscribe(@NonNull ObservableEmitter<DownloadEvent> e) throws Exception
			{
				// 600000 ms gives ten minutes each for connecting, reading and writing; execute
				// runs synchronously on the io thread.
				Response response = OkHttpUtils.get().url(url).build().connTimeOut(600000L).readTimeOut(
						600000L).writeTimeOut(600000L).execute();
				// A non-2xx status is thrown rather than sent as code 3, so it reaches the error
				// consumer below.
				if (!response.isSuccessful())
				{
					response.close();
					throw new IOException(response.code() + " " + response.message());
				}
				long total = 0;
				BufferedSink bufferedSink = null;
				try
				{
					// contentLength is -1 when the server sends no length, and that value is
					// passed on as total to createFile and to the events.
					total = response.body().contentLength();
					downloadFile = createFile(url, dir, fileName, total);

					// If the MIME type maps to an extension the name lacks, the target is picked
					// again with it appended: "b" with extension "zip" becomes "b.zip" in the same
					// directory.
					if (response.body().contentType() != null)
					{
						MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
						String ext = mimeTypeMap.getExtensionFromMimeType(response.body()
								.contentType().toString());
						if (!TextUtils.isEmpty(ext) && !downloadFile.getName().endsWith(ext))
						{
							downloadFile = createFile(url, downloadFile.getParent(),
									downloadFile.getName() + "." + ext, total);
						}
					}
					// Code 1 is sent before the existence check, so the start toast and
					// notification appear even when the file is already present.
					e.onNext(new DownloadEvent(1, url, downloadFile, total, 0));
					// An existing file of the expected length is reported finished at once,
					// without reading the body.
					if (downloadFile.exists() && downloadFile.length() == total)
					{
						e.onNext(new DownloadEvent(0, url, downloadFile, total, total));
					} else
					{
						// Bytes go to a .tmp file in the temp dir from StorageUtils, so the target
						// is only replaced after the whole body is written. A leftover temp file
						// from an earlier try is removed first.
						File temp = new File(StorageUtils.getTempDir(context), downloadFile.getName() + ".tmp");
						if (temp.exists())
						{
							temp.delete();
						}
						bufferedSink = Okio.buffer(Okio.sink(temp));
						final long finalTotal = total;
						bufferedSink.writeAll(new ForwardingSource(response.body().source())
						{
							long totalBytesRead;

							@Override
							public long read(@android.support.annotation.NonNull Buffer sink, long byteCount) throws
									IOException
							{
								long bytesRead = super.read(sink, byteCount);
								// At end of stream read returns -1, which adds nothing to the
								// count.
								totalBytesRead += bytesRead != -1 ? bytesRead : 0;
								// One code 2 event is sent per read, the final -1 read included;
								// the consumer skips events that do not change the whole percent.
								e.onNext(new DownloadEvent(2, url, downloadFile, finalTotal,
										totalBytesRead));
								return bytesRead;
							}
						});
						// Closing flushes the buffered bytes before the rename, and the finally
						// block then finds the sink closed.
						bufferedSink.close();
						if (downloadFile.exists())
						{
							downloadFile.delete();
						}
						temp.renameTo(downloadFile);
						e.onNext(new DownloadEvent(0, url, downloadFile, total, total));
					}
				} catch (IOException ee)
				{
					// Write and read failures become a code 3 event with progress 0 rather than an
					// error, so the stream still completes; other exceptions go to the error
					// consumer.
					LogUtils.logError(ee, ee.getMessage());
					e.onNext(new DownloadEvent(3, url, downloadFile, total, 0));
				} finally
				{
					try
					{
						// Closes a sink that an exception left open; a failing close is reported
						// as code 3 as well.
						if (bufferedSink != null && bufferedSink.isOpen())
						{
							bufferedSink.close();
						}
					} catch (IOException ee)
					{
						LogUtils.logError(ee, ee.getMessage());
						e.onNext(new DownloadEvent(3, url, downloadFile, total, 0));
					}
				}

				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				new Consumer<DownloadEvent>()
				{
					// The last percent shown. It starts at -1 so that the first progress event,
					// even at 0%, updates the notification.
					int percent = -1;

					@Override
					public void accept(@NonNull DownloadEvent event) throws Exception
					{
						// With UMENG_CHANNEL metadata "google", events for files ending in apk are
						// dropped. This also covers names taken from the url or the MIME type,
						// which the fileName check in onStartCommand cannot see.
						if ("google".equalsIgnoreCase(AppInfoUtils.getMetaData(getBaseContext(),
								"UMENG_CHANNEL")))
						{
							if (event.file.getName().endsWith("apk"))
							{
								return;
							}
						}

						switch (event.code)
						{
							// Code 1 sends analytics with the url minus its query, then shows a
							// toast and a notification at 0 of 100.
							case 1:
								Analytics.onEvent(context, "DOWNLOAD_START", url
										.indexOf("?") > 0 ? url.substring(0, url.indexOf("?")) : url);
								ToastUtils.showToast(context, getString(R.string
										.download_begin));
								FileHistoryUtils.createNotification(context).setTag(url)
										.setContentTitle(
												event.file.getName()).setContentText(
										getString(R.string.download_begin)).setProgress(100, 0)
										.setChannelId(getPackageName() + ".update").show();
								break;
							case 2:
								// with no content length there is no percent to show
								if (event.total <= 0)
								{
									break;
								}
								// Multiplying before dividing keeps the whole percent: 512 of 2048
								// bytes gives 51200 / 2048 = 25.
								int percent = (int) (event.progress * 100 / event.total);
								if (this.percent == percent)
								{

									break;
								}
								this.percent = percent;

								FileHistoryUtils.createNotification(context).setTag(url)
										.setContentTitle(
												event.file.getName()).setContentText(
										DownloadService.this
												.getString(R.string.download_going) + " " +
												percent + "%").setProgress((int) event.total, (int) event
										.progress).setChannelId(getPackageName() + ".update").show();
								break;
							case 3:
								// Tapping starts this service with type "download" and the url as
								// the action, which onStartCommand passes to
								// EasyTypeAction.performAction. Request code url.hashCode() with
								// FLAG_UPDATE_CURRENT keeps one pending intent per url.
								PendingIntent retryPi = PendingIntent.getService(context, url.hashCode(), new
										Intent(context, DownloadService.class).putExtra("title",
										android.R.attr.name)
										.putExtra("type", "download")
										.putExtra("action", url)
										.putExtra("args", ""), PendingIntent.FLAG_UPDATE_CURRENT);
								FileHistoryUtils.createNotification(context).setTag(url)
										.setContentTitle(
												event.file.getName()).setContentText(
										DownloadService.this
												.getString(R.string.download_failed)).setProgress(
										100, 0).setContentIntent(retryPi).addActions(
										new NotificationCompat.Action[]{new NotificationCompat.Action(0,
												DownloadService.this.getString(R.string
														.download_click_to_retry), retryPi)}).setChannelId(getPackageName() + ".update").show();
								break;
							case 0:
								Analytics.onEvent(context, "DOWNLOAD_SUCCESS", url
										.indexOf("?") > 0 ? url.substring(0, url.indexOf("?")) : url);
								ToastUtils.showToast(context, event.file
										.getName() + DownloadService.this.getString(R.string
										.download_finish));
								// When autoOpen is set and performAction returns true,
								// FileHistoryUtils.openFile is also called with the url; otherwise
								// a finished notification lets the user open the file.
								if (autoOpen && EasyTypeAction.performAction(context, "file",
										"file", event.file.toString()))
								{
									FileHistoryUtils.openFile(context, url);
								} else
								{
									// Uses the same kind of tap intent as retry; the button reads
									// install for names ending in apk and open for others.
									PendingIntent openPi = PendingIntent.getService(context, url.hashCode(), new
											Intent(context,
													DownloadService.class).putExtra("title", android.R.attr.name)
											.putExtra
													("type", "download")
											.putExtra("action", url)
											.putExtra("args", ""), PendingIntent.FLAG_UPDATE_CURRENT);
									FileHistoryUtils.createNotification(context).setTag(url)
											.setContentTitle(
													event.file.getName()).setContentText(
											DownloadService.this.getString(R.string
													.download_finish) + " 100%").setProgress(100, 100).setContentIntent(openPi).addActions(
											new NotificationCompat.Action[]{new NotificationCompat.Action(0,
													DownloadService.this.getString(event.file.getName().endsWith("apk") ? R.string
															.download_click_to_install : R.string.download_click_to_open), openPi)}).setChannelId(getPackageName() +
													".update").show();
								}
								break;
						}
					}
				}, new Consumer<Throwable>()
				{
					@Override
					public void accept(@NonNull Throwable throwable) throws Exception
					{
						// Reached from a non-2xx status, from exceptions other than IOException
						// and from errors thrown in the event consumer. The title uses the
						// fileName argument, which is empty when none was given, because no file
						// may have been picked yet.
						LogUtils.logError(throwable, throwable.getMessage());
						PendingIntent retryPi = PendingIntent.getService(context, url.hashCode(), new
								Intent(context, DownloadService.class).putExtra("title",
								android.R.attr.name)
								.putExtra("type", "download")
								.putExtra("action", url)
								.putExtra("args", ""), PendingIntent.FLAG_UPDATE_CURRENT);
						FileHistoryUtils.createNotification(context).setTag(url).setContentTitle(
								fileName).setContentText(DownloadService.this
								.getString(R.string.download_failed)).setProgress(100, 0).setContentIntent(
								retryPi).addActions(new NotificationCompat.Action[]{new NotificationCompat.Action(0, DownloadService
								.this.getString(R.string.download_click_to_retry), retryPi)}).setChannelId(getPackageName() + ".update").show();
					}
				});
	}

	/**
	 * Scans the services that ActivityManager reports as running for this class name; a null or
	 * empty list gives false.
	 */
	public static boolean isServiceRunning(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer
				.MAX_VALUE);
		if (serviceList != null && serviceList.size() > 0)
		{
			for (ActivityManager.RunningServiceInfo aServiceList : serviceList)
			{
				if (aServiceList.service.getClassName().equals(DownloadService.class.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Binding is not supported, so the service is used only through startService.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			if (null != intent && intent.hasExtra("url"))
			{
				String url = intent.getStringExtra("url");
				// dir falls back to the download dir from StorageUtils, and fileName falls back to
				// "", in which case createFile takes the name from the url.
				String dir = TextUtils.isEmpty(intent.getStringExtra("dir")) ? StorageUtils
						.getDownloadDir(getBaseContext()) : intent.getStringExtra("dir");
				String fileName = TextUtils.isEmpty(intent.getStringExtra("fileName")) ? "" :
						intent.getStringExtra("fileName");
				// On the "google" channel a fileName ending in apk is refused before any download
				// starts.
				if ("google".equalsIgnoreCase(AppInfoUtils.getMetaData(getBaseContext(),
						"UMENG_CHANNEL")) && fileName.endsWith("apk")){
				    return super.onStartCommand(intent, flags, startId);
                }
				// autoOpen is true unless the extra is exactly "0", so a missing extra means the
				// file is opened.
				download(getApplicationContext(), url, dir, fileName, !TextUtils.equals
						(intent.getStringExtra("autoOpen"), "0"));
			}
			// This is checked separately from the url branch, so an intent carrying both sets of
			// extras both downloads and performs the action; notification taps arrive here.
			if (null != intent && intent.hasExtra("type") && intent.hasExtra("action"))
			{
				if(intent.hasExtra("notificationClick")){
					Analytics.onEvent(getApplicationContext(),"NOTIFICATION_CLICK",intent.getStringExtra("notificationClick"));
				}
				EasyTypeAction.performAction(getApplicationContext(), intent
						.getStringExtra("title"), intent.getStringExtra("type"), intent
						.getStringExtra("action"), intent.getStringExtra("args"));
			}
		} catch (Exception e)
		{
			// Any failure is logged and swallowed, so the start command still returns normally.
			LogUtils.logError(e, e.getMessage());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static DownloadIntent newDownloadIntent()
	{
		return new DownloadIntent();
	}

	/**
	 * A fluent wrapper around an Intent whose extras match the ones onStartCommand reads.
	 */
	public static class DownloadIntent
	{
		private Intent intent;

		public DownloadIntent()
		{
			intent = new Intent();
		}

		public DownloadIntent url(String url)
		{
			intent.putExtra("url", url);
			return this;
		}

		public DownloadIntent fileName(String fileName)
		{
			intent.putExtra("fileName", fileName);
			return this;
		}

		public DownloadIntent dir(String dir)
		{
			intent.putExtra("dir", dir);
			return this;
		}

		public DownloadIntent showNotification(boolean show)
		{
			intent.putExtra("showNotification", show);
			return this;
		}

		// onStartCommand reads this extra as a string and treats "0" as off
		public DownloadIntent autoOpen(boolean autoOpen)
		{
			intent.putExtra("autoOpen", autoOpen ? "1" : "0");
			return this;
		}

		public void start(final Context context)
		{
			// Checks run in order: empty url, then network, then storage permission. Each failure
			// shows a toast and returns without starting the service.
			if (TextUtils.isEmpty(intent.getStringExtra("url")))
			{
				ToastUtils.showToast(context, "url is empty");
				LogUtils.logDebug("extra url is empty");
				return;
			}
			if (!NetworkUtils.isNetworkAvailable(context))
			{
				ToastUtils.showToast(context, R.string.tips_no_network);
				LogUtils.logDebug("network is not connected");
				return;
			}
			PermissionHelper.newRequest(context).setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
					.requestWithCallback(new PermissionHelper
					.PermissionCallback()
			{
				@Override
				public void onPermissionGranted(int requestCode, List<String> perms)
				{
					intent.setClass(context, DownloadService.class);
					context.startService(intent);
				}

				@Override
				public void onPermissionDenied(int requestCode, List<String> perms)
				{
					ToastUtils.showToast(context, R.string.easypermission_rationale_dialog_message);
				}
			});
		}
	}

	/**
	 * Carries one step of a download from the io thread to the main thread. The code is 1 start, 2
	 * progress, 0 finished or 3 failed; total is the body length or -1, and progress is the number
	 * of bytes read so far.
	 */
	public static class DownloadEvent
	{
		public int code;
		public String url;
		public File file;
		public long total;
		public long progress;

		public DownloadEvent(int code, String url, File file, long total, long progress)
		{
			this.code = code;
			this.url = url;
			this.file = file;
			this.total = total;
			this.progress = progress;
		}
	}
}
