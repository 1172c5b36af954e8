/*
 * Hosts the Unity player as a full-screen activity, forwards lifecycle, focus, configuration and
 * key events to it, and exposes public methods the game calls for voice recording and playback,
 * APK self-update, restart and memory queries. Voice recording always writes to one temp file,
 * which stopRecord copies to the caller's path, and playback reports its end to Unity's
 * "CommonScript/Chat" object. For updates, update() posts DOWNLOAD to the main-thread handler,
 * which starts a background thread running downloadAPK and shows a progress dialog. downloadAPK
 * then posts ON_DOWNLOAD_COMPLETE or ON_DOWNLOAD_ERROR back, and the handler either opens the
 * package installer or shows a retry dialog. The public string fields supply the URL, path and
 * dialog texts and must be set before update() is called.
 */
package com.meltavex.games.renrenxiuwu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;

public class XiuWuActivity extends Activity {

	private UnityPlayer mUnityPlayer;

	private MediaPlayer mediaPlayer = null;
	private MediaRecorder mediaRecorder = null;
	private String tempfilename = "";

	/**
	 * Set to false in onStop when no foreground process of this package remains; nothing in this
	 * class sets it back to true.
	 */
	public boolean isAppForeground = true;
	private String log = "android logcat XiuWuActivity ";

	/**
	 * DOWNLOAD, ON_DOWNLOAD_COMPLETE and ON_DOWNLOAD_ERROR are handler message codes, while
	 * PROGRESS and UPDATE_ERROR_DIALOG only select a dialog in show and createDialog.
	 */
	private final static int DOWNLOAD = 1;
	private final static int PROGRESS = 2;
	private final static int ON_DOWNLOAD_COMPLETE = 3;
	private final static int ON_DOWNLOAD_ERROR = 4;
	private final static int UPDATE_ERROR_DIALOG = 7;
	private ProgressDialog downloadProgress = null;
	private Dialog errorDialog = null;
	/**
	 * readCount is the total bytes written across retries and is the resume offset, allLength is
	 * the full size taken from the first response of a run, and errortimes counts consecutive
	 * failures, reset on success or when the user presses retry.
	 */
	private int readCount = 0;
	private int allLength = 0;
	private int errortimes = 0;
	/**
	 * createDialog reads the dialog texts only when it first builds a dialog, so changing them
	 * later affects only dialogs built afterwards.
	 */
	public String downloadLink = "";
	public String downloadfilePath = "";
	public String errorTitle = "";
	public String errorMessage = "";
	public String errorPositiveMsg = "";
	public String errorNegativeMsg = "";
	public String downloadProcessTitle = "";

	@Override
	protected void onStop() {
		super.onStop();
		// The check goes by process importance, so stopping this activity while another activity
		// of the same package is in the foreground leaves the flag true.
		if (!isAppOnForeground()) {
			isAppForeground = false;
		}
	}

	/**
	 * Returns true only if a running process named exactly like the package has
	 * IMPORTANCE_FOREGROUND; a null process list or no match gives false.
	 */
	private boolean isAppOnForeground() {
		ActivityManager manager = (ActivityManager) getApplicationContext()
				.getSystemService(ACTIVITY_SERVICE);
		String pkgName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = manager
				.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(pkgName)
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}

		return false;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mUnityPlayer = new UnityPlayer(this);
		// The status bar is hidden unless the player settings set hide_status_bar to false, and
		// gles_mode defaults to 1 when absent.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int glesMode = this.mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		this.mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView();
		// Adds a temporary 1x1 GL view inside the player view to read GL extensions; XiuWuGpuInfo
		// removes it once the string has been sent to Unity.
		XiuWuGpuInfo.makeView(this, (ViewGroup)playerView);
		
		setContentView(playerView);
		playerView.requestFocus();

