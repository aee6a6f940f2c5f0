/*
 * Shows a dialog naming the new version along with its notes; a forced update cannot be dismissed
 * and has no later button. Accepting it downloads the file on a worker thread, compares its MD5
 * with the expected sum and writes it to the external cache. Back on the main looper, it then
 * either shows a failure toast or starts the package installer on the file.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Offers a newer app: downloads it, checks its MD5 and opens the installer on it.
 */
public class AppUpdate {
	private Context context;
	// What is updated; 1 is the app itself, the only kind offered here.
	private int type;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AppUpdate(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public void promptUpdate(String ver, String notes, final String url, final String md5, boolean force) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("发现新版本：" + ver);
		builder.setMessage(notes);
		builder.setCancelable(!force);
		builder.setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				download(url, md5);
				dialog.cancel();
			}
		});
		if (!force) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		}
		builder.create().show();
	}

	private void download(final String url, final String md5) {
		Toast.makeText(context, "正在下载新版本…", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				// The name depends only on type, e.g. update1.apk for type 1, so each download
				// overwrites the previous one of that type.
				final File file = new File(context.getExternalCacheDir(), "update" + type + ".apk");
				try {
					byte[] data = ApiRequest.readAll(new URL(url).openStream());
					// BigInteger drops leading zero bytes, so %032x pads the sum back to 32 hex
					// digits; the comparison ignores case, so an uppercase expected sum still
					// matches.
					String sum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
					if (!sum.equalsIgnoreCase(md5)) {
						error = "文件校验失败，请稍后重试";
					} else {
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
					}
				} catch (Exception e) {
					error = "下载失败，请检查网络后重试";
				}
				final String msg = error;
				handler.post(new Runnable() {
					public void run() {
						if (msg != null) {
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						// The context passed in need not be an activity, so the installer is
						// started in a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		}).start();
	}
}
