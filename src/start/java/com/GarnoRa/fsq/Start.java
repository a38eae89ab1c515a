package com.GarnoRa.fsq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app here, and this does the part of Android's host. It starts
 * GameMainActivity as the launcher does, runs the main looper until the activity has started
 * another, finished or shows a dialog, and prints the outcome. A dialog's OK is pressed as a
 * player would. -Dstarts=N starts it N times on the same app data. Not part of the test suite,
 * which starts the activity through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final long WAIT_MS = 30000;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		for (int n = 1; n <= Integer.getInteger("starts", 1); n++) {
			System.out.println("== start " + n);
			Activity activity = launch();
			AlertDialog dialog = shownDialog();
			if (dialog != null) {
				System.out.println("== dialog: " + shadowOf(dialog).getMessage());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println("== pressed OK");
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("== started: " + (started.getComponent() != null
						? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
			}
			System.out.println("== finished: " + activity.isFinishing());
		}
	}

	/**
	 * Starts the app's launcher activity as Android's launcher does and runs the main looper until
	 * it has started another, finished or shows a dialog, or the wait is over.
	 */
	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		long deadline = System.currentTimeMillis() + WAIT_MS;
		while (shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing()
				&& shownDialog() == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return activity;
	}

	/** The dialog on screen, or null; one whose OK was pressed has been dismissed. */
	private static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
