/*
 * Copies a file or directory tree from the app's assets into its internal files directory on a
 * background thread and reports the outcome on the main thread. copyAssetsAsync starts the thread,
 * and the recursive copyAssets records its result in the shared success and errorMessage fields.
 * The thread then posts message 1, or message 0 carrying the error text, to a main-looper Handler,
 * which calls the listener. Because that message is handled on the main thread, a listener chained
 * on the main thread right after copyAssetsAsync is set before the result arrives. Static file
 * read, write and directory helpers sit alongside.
 */
package com.transsion.manager.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AssetCopier {
	private Context appContext;
	/**
	 * The first context passed to getInstance is kept for every later copy.
	 */
	private static AssetCopier instance;
	private volatile boolean success;
	private String errorMessage;

	private OnCopyListener listener;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener != null) {
				if (msg.what == 1) {
					listener.onSuccess();
				}
				if (msg.what == 0) {
					listener.onError(msg.obj.toString());
				}
			}
		}
	};

	private AssetCopier(Context context){
		this.appContext = context;
	}

	public static AssetCopier getInstance(Context context) {
		if (instance == null) {
			instance = new AssetCopier(context);
		}
		return instance;
	}

	private void copyAssets(Context context, String oldPath, String newPath) {
		try {
			String fileNames[] = context.getAssets().list(oldPath);
			// AssetManager.list returns the children of a directory and an empty array for a file,
			// so a non-empty list takes the directory branch. Targets are relative to the files
			// directory, and an existing target, file or directory, is taken as already copied and
			// skipped whole.
			if (fileNames.length > 0) {
				File file = new File(getFilesDirPath(context), newPath);
				// An existing target directory means it was copied before
				if (file.exists()) {
					success = true;
					return;
				}
				file.mkdirs();
				for (String fileName : fileNames) {
					// At the assets root oldPath is empty, so the child path is just its name,
					// such as "fonts"; below that level, "fonts" and "a.ttf" become "fonts/a.ttf".
					if (!oldPath.equals("")) {
						copyAssets(context, oldPath + File.separator + fileName, newPath + File.separator + fileName);
					} else {
						copyAssets(context, fileName, newPath + File.separator + fileName);
					}
					// A child that failed ends the copy, so its error is what the listener hears.
					if (!success) {
						return;
					}
				}
			} else {
				File file = new File(getFilesDirPath(context), newPath);
				if (file.exists()) {
					success = true;
					return;
				}
				InputStream is = context.getAssets().open(oldPath);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int byteCount;
				while ((byteCount = is.read(buffer)) != -1) {
					fos.write(buffer, 0, byteCount);
				}
				fos.flush();
				is.close();
				fos.close();
			}
			// Reached after a file is copied, or after every child of a directory succeeded.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			success = false;
		}

	}

	public static boolean writeFile(String filePath, String content) {
		File rFile = new File(filePath);
		createDirectory(rFile.getParent());
		try {
			// Existing content is replaced, the text is written in the platform default charset,
			// and any IOException returns false.
			rFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(rFile);
			BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(
					fos));
			bos.write(content);
			bos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String readFile(String filePath) {
		StringBuilder content = new StringBuilder();
		File rFile = new File(filePath);
		if (rFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(rFile);
				BufferedReader br = new BufferedReader(
						new InputStreamReader(fis));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Lines are joined with no separator, so line breaks are dropped. A missing
					// file yields an empty string, while a read error yields null.
					content.append(line);
				}
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return content.toString();
	}

	public static void createDirectory(String directoryPath) {
		File destPath = new File(directoryPath);
		if (!destPath.exists()) {
			destPath.mkdirs();
		}
	}

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public AssetCopier copyAssetsAsync(final String oldPath, final String newPath) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One copy at a time, so each result is read before another copy changes it.
				synchronized (AssetCopier.this) {
					copyAssets(appContext, oldPath, newPath);
					if (success) {
						handler.obtainMessage(1).sendToTarget();
					} else {
						handler.obtainMessage(0, errorMessage).sendToTarget();
					}
				}
			}
		}).start();
		return this;
	}

	public void setOnCopyListener(OnCopyListener listener) {
		this.listener = listener;
	}

	public interface OnCopyListener {
		void onSuccess();

		void onError(String message);
	}
}
