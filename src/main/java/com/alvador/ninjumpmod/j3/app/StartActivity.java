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
	 * startWelcome back to that thread. The flag is stored only after extraction has ended, even
	 * when the copy failed and only logged its error.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			getSharedPreferences(fileName, Context.MODE_PRIVATE).edit()
			.putBoolean(key, true).commit();
			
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
            String[] tmp = getAssets().list("");
            List<String> listTmp = Arrays.asList(tmp);
            // If neither archive is bundled there is nothing to unpack, so the activity goes
            // straight on. If listing the assets fails, it falls through to the saved-flag check.
            if (!listTmp.contains(assetsData) && !listTmp.contains(assetsObb)) {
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
					ccplaydata();
					Message msg = new Message();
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

	private void ccplaydata() {
		// data.cfbe goes to the app's data directory and obb.cfbe goes to external storage.
		String dustpath = da + "/" + pack + "/";
		String dusustpath = sd + "/";
		copyfile(dustpath, assetsData);
		copyfile(dusustpath, assetsObb);
	}

	/**
	 * The asset is read as a zip. Entries whose target already exists are skipped, so a repeated
	 * run does not overwrite files.
	 */
	private void copyfile(String pack, String fileName) {
		AssetManager asset = getAssets();
		String packageDataPath = pack;
		packageDataPath = getPath(packageDataPath);
		File pakPath = new File(packageDataPath);
		if (!pakPath.exists()) {
			pakPath.mkdirs();
		}
		ZipInputStream inZip;
		/** 需要解压的 ZIP 文件 */
		try {
			InputStream inStream = asset.open(fileName);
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
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(exFile), 2048);
							while ((size = inZip.read(buffer, 0, buffer.length)) != -1) {
								bos.write(buffer, 0, size);
							}
							bos.flush();
							bos.close();
						}
					}
				}
				inZip.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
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
