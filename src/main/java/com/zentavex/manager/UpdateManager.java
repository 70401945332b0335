/*
 * Checks a server folder for a newer build and, when there is one, asks the user, downloads the
 * apk under a progress dialog and starts the installer. checkUpdate reads version.txt on a worker
 * thread and posts the comparison to the main-thread handler; the notice dialog leads to
 * showDownloadDialog, whose worker writes the file through readAll and posts installApk back to
 * the main thread. The cancelUpdate flag links the dialog's cancel button to the read loop.
 */
package com.zentavex.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentavex.constant.Constants;
import com.zentavex.iaskuseniormath.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查更新：读取服务器上的最新版本（versionCode与apk文件名），有新版本时下载并安装
 */
public class UpdateManager {
	private static final String UPDATE_PATH = "http://video.service.example:189/update/";

	private Context mContext;
	/**
	 * Bound to the main looper so the dialogs and toast posted from worker threads run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog mDownloadDialog;
	private ProgressBar mProgress;
	private boolean cancelUpdate;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * 在线程中读取version.txt，回到界面线程比较版本
	 */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The file must hold the version code and then the apk name, split by
					// whitespace: "12 app.apk" gives code 12 and name "app.apk". A missing name or
					// a non-numeric code throws, the catch below prints it, and no dialog appears.
					String[] version = new String(readAll(UPDATE_PATH + "version.txt", null), "UTF-8").trim().split("\\s+");
					final int newCode = Integer.parseInt(version[0]);
					final String apkName = version[1];
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (newCode > getVersionCode()) {
								showNoticeDialog(apkName);
							} else if (Constants.isNeedCheckUpdate) {
								// Only a check the user started shows this toast; an automatic
								// check with no update stays silent.
								Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 when the package is not found makes any positive server code count as
			// newer.
			return 0;
		}
	}

	private void showNoticeDialog(final String apkName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDownloadDialog(apkName);
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, null);
		builder.create().show();
	}

	private void showDownloadDialog(final String apkName) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.softupdate_process, null);
		mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		builder.setView(view);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag ends readAll's loop before its next read, and the dialog closes as with
				// any negative button.
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The apk goes in the external cache folder when there is one, otherwise in
					// the internal cache folder.
					final File apk = new File(mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir()
							: mContext.getCacheDir(), apkName);
					FileOutputStream out = new FileOutputStream(apk);
					readAll(UPDATE_PATH + apkName, out);
					out.close();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadDialog.dismiss();
							// After a cancel the partly written file is not installed.
							if (!cancelUpdate) {
								installApk(apk);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// On a failed download only the dialog is closed; nothing is
							// installed.
							mDownloadDialog.dismiss();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 读取url的内容：out为空时返回字节，否则写入out并更新进度条
	 */
	private byte[] readAll(String url, FileOutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// getContentLength is -1 when the server sends no length, and then the progress bar is
		// left unchanged.
		int length = conn.getContentLength();
		InputStream in = conn.getInputStream();
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n, count = 0;
		while (!cancelUpdate && (n = in.read(b)) != -1) {
			if (out != null) {
				out.write(b, 0, n);
			} else {
				buf.write(b, 0, n);
			}
			count += n;
			if (mProgress != null && length > 0) {
				// Percent done by integer division: 2048 bytes of 8192 gives 2048 * 100 / 8192 =
				// 25.
				mProgress.setProgress(count * 100 / length);
			}
		}
		in.close();
		conn.disconnect();
		// When out is given, the bytes went to the file and the returned array is empty.
		return buf.toByteArray();
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is required because mContext need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
