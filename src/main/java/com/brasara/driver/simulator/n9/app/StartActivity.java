/*
 * On first launch, unpacks two zip archives bundled as assets into the app's private data
 * directory and external storage, then starts the Unity player activity. onCreate checks the asset
 * list and a stored preference flag. If extraction is still needed, it shows a non-cancelable
 * dialog and runs ccplaydata on a worker thread, which calls copyfile for each archive. The worker
 * then posts to mHandler, which stores the outcome from the shared failed flag and launches the
 * game.
 */
package com.brasara.driver.simulator.n9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartActivity extends Activity {
	private ProgressDialog progressDialog;
	private String fileName = "ccdata";
	private String key = "state";
	private String noticeTitle = "游戏提示";
	private String noticeMsg = "第一次进入需要解压数据，请稍后...";
	private boolean once = false;
	private boolean failed = false;

	/**
	 * Placeholder tokens that getPath swaps for the data root, the external storage root and the
	 * package name.
	 */
	private String da = "$$Da";
	private String sd = "$$Sd";
	private String pack = "$$pack";

	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread after the worker finishes; the flag stays unset if
			// an entry failed, so the next launch retries.
			SharedPreferences sp = getSharedPreferences(fileName, MODE_PRIVATE);
			Editor ed = sp.edit();
			ed.putBoolean(key, !failed);
			ed.commit();
			startWelcome();
		}
	};

	private void ccplaydata() {
		// Resolves to /data/data/<package>/, while the obb archive goes to the external storage
		// root.
		copyfile(da + "/" + pack + "/", assetsData);
		copyfile(sd + "/", assetsObb);
	}

	/**
	 * localPath must end in "/" because entry names are appended to the resolved path without a
	 * separator.
	 */
	private void copyfile(String localPath, String assetsPath) {
		AssetManager assetManager = this.getAssets();
		String desPath = this.getPath(localPath);
		File file_path = new File(desPath);
		if (!file_path.exists()) {
			file_path.mkdirs();
		}
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open(assetsPath);
			int BUFFER_SIZE = 2048;
			ZipInputStream zipin = new ZipInputStream(inputStream);
			ZipEntry entry = null;

			while (true) {
				try {
					entry = zipin.getNextEntry();
					if (null == entry) {
						break;
					}

					// For example, "$$Sd/" with entry "a/b.obb" gives <external storage>/a/b.obb.
					File target = new File(desPath + entry.getName());

					// Files already present are skipped; an entry is written to a ".part"
					// file and renamed only once complete.
					if (target.exists()) {
						continue;
					}

					if (entry.isDirectory()) {
						target.mkdirs();
					} else {

						int count = -1;
						byte[] buffer = new byte[BUFFER_SIZE];

						File dir = new File(target.getParent());
						if (!dir.exists()) {
							dir.mkdirs();
						}

						File part = new File(target + ".part");
						BufferedOutputStream dest = new BufferedOutputStream(
								new FileOutputStream(part), BUFFER_SIZE);
						// 读取并写出解压数据
						try {
							while ((count = zipin.read(buffer, 0, BUFFER_SIZE)) != -1) {
								dest.write(buffer, 0, count);
							}
							dest.flush();
						} finally {
							dest.close();
						}
						// Renaming only after close means an interrupted write leaves just the
						// ".part" file, so the target's existence marks a finished entry.
						if (!part.renameTo(target)) {
							throw new IOException("cannot rename " + part);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
					break;
				}
			}
			zipin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startWelcome() {
		Intent i = new Intent();
		i.setClass(StartActivity.this, UnityPlayerNativeActivity.class);
		startActivity(i);
		// Finishing removes this activity, so Back from the game does not return here.
		this.finish();
	}

	/**
	 * For example, "$$Da/$$pack/" becomes "/data/data/<package name>/".
	 */
	public String getPath(String path) {
		path = path.replace(da, "/data/data");
		path = path.replace(sd, Environment.getExternalStorageDirectory()
				.toString());
		path = path.replace(pack, this.getPackageName());
		return path;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			String[] files = getAssets().list("");
			List<String> list = Arrays.asList(files);
			// Extraction is skipped only when both archives are absent; if just one exists,
			// opening the missing one fails inside copyfile and is only logged.
			if (!list.contains(assetsData) && !list.contains(assetsObb)) {
				startWelcome();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		SharedPreferences sharedPreferences = getSharedPreferences(fileName,
				MODE_PRIVATE);
		// Stays false until the handler records a run with no failed entry.
		once = sharedPreferences.getBoolean(key, false);
		if (once) {
			startWelcome();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgress(0);
			progressDialog.setProgress(1);
			progressDialog.setTitle(noticeTitle);
			progressDialog.setMessage(noticeMsg);
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread() {
				@Override
				public void run() {
					super.run();
					ccplaydata();
					// Posting through mHandler moves the preference write and the activity switch
					// back onto the main thread.
					mHandler.sendMessage(new Message());
				}
			}.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
