/*
 * Fetches text or files over HTTP, either through HttpURLConnection or through one shared OkHttp
 * client, and writes downloaded bodies to disk; it also shows Android dialogs and creates or
 * deletes files. Text fetches return the body, or an empty string on failure. File fetches pass
 * the response stream to SaveInputStream, which writes savePath/fileName, and return LSHttpSuccess
 * or LSHttpError. ShowReplaceApkDialog stores its listener in a static field that the OK click
 * handler reads only at click time, so a second call before the first click changes which listener
 * the first dialog calls.
 */
package com.GarnoRa.fsq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LSHttpHelper {

	private static final String TAG = "leji";
	static public int LSHttpSuccess = 1;
	static public int LSHttpError = 0;

	/**
	 * Built once in the static block and reused by every OkHttp call through execute.
	 */
	private static final OkHttpClient mOkHttpClient;
	private static ILSUpdateApkListener updateApkListener = null;

	static {
		mOkHttpClient = new OkHttpClient();
	}

	static public String HttpGetString(String distPath) {

		StringBuffer strBodyBuffer = new StringBuffer();
		BufferedReader bufReader = null;
		HttpURLConnection urlConnection = null;
		// The millisecond timestamp appended as a query string makes each request URL different. A
		// non-200 response or an IOException leaves the buffer empty or partly filled, and that is
		// what gets returned.
		try {
			// 将String转成URL
			URL url = new URL(distPath + "?" +System.currentTimeMillis());
			// 获取连接
			urlConnection = (HttpURLConnection) url.openConnection();
			// 设置连接超时时间为3秒
			urlConnection.setConnectTimeout(3000);
			// 设置读取数据超时时间
			urlConnection.setReadTimeout(3000);
			urlConnection.setRequestMethod("GET");
			// 下载成功
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 转化成缓冲的文本数据
				bufReader = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				String bufStr = null;
				// 把每行读到的文本数据加入到要返回的字符串中
				while ((bufStr = bufReader.readLine()) != null) {
					// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
					strBodyBuffer.append(bufStr);
				}
			}
			// 下载失败
			else {
				LSLog.e(TAG, "load:" + distPath + "fail!");
			}

		} catch (IOException e) {
			e.printStackTrace();
			LSLog.e(TAG, e.getMessage());
		} finally {
			// 断开连接
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return strBodyBuffer.toString();
	}

	/**
	 * The finally block returns, and that return replaces the catch's return. The annotation
	 * silences the compiler warning about this.
	 */
	@SuppressWarnings("finally")
	static public int HttpGetFile(String distPath, String savePath,
			String fileName) {
		boolean fileWritten = false;
		HttpURLConnection urlConnection = null;
		try {
			// 将String转成URL
			URL url = new URL(distPath + "?" +System.currentTimeMillis());
			// 获取连接
			urlConnection = (HttpURLConnection) url.openConnection();
			// 设置连接超时时间为3秒
			urlConnection.setConnectTimeout(3000);
			// 设置读取数据超时时间
			urlConnection.setReadTimeout(3000);
			urlConnection.setRequestMethod("GET");
			// 下载成功
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = new BufferedInputStream(
						urlConnection.getInputStream());
				fileWritten = SaveInputStream(is, savePath, fileName);
			}
			// 下载失败
			else {
				LSLog.e(TAG, "load:" + distPath + "fail!");
			}

		} catch (Exception e) {
			e.printStackTrace();
			LSLog.e(TAG, e.getMessage());
			return LSHttpError;
		} finally {
			// 断开连接
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// After the catch branch fileWritten is still false, so an exception is also logged
			// here as a write failure.
			if (!fileWritten) {
				LSLog.e(TAG, "file:" + fileName + "write fail!");
				return LSHttpError;
			}
		}
		LSLog.i(TAG,  "load"+ fileName+"success!");
		return LSHttpSuccess;
	}

	/**
	 * Blocks the calling thread until the response headers arrive. The caller owns the returned
	 * Response and must close it.
	 */
	public static Response execute(Request request) throws IOException {
		return mOkHttpClient.newCall(request).execute();
	}

	/**
	 * Unlike HttpGetString, this adds no timestamp, and OkHttp's default timeouts apply. string()
	 * reads the whole body into memory and closes it.
	 */
	public static String OkHttpGetString(String distPath) {
		String retString = "";

		Request request = new Request.Builder().url(distPath).build();
		Response response;
		try {
			response = execute(request);
			if (!response.isSuccessful()) {
				LSLog.e(TAG, "load:" + distPath + "fail!");
				response.close();
			} else {
				retString = response.body().string();
			}
		} catch (IOException e) {
			e.printStackTrace();
			LSLog.e(TAG, e.getMessage());
		}

		return retString;

	}

	public static int OkHttpGetFile(String downloadUrl, String savePath,
			String fileName) {
		boolean fileWritten = false;
		Request request = new Request.Builder().url(downloadUrl).build();
		Response response;
		try {
			response = execute(request);
			if (!response.isSuccessful()) {
				LSLog.e(TAG, "load:" + downloadUrl + "fail!");
				response.close();
			} else {
				InputStream is = response.body().byteStream();
				// The success log is written before the file is saved; the write result is logged
				// again below.
				LSLog.i(TAG, "load" + fileName + "success!");
				fileWritten = SaveInputStream(is, savePath, fileName);
			}
			} catch (IOException e) {
				e.printStackTrace();
				LSLog.e(TAG, e.getMessage());
				return LSHttpError;
			}
			// Reached only when no IOException was thrown, so fileWritten reflects the saved file
			// alone.
			if (!fileWritten) {
				LSLog.e(TAG, "file:" + fileName + "write fail!");
				return LSHttpError;
			} else {
				LSLog.i(TAG, "file:" + fileName + "write success!");
				return LSHttpSuccess;
		}

	}

	/**
	 * Collects the whole stream in memory through 10240-byte reads before writing, so peak memory
	 * is about the size of the file. Any exception makes this return false. Both streams are
	 * closed either way.
	 */
	public static boolean SaveInputStream(InputStream is, String savePath,
			String fileName) {

		OutputStream os = null;
		// 创建文件夹
		try {
			// mkdir creates only the last path level. If a parent is missing, createNewFile throws
			// and this method returns false.
			CreateDir(savePath);
			// An existing file is kept, and FileOutputStream then truncates it before the write.
			File resultFile = CreateFile(savePath + "/" + fileName);
			os = new FileOutputStream(resultFile);
			byte[] aryByte = new byte[1024 * 10];
			int read = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((read = is.read(aryByte)) != -1) {
				baos.write(aryByte, 0, read);
			}
			baos.close();
			os.write(baos.toByteArray());
			if (os != null) {
				os.close();
				os = null;
			}
			if (is != null) {
				is.close();
			}
			return true;
		} catch (Exception e) {

			e.printStackTrace();
			try {
				if (os != null) {
					os.close();
				}
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}

	public static void ShowAlertDialog(final Activity context, String msg) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// Pressing OK finishes the passed activity, not just the dialog.
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						context.finish();
					}
				});

		dialog.setMessage(msg);
		dialog.show();

	}

	public static void ShowReplaceApkDialog(final Activity context, String msg,
			ILSUpdateApkListener listener) {
		// Overwrites the listener shared with any dialog that is still open.
		updateApkListener = listener;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						updateApkListener.ReplaceApk();
					}
				});

		dialog.setMessage(msg);
		dialog.show();

	}

	static public File CreateDir(String sPath) {

		File dir = new File(sPath);
		// The mkdir result is ignored. The File is returned whether it was created, already
		// existed, or could not be made.
		dir.mkdir();

		return dir;
	}

	static public File CreateFile(String savePath) throws IOException {
		File file = new File(savePath);
		file.createNewFile();
		return file;
	}

	/**
	 * The only instance method here, so callers need an LSHttpHelper object to use it.
	 */
	public boolean DeleteFile(String sPath) {
		File file = new File(sPath);
		return file.delete();
	}

	/**
	 * Deletes plain files recursively but never deletes a directory itself. For dir/a/x, x is
	 * removed while a and dir remain. The first failed delete stops the walk and returns false.
	 */
	public static boolean DeleteFilesInDir(File path) {
		if (path.isDirectory()) {
			String[] children = path.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = DeleteFilesInDir(new File(path, children[i]));
				if (!success) {
					return false;
				}
			}
			return true;
		}
		return path.delete();
	}

}
