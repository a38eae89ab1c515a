/*
 * Checks that LSLog's d, e and i write to Android's log under the given tag only while the static
 * `debug` flag is true.
 */
package com.GarnoRa.fsq;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LSLogTest {
	@Test
	public void writesOnlyWhileDebug() {
		LSLog.debug = false;
		LSLog.d("game", "hidden");
		LSLog.e("game", "hidden");
		LSLog.i("game", "hidden");
		LSLog.debug = true;
		LSLog.d("game", "debug");
		LSLog.e("game", "error");
		LSLog.i("game", "info");
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			// Skips any entries for the tag that contain spaces or punctuation. "hidden" would
			// pass this filter, so its absence shows nothing was written while `debug` was false.
			if (item.msg.matches("\\w+")) {
				messages.add(item.type + item.msg);
			}
		}
		// Each entry is its priority number joined to its message, in call order.
		assertEquals(List.of(Log.DEBUG + "debug", Log.ERROR + "error", Log.INFO + "info"), messages);
	}
}
