package com.alvador.ninjumpmod.j3.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * On first launch, this activity unpacks the bundled data archives and then always hands off to
 * WelcomeActivity.
 */
public class StartActivity extends Activity {

	private ProgressDialog progressDialog;

	private String fileName = "ccdata";
	private String key = "state";
	private String noticeTitle = "游戏提示";
	private String noticeMsg = "第一次进入需要解压数据，请稍后...";
	private boolean once = false;

	/**
	 * These tokens are placeholders in paths, and getPath swaps them for real directories.
	 */
	private String da = "$$Da";
	private String sd = "$$Sd";
	private String pack = "$$pack";
	private String assetsData = "data.cfbe";
	private String assetsObb = "obb.cfbe";

	/**
	 * The handler is created on the UI thread, so the message from the worker thread brings
	 * startWelcome back to that thread. The flag is stored only when extraction has ended without
	 * an error (arg1 is 1), so a failed copy is tried again on the next launch.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.arg1 == 1) {
				getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
				.putBoolean(key, true).commit();
			}
			
			startWelcome();
		}
	};
	
	private void startWelcome() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
            List<String> assetNames = Arrays.asList(getAssets().list(""));
            // If neither archive is bundled there is nothing to unpack, so the activity goes
            // straight on. If listing the assets fails, it falls through to the saved-flag check.
            if (!assetNames.contains(assetsData) && !assetNames.contains(assetsObb)) {
            	startWelcome();
            	return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		// The flag is written only by mHandler, so a run that was killed mid-extraction will
		// extract again next time.
		once = getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(
				key, false);
		if (once) {
			startWelcome();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgress(0);
			progressDialog.setProgress(1);
			progressDialog.setTitle(noticeTitle);
			progressDialog.setMessage(noticeMsg);
			// The dialog cannot be cancelled, so the user waits until extraction finishes.
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Extraction runs off the UI thread so the dialog can stay responsive.
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.arg1 = ccplaydata() ? 1 : 0;
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	public String getPath(String path) {
		// For example, "$$Da/$$pack/" becomes "/data/data/<package name>/".
		String dstpath = path.replace(da, "/data/data");
		dstpath = dstpath.replace(sd, Environment.getExternalStorageDirectory()
				.toString());
		return dstpath.replace(pack, this.getPackageName());
	}

	private boolean ccplaydata() {
		// data.cfbe goes to the app's data directory and obb.cfbe goes to external storage.
		String dataPath = da + "/" + pack + "/";
		String sdPath = sd + "/";
		boolean copied = copyfile(dataPath, assetsData);
		return copyfile(sdPath, assetsObb) && copied;
	}

	/**
	 * The asset is read as a zip. Entries whose target already exists are skipped, so a repeated
	 * run does not overwrite files. Each file is written under a ".part" name and renamed when
	 * complete, so a file cut short is never taken as extracted. Returns false when an entry could
	 * not be extracted; a missing archive is not an error.
	 */
	private boolean copyfile(String dstPath, String assetName) {
		AssetManager asset = getAssets();
		String packageDataPath = getPath(dstPath);
		File pakPath = new File(packageDataPath);
		if (!pakPath.exists()) {
			pakPath.mkdirs();
		}
		boolean copied = true;
		ZipInputStream inZip;
		/** 需要解压的 ZIP 文件 */
		try {
			InputStream inStream = asset.open(assetName);
			inZip = new ZipInputStream(inStream);
			ZipEntry zipEntry = null;
			String szName = "";
			try {
				while ((zipEntry = inZip.getNextEntry()) != null) {
					szName = zipEntry.getName();
					// The path is joined without a separator, so packageDataPath must end with
					// "/".
					File exFile = new File(packageDataPath + szName);
					if (!exFile.exists()) {
						if (zipEntry.isDirectory()) {
							exFile.mkdirs();// 创建目录
						} else {
							int size;
							byte[] buffer = new byte[8 * 256];
							// Parent directories are created because file entries can come before
							// their directory entries.
							File f = new File(exFile.getParent());
							if (!f.exists()) {
								f.mkdirs();
							}
							File partFile = new File(exFile.getPath() + ".part");
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(partFile), 2048);
							try {
								while ((size = inZip.read(buffer, 0, buffer.length)) != -1) {
									bos.write(buffer, 0, size);
								}
								bos.flush();
							} finally {
								bos.close();
							}
							if (!partFile.renameTo(exFile)) {
								throw new IOException("cannot rename " + partFile);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				copied = false;
			} finally {
				inZip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copied;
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