		WebViewInterface.GetInstance().SetActivity(this, playerView);
	}

	protected void onDestroy() {
		super.onDestroy();
		this.mUnityPlayer.quit();
	}

	protected void onPause() {
		super.onPause();
		this.mUnityPlayer.pause();
		// When the activity is finishing, the player is quit here as well as in onDestroy.
		if (this.isFinishing())
			this.mUnityPlayer.quit();
	}

	protected void onResume() {
		super.onResume();
		this.mUnityPlayer.resume();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.mUnityPlayer.windowFocusChanged(hasFocus);
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return this.mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.mUnityPlayer.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return this.mUnityPlayer.onKeyUp(keyCode, event);
	}

	@SuppressLint("NewApi")
	private void startRecord(int channels, int samplingRate) {
		System.out.println("android logcat startRecord channels=" + channels
				+ " samplingRate=" + samplingRate);
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}

		// 固定使用单声道 8000Hz AMR 录音，忽略传入参数
		mediaRecorder.reset();
		mediaRecorder.setAudioChannels(1);
		mediaRecorder.setAudioSamplingRate(8000);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Every recording overwrites this one file under the app's external files directory.
		tempfilename = this.getExternalFilesDir(null) + "/tempVoive";
		mediaRecorder.setOutputFile(tempfilename);

		// If prepare fails, the recorder is released and nulled, so a later stopRecord does
		// nothing.
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}
		mediaRecorder.start();

	}

	/**
	 * Stops the active recording, copies the temp file into fileName in 512-byte chunks when
	 * fileName is non-empty, and always releases the recorder; a null or empty name just stops and
	 * discards, and with no active recorder the call does nothing.
	 */
	private void stopRecord(String fileName) {
		System.out.println("android logcat stopRecord fileName=" + fileName);
		if (mediaRecorder != null) {
			mediaRecorder.stop();

			if (fileName == null || fileName.isEmpty()) {
				
			}else{
				// 将临时录音文件复制到目标文件
				File f = new File(tempfilename);
				if (f.exists()) {
					File fi = new File(fileName);
					// FileOutputStream below truncates the target, so an existing file at fileName
					// is replaced by the new recording.
					if (!fi.exists()) {
						try {
							fi.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						FileInputStream fip = new FileInputStream(f);
						FileOutputStream fop = new FileOutputStream(fi);
						byte[] b = new byte[512];
						int len = 0;
						while (-1 != (len = fip.read(b))) {
							fop.write(b, 0, len);
						}
						fip.close();
						fop.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				}
			}
			mediaRecorder.release();
			mediaRecorder = null;

		}
	}

	/**
	 * Reuses one player after reset(); both listeners send OnPlatformPlayFinish, so the game is
	 * told playback ended whether it finished or failed.
	 */
	private void startPlay(String fileName) {
		System.out.println("android logcat startPlay fileName=" + fileName);
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				// The stream is closed once setDataSource returns.
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						UnityPlayer.UnitySendMessage("CommonScript/Chat",
								"OnPlatformPlayFinish", "");
					}
				});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				UnityPlayer.UnitySendMessage("CommonScript/Chat",
						"OnPlatformPlayFinish", "");
				// Returning true marks the error as handled, so the completion listener is not
				// also invoked and Unity receives only one finish message.
				return true;
			}
		});
		try {
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	}

	private void stopPlay() {
		System.out.println("android logcat stopPlay");
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// The player is released and nulled, so the next startPlay creates a new one.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@SuppressLint("NewApi")
	public void downloadAPK(String addr, String filePath, int skip) {
		System.out.println(log + "downloadAPK" + " addr=" + addr
				+ " filePath=" + filePath + " skip=" + skip);
		// 从头下载时删除旧文件
		if (skip == 0) {
			allLength = 0;
			readCount = 0;
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		}
		InputStream is = null;
		RandomAccessFile raf = null;
		try {
			URL url = new URL(addr);

			URLConnection urlC = url.openConnection();

			if (urlC == null) {
				return;
			}
			urlC.setConnectTimeout(10 * 1000);
			urlC.setReadTimeout(10 * 1000);
			String range = "bytes=" + skip + "-";
			urlC.setRequestProperty("RANGE", range);
			int length = urlC.getContentLength();
			System.out.println(log + "downloadAPK skip=" + skip + " length="
					+ length);
			// Only the first response of a run sets the maximum, because a resumed response
			// reports just the remainder: total 1000000 resumed at 300000 reports 700000, but the
			// bar keeps 1000000.
			if (allLength == 0) {
				allLength = length;
			}
			if (downloadProgress != null) {
				downloadProgress.setMax(allLength);
			}

			// 获取数据
			System.out.println(log + length);
			is = urlC.getInputStream();

			raf = new RandomAccessFile(filePath, "rw");
			raf.seek(skip);
			byte[] buf = new byte[1024];
			int len = 0;
			// len starts at 0 so the first pass reads; after a read returns -1 the next check ends
			// the loop, and progress is set to the cumulative readCount after every chunk.
			while (true) {
				if (len == -1) {
					break;
				}
				System.out.println(log + "readCount=" + readCount + " length="
						+ length + " readlen=" + len);
				// 数组读写
				len = is.read(buf);
				if (len != -1) {
					readCount = readCount + len;
					raf.write(buf, 0, len);
				}

				if (downloadProgress != null) {
					downloadProgress.setProgress(readCount);
				}
			}

			// 完成
			Message msg = Message.obtain();
			msg.obj = filePath;
			msg.what = ON_DOWNLOAD_COMPLETE;
			handler.sendMessage(msg);
			System.out.println(log + "下载完了");

			allLength = 0;
			errortimes = 0;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(log + "e=" + e.toString());
			errortimes++;
			// Failures one to five retry at once from readCount on the same thread by recursion;
			// the sixth consecutive failure shows the error dialog instead.
			if (errortimes>5) {
				handler.sendEmptyMessage(ON_DOWNLOAD_ERROR);
				System.out.println(log + "下载错误次数" + errortimes + "提示用户");
			} else if (errortimes <= 5) {
				// 断点续传
				downloadAPK(addr, filePath, readCount);
				System.out.println(log + "下载出错 断点下载");
			}
		} finally {
			// Each recursion level closes its own streams, and a retry started in the catch block
			// runs before this level's streams are closed.
			try {
				if (is != null)
					is.close();
				if (raf != null)
					raf.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(log + "close e=" + e.toString());
			}
		}
	}
	
	/**
	 * Creates the dialog on first use and reuses the cached one afterwards; ids other than
	 * PROGRESS and UPDATE_ERROR_DIALOG are ignored.
	 */
	private void show(int id) {
		System.out.println(log + "show id=" + id);
		if (id == PROGRESS) {
			if (downloadProgress == null) {
				downloadProgress = (ProgressDialog) createDialog(id);
			}
			downloadProgress.show();
		} else if (id == UPDATE_ERROR_DIALOG) {
			if (errorDialog == null) {
				errorDialog = createDialog(id);
			}
			errorDialog.show();
		}
	}
	
	/**
	 * Returns the cached dialog when present, otherwise builds it from the current text fields and
	 * caches it; any other id returns null.
	 */
	private Dialog createDialog(int id) {

		System.out.println(log + "onCreateDialog id=" + id);
		if (id == PROGRESS) {
			if (downloadProgress != null) {
				return downloadProgress;
			} else {
				ProgressDialog progressDialog = new ProgressDialog(this);
				// 进度对话框
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(downloadProcessTitle);
				// The progress dialog cannot be dismissed by the user, only by the handler when
				// the download ends.
				progressDialog.setCancelable(false);
				downloadProgress = progressDialog;
				return progressDialog;
			}
		} else if (id == UPDATE_ERROR_DIALOG) {
			if (errorDialog != null) {
				return errorDialog;
			} else {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(XiuWuActivity.this)
						.setTitle(errorTitle);
				builder.setCancelable(false);

				builder.setPositiveButton(errorPositiveMsg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry resets the failure count and resumes from readCount on a
								// new thread, and clearing errorDialog makes the next failure
								// build a fresh dialog.
								errortimes = 0;

								new Thread() {

									@SuppressLint("NewApi")
									public void run() {
										downloadAPK(downloadLink,
												downloadfilePath, readCount);

									}
								}.start();
								show(PROGRESS);
								errorDialog = null;
							}

						});

				builder.setNegativeButton(errorNegativeMsg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Declining clears the dialog and tells Unity through
								// AndroidCheckUpdateCallBack with an empty argument.
								errorDialog = null;
								UnityPlayer.UnitySendMessage(
										"CommonScript/PlatformMgr", "AndroidCheckUpdateCallBack",
										"");
							}

						});

				builder.setMessage(errorMessage);
				errorDialog = builder.create();

				return errorDialog;
			}
		}
		return null;

	}
	
	/**
	 * Bound to the main looper, so dialogs and startActivity run on the UI thread even when the
	 * download thread posts the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println(log + "handleMessage what=" + msg.what);
			super.handleMessage(msg);

			if (msg.what == ON_DOWNLOAD_COMPLETE
					|| msg.what == ON_DOWNLOAD_ERROR) {
				// The progress dialog is dismissed and cleared on both outcomes, so a later
				// show(PROGRESS) builds a new one.
				if (downloadProgress != null) {
					System.out.println(log + "downloadProgress.dismiss");
					downloadProgress.dismiss();
					downloadProgress = null;
				}
				if (msg.what == ON_DOWNLOAD_COMPLETE) {
					String filePath = (String) msg.obj;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the downloaded file with the package archive MIME type so the system
					// installer handles it.
					intent.setDataAndType(Uri.parse("file://" + filePath),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} else {
					show(UPDATE_ERROR_DIALOG);
				}
			} else if (msg.what == DOWNLOAD) {
				System.out.println(log + "handler what=" + msg.what);
				new Thread() {

					public void run() {
						downloadAPK(downloadLink, downloadfilePath, 0);

					}
				}.start();
				show(PROGRESS);
			}
		}
	};
	
	/**
	 * Logs the configuration and posts DOWNLOAD, so it can be called from any thread; the handler
	 * does the thread and dialog work.
	 */
	public void update() {
		System.out.println(log + "update");
		System.out.println(log + "update downloadLink=" + downloadLink);
		System.out.println(log + "update downloadfilePath=" + downloadfilePath);
		System.out.println(log + "update errorTitle=" + errorTitle);
		System.out.println(log + "update errorMessage=" + errorMessage);
		System.out.println(log + "update errorPositiveMsg=" + errorPositiveMsg);
		System.out.println(log + "update errorNegativeMsg=" + errorNegativeMsg);
		System.out.println(log + "update downloadProcessTitle="
				+ downloadProcessTitle);
		handler.sendEmptyMessage(DOWNLOAD);
	}
	
	/**
	 * Schedules the "com.renrenxiuwu.reboot" broadcast one second ahead, then sends the user to
	 * the home screen and ends the process, or calls restartPackage on API levels up to
	 * ECLAIR_MR1; any exception is ignored.
	 */
	public void reboot() {

		System.out.println("android logcat java reboot");
		Intent alarmIntent = new Intent("com.renrenxiuwu.reboot");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, alarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 1);
		long time = calendar.getTimeInMillis();

		// RTC uses wall-clock time and does not wake a sleeping device.
		alarmManager.set(AlarmManager.RTC, time, pendingIntent);

		int sdkVer = Build.VERSION.SDK_INT;

		try {
			if (sdkVer > Build.VERSION_CODES.ECLAIR_MR1) {

				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				System.exit(0);

			} else {
				ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				manager.restartPackage(getPackageName());
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 得到可用内存，注意不是实际可以使用的内存
	 */
	public long GetFreeMemory() {
		// availMem is the system-wide available memory in bytes, not this app's share.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * 得到应用的内存
	 */
	public int GetTotalMemory() {

		// Returns the total PSS in kilobytes of the process named after the package; if several
		// match the last one wins, and none gives 0.
		int total = 0;
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procList) {

			String procName = procInfo.processName;
			if (this.getPackageName().equals(procName)) {
				int[] pids = new int[] { procInfo.pid };
				Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(pids);
				if (memInfo.length > 0 && memInfo[0] != null) {
					total = memInfo[0].getTotalPss();
				}
			}
		}
		return total;
		
	}
}
