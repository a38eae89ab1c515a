/*
 * Drives GameMainActivity's start-up through Start.launch, with a MockWebServer in place of the
 * remote host. Each test first writes a saved clientConfig.json into the app's external files dir,
 * and that file's `versionCode`, `use_update` and `code_version` choose the path: a local start
 * that moves the code file, a remote config fetch, an app-version check, or a code download. Each
 * path ends by starting UnityPlayerActivity or by showing an alert whose OK finishes the activity.
 * Tests check the started intent, the files on disk and the server's request count.
 */
package com.GarnoRa.fsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	/**
	 * This is read when a request arrives, so each test sets it before calling start().
	 */
	private String remoteConfig;

	@Before
	public void serve() throws IOException {
		// A dispatcher answers by path rather than by queue order, so repeated starts and
		// unexpected requests still get an answer. Unknown paths get 404, which is how the failure
		// tests provoke errors.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				switch (request.getPath()) {
				case "/clientConfig.json": return new MockResponse().setBody(remoteConfig);
				case "/code.dll": return new MockResponse().setBody("new code");
				default: return new MockResponse().setResponseCode(404);
				}
			}
		});
		// Started before each test so that server.url() can give the port used in the saved
		// config.
		server.start();
	}

	@After
	public void stop() throws IOException {
		server.shutdown();
	}

	private File external(String name) {
		return new File(app.getExternalFilesDir(""), name);
	}

	private static void write(File file, String text) throws IOException {
		// Creates nested parents such as `cache/` for `cache/old.bin`.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** The saved config for a start that asks the mock server, with the installed versionCode. */
	private void saveUpdateConfig(String configPath, String more) throws IOException {
		// The URL carries this run's port, so the file is written fresh in each test. `more` is
		// appended after the URL field and must begin with a comma.
		write(external("clientConfig.json"), "{\"versionCode\":\"1\",\"use_update\":\"1\",\"client_config_url\":\""
				+ server.url(configPath) + "\"" + more + "}");
	}

	private GameMainActivity start() throws Exception {
		// Start.launch starts the app's launcher activity; the cast holds only while that activity
		// is GameMainActivity.
		return (GameMainActivity) Start.launch();
	}

	private static void assertGameStarted(GameMainActivity activity) {
		// getNextStartedActivity consumes the recorded intent, so this can be checked only once
		// per activity. Each start() call returns a new activity.
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** Checks the dialog's message, presses its OK and returns what that started. */
	private static Intent pressOk(GameMainActivity activity, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the start of the message is checked, so text after it may vary.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(message));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted on the main looper before the started intent is looked
		// up. The result is null when OK started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void savedConfigWinsOverBundledOneWithPlaceholdersFilled() throws Exception {
		// With `use_update` at "0" the server is never asked. The saved file's values must win
		// over the bundled config, with `{0:persistent_path}` resolved to the external files dir.
		write(external("clientConfig.json"),
				"{\"versionCode\":\"1\",\"use_update\":\"0\",\"code_local\":\"{0:persistent_path}/game.dll\"}");
		start();
		assertEquals(external("clientConfig.json").getPath(), GameInfoManager.GetAttibute("client_config_local"));
		assertEquals(external("game.dll").getPath(), GameInfoManager.GetAttibute("code_local"));
		assertEquals("0", GameInfoManager.GetAttibute("use_update"));
	}

	@Test
	public void newAppVersionClearsOldFilesOnceAndSavesVersionCode() throws Exception {
		// A saved `versionCode` of "0" is below the installed one. This should clear both the
		// external cache and the internal files dir, then save "1".
		write(external("clientConfig.json"), "{\"versionCode\":\"0\",\"use_update\":\"0\"}");
		File oldCache = external("cache/old.bin");
		File oldCode = new File(app.getFilesDir(), "old.dll");
		write(oldCache, "old");
		write(oldCode, "old");
		start();
		assertFalse(oldCache.exists());
		assertFalse(oldCode.exists());
		assertTrue(read(external("clientConfig.json")).contains("\"versionCode\":\"1\""));

		// A second start, as in a new process, reads the saved versionCode and clears nothing.
		File kept = new File(app.getFilesDir(), "kept.bin");
		write(kept, "kept");
		// Blanking the in-memory value forces the second start to take `versionCode` from the
		// saved file, as a new process would; since it is already "1", `kept.bin` survives.
		GameInfoManager.SetAttibute("versionCode", "");
		start();
		assertTrue(kept.exists());
	}

	@Test
	public void noUpdateStartMovesLocalCodeAndStartsGame() throws Exception {
		write(external("clientConfig.json"), "{\"versionCode\":\"1\",\"use_update\":\"0\"}");
		File local = external("Assembly-CSharp.dll");
		write(local, "local code");
		GameMainActivity activity = start();
		// The local code file moves from external storage into the internal files dir: its content
		// arrives and the source is gone.
		assertEquals("local code", read(new File(app.getFilesDir(), "Assembly-CSharp.dll")));
		assertFalse(local.exists());
		assertGameStarted(activity);
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void failedConfigRequestAlertsAndOkFinishes() throws Exception {
		// "/missing.json" gets a 404, so the config request fails. Pressing OK starts nothing and
		// finishes the activity.
		saveUpdateConfig("/missing.json", "");
		GameMainActivity activity = start();
		assertNull(pressOk(activity, "request remote Configuration file fail!"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lowerAppVersionOpensApkUrl() throws Exception {
		saveUpdateConfig("/clientConfig.json", "");
		// An `app_version` of "1.0" passes the check in other tests; "2.0" here fails it, so OK
		// opens `apk_url`.
		remoteConfig = "{\"app_version\":\"2.0\",\"apk_url\":\"" + server.url("/new.apk") + "\"}";
		GameMainActivity activity = start();
		Intent view = pressOk(activity, "your app version is lower!");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(server.url("/new.apk").toString()), view.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newCodeVersionIsDownloadedOnceAndGameStarts() throws Exception {
		saveUpdateConfig("/clientConfig.json", ",\"code_version\":\"1\"");
		// The saved `code_version` 1 is below the remote 2, so `code_url` is downloaded. The "old
		// code" file must not be what ends up in the files dir.
		remoteConfig = "{\"app_version\":\"1.0\",\"code_version\":\"2\",\"code_url\":\"" + server.url("/code.dll") + "\"}";
		write(external("Assembly-CSharp.dll"), "old code");
		assertGameStarted(start());
		assertEquals("new code", read(new File(app.getFilesDir(), "Assembly-CSharp.dll")));
		assertTrue(read(external("clientConfig.json")).contains("\"code_version\":\"2\""));
		// Two requests: one for the config and one for the code.
		assertEquals(2, server.getRequestCount());

		// The next start finds the saved code_version equal to the remote one: no download.
		assertGameStarted(start());
		// Only the config request is added on this start.
		assertEquals(3, server.getRequestCount());
	}

	@Test
	public void failedCodeDownloadAlerts() throws Exception {
		saveUpdateConfig("/clientConfig.json", ",\"code_version\":\"1\"");
		// The code URL answers 404.
		remoteConfig = "{\"app_version\":\"1.0\",\"code_version\":\"2\",\"code_url\":\"" + server.url("/missing.dll") + "\"}";
		pressOk(start(), "request internet resource fail!");
		// The remote code_version is not saved, so the next start tries the download again.
		assertTrue(read(external("clientConfig.json")).contains("\"code_version\":\"1\""));
	}
}
