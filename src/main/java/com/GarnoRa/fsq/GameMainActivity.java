/*
 * Launcher screen that decides, on a background thread, whether the game can start or first needs
 * new script code or a new package. onCreate seeds GameInfoManager with the external files path,
 * builds a main-looper Handler and posts Msg_StartThread, which starts DownThread. DownThread
 * loads the bundled config and then the saved one, and clears stored files when the installed
 * versionCode changes. If updating is enabled, it fetches the remote config, compares the app
 * version and code_version, and downloads Assembly-CSharp.dll when the code versions differ. It
 * reports each outcome by posting a message code, and the Handler shows a dialog or switches to
 * UnityPlayerActivity on the main thread.
 */
package com.GarnoRa.fsq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class GameMainActivity extends Activity {

	/**
	 * Static so the Handler and the APK listener can reach the activity for dialogs; it is set in
	 * onCreate before the worker thread starts.
	 */
	private static Activity mainActivity = null;
	/**
	 * Codes for the what field of messages posted to handler; DownThread sends them from its own
	 * thread so that dialogs and activity changes run on the main looper.
	 */
	final private static int Msg_StartThread = 1000;
	final private static int Msg_Launcher = 1001;
	final private static int Msg_clientConfError = 1002;
	final private static int Msg_codeError = 1003;
	final private static int Msg_replaceApk = 1004;
	protected static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		String persistentPath = getBaseContext().getExternalFilesDir("").getPath();
		// Must come before the worker starts, because config values expand {0:persistent_path}
		// from this path.
		GameInfoManager.Init(persistentPath);
		mainActivity = this;
		LSLog.debug = true;
		hideBottomUIMenu();
		LSLog.d("leji", "MainActivity  onCreate");
		// The handler must exist before SendMessage, which dereferences it.
		SetHandler();
		SendMessage(Msg_StartThread);
	}

	/**
	 * API 12 to 18 can only hide the navigation bar. From API 19 the status bar is hidden too, and
	 * IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again. API 11 and below
	 * are left unchanged.
	 */
	protected void hideBottomUIMenu() {
		// 隐藏虚拟按键，并且全屏
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
			View v = this.getWindow().getDecorView();
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	private void SetHandler() {
		// Bound to the main looper so handleMessage runs on the UI thread even though DownThread
		// posts the messages.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Msg_StartThread: {
					new DownThread().start();
				}
					break;
				case Msg_Launcher:
					// Starts the Unity player with no transition animation and finishes this
					// activity so Back does not return to the launcher.
					Intent intent = new Intent(GameMainActivity.this, UnityPlayerActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					GameMainActivity.this.finish();
					LSLog.i("leji", "MainActivity finish");
					break;
				case Msg_clientConfError:
					LSHttpHelper.ShowAlertDialog(mainActivity,
							"request remote Configuration file fail!check internet is instability and disconnect!try again");
					break;
				case Msg_codeError:
					LSHttpHelper.ShowAlertDialog(mainActivity,
							"request internet resource fail!check internet is instability and disconnect!try again");
					break;
				case Msg_replaceApk:
					LSHttpHelper.ShowReplaceApkDialog(mainActivity,
							"your app version is lower!please load new version in official website ", updateApk);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Hands the apk_url entry to whatever app handles ACTION_VIEW for that URI, then finishes this
	 * activity.
	 */
	private ILSUpdateApkListener updateApk = new ILSUpdateApkListener() {
		@Override
		public void ReplaceApk() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String apkurl = GameInfoManager.GetAttibute("apk_url");
			Uri content_url = Uri.parse(apkurl);
			intent.setData(content_url);
			GameMainActivity.this.startActivity(intent);
			LSLog.i("leji", "apkurl : " + apkurl);
			mainActivity.finish();
		}
	};

	/**
	 * Posts to the main looper, so DownThread can call it from its own thread.
	 */
	private void SendMessage(int flag) {
		handler.sendMessage(handler.obtainMessage(flag));
	}

	class DownThread extends Thread {

		@Override
		public void run() {
			try {
				Context context = GameMainActivity.this.getBaseContext();
				PackageManager packageManager = context.getPackageManager();
				String packageName = context.getPackageName();
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

				// Bundled defaults come first; GetAssetsString returns "" on failure, and
				// LoadClientConfigLocal then leaves the table unchanged.
				String val = GetAssetsString("clientConfig.json");
				GameInfoManager.LoadClientConfigLocal(val);
				LSLog.i("leji", "load local config:" + val.isEmpty());

				// The path comes from the bundled config; entries saved in that file override the
				// bundled ones key by key.
				String pathClientConfig = GameInfoManager.GetAttibute("client_config_local");
				if (IsFileExist(pathClientConfig)) {
					val = GetFileString(pathClientConfig);
					GameInfoManager.LoadClientConfigLocal(val);
					LSLog.i("leji", "load client config" + val.isEmpty() + ": " + pathClientConfig);
				}

				// installed package versionCode
				int versionCodePackage = packageInfo.versionCode;
				// cached versionCode from the local config
				int versionCodeLocal = GameInfoManager.GetAttibuteInt("versionCode");
				LSLog.i("leji", "version code package:" + versionCodePackage + " ,local:" + versionCodeLocal);
				// With no saved versionCode the local value reads 0, so the first run after
				// install, and each upgrade, takes this branch. Stored files are wiped but the
				// in-memory table survives, and saving rewrites the config file with the merged
				// entries plus the new versionCode, so later starts skip this branch.
				if (versionCodePackage != versionCodeLocal) {
					LSHttpHelper.DeleteFilesInDir(GameMainActivity.this.getExternalFilesDir(""));
					LSHttpHelper.DeleteFilesInDir(GameMainActivity.this.getFilesDir());
					GameInfoManager.SetAttibuteForSave("versionCode", Integer.toString(versionCodePackage));
					GameInfoManager.SaveClientConfig();
				}
				// use_update must be exactly "1"; a missing entry disables updating.
				boolean use_update = GameInfoManager.GetAttibuteBool("use_update");
				if (!use_update) {
					LSLog.i("leji", "not use update Launch Games");
					CheckCode();
					SendMessage(Msg_Launcher);
				} else {
					LSLog.i("leji", "");
					String client_config_url = GameInfoManager.GetAttibute("client_config_url");
					String clientConfjson = LSHttpHelper.OkHttpGetString(client_config_url);
					LSLog.i("lejii", "clientConfig.json : " + clientConfjson);
					// An empty response is taken as a failed fetch.
					if (clientConfjson.equals("")) {
						LSLog.e("leji", "load clientConfig fail");
						SendMessage(Msg_clientConfError);
					} else {
						// Keys matching ClientConfig fields, such as code_version, go only into
						// clientConfigRemote; the rest, like app_version and code_url, overwrite
						// table entries.
						ClientConfig clientConfigRemote = GameInfoManager.LoadClientConfigRemote(clientConfjson);
						// remote and local App version
						String remote_appVersion = GameInfoManager.GetAttibute("app_version");
						String local_appVersion = packageInfo.versionName;
						// Any mismatch asks for a new package, not only a lower local version:
						// versionName "1.2" against a remote "1.3" leads here, and so does a
						// missing remote app_version ("").
						if (!local_appVersion.equals(remote_appVersion)) {
							LSLog.i("leji", "local_app:" + local_appVersion + "!=" + "remote_app:" + remote_appVersion + "remote app version");
							SendMessage(Msg_replaceApk);
						} else {
							// Reads the saved local value, because LoadClientConfigRemote kept the
							// remote code_version out of the table. Equality, not order, decides,
							// so a remote 5 against a local 7 also downloads.
							long code_version_local = GameInfoManager.GetAttibuteLong("code_version");
							long code_version_remote = clientConfigRemote.code_version;
							if (code_version_local == code_version_remote) {
								// running
								SendMessage(Msg_Launcher);
							} else {
								String codeurl = GameInfoManager.GetAttibute("code_url");
								LSLog.i("leji", "code url:" + codeurl);
								int result = LSHttpHelper.OkHttpGetFile(codeurl, GameMainActivity.this.getFilesDir().getPath(), "Assembly-CSharp.dll");
								String codePath = GameInfoManager.GetAttibute("code_local");
								File codeFile = new File(codePath);
								// When the download failed and a code_local file exists, that file
								// is copied to the download target instead.
								if (result != LSHttpHelper.LSHttpSuccess && codeFile.exists()) {
									String script_new_path = GameMainActivity.this.getFilesDir().getPath() + "/" + "Assembly-CSharp.dll";
									FileCopy(codePath, script_new_path);
								}

								// code_version is saved only after a successful download, so a
								// failure keeps the old number and the next start tries again.
								if (result == LSHttpHelper.LSHttpSuccess) {
									GameInfoManager.SetAttibuteForSave("code_version", Long.toString(code_version_remote));
									GameInfoManager.SaveClientConfig();
									LSLog.i("leji", "Launch unity app");
									SendMessage(Msg_Launcher);
								} else if (result == LSHttpHelper.LSHttpError) {
									LSLog.e("leji", "load script dll fail");
									SendMessage(Msg_codeError);
								}
							}
						}
					}
				}

			} catch (IOException e) {
				// An IOException from the copy or the calls above is reported with the same dialog
				// as a failed download.
				e.printStackTrace();
				SendMessage(Msg_codeError);
			} catch (PackageManager.NameNotFoundException e) {
				// Only logged; no message is posted in this case.
				e.printStackTrace();
			}
		}
		/**
		 * Copies the code_local file into the files dir as Assembly-CSharp.dll and deletes the
		 * source after the copy, so it is applied once and later starts keep the copied file.
		 * FileCopy returns true or throws, so the delete runs whenever the copy completes.
		 */
		private void CheckCode(){
			String codePath = GameInfoManager.GetAttibute("code_local");
			File codeFile = new File(codePath);
			if (codeFile.exists()) {
				String script_new_path = GameMainActivity.this.getFilesDir().getPath() + "/" + "Assembly-CSharp.dll";
				boolean isSuccess = false;
				try {
					isSuccess = FileCopy(codePath, script_new_path);
					if (isSuccess) {
						LSLog.i("leji", "use local Assembly-CSharp.dll");
						codeFile.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static boolean IsFileExist(String fullName) {
		if (fullName != null && !fullName.isEmpty()) {
			File f = new File(fullName);
			return f.exists();
		}
		return false;
	}

	/**
	 * Copies in 1024-byte chunks and overwrites objFile; returns true when the copy completes and
	 * otherwise throws.
	 */
	private static boolean FileCopy(String srcFile, String objFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(objFile);
			byte[] buffer = new byte[1024];

			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return true;
		} finally {
			in.close();
			out.close();
		}
	}

	// 本文通过inputStream 读取assets文件夹下面的文件
	public String GetAssetsString(String fileName) {
		// Lines are joined with no separator, which is harmless for JSON; on any error the text
		// read so far, possibly "", is returned.
		StringBuffer strAll = new StringBuffer("");
		try {
			InputStream is = getAssets().open(fileName);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader buffreader = new BufferedReader(isr);

			String line = "";
			while ((line = buffreader.readLine()) != null) {
				strAll.append(line);
			}
			isr.close();
			is.close();
		} catch (Exception e) {
			LSLog.e("leji", "read assets" + fileName + "error");
		}
		return strAll.toString();
	}

	/**
	 * Returns "" when the file does not exist; lines are joined without separators, and read
	 * errors are printed while the text gathered so far is kept.
	 */
	public String GetFileString(String fileName) {
		LSLog.d("leji", "fileName:" + fileName);
		File file = new File(fileName);
		LSLog.d("leji", "file:" + file);
		if (file.exists()) {
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			StringBuffer sb = new StringBuffer();

			try {
				fis = new FileInputStream(file);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				sb.append(br.readLine());
				String str;
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (isr != null) {
						isr.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		} else {
			LSLog.d("leji", "file:" + fileName + "not exsits ");
			return "";
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see it instead of the one that started
		// the activity.
		super.setIntent(intent);
		LSLog.d("leji", "MainActivity  onNewIntent");
	}

	/**
	 * This and the following overrides only call through to Activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// For higher api level;
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

}
