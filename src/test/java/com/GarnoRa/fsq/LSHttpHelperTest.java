/*
 * Tests LSHttpHelper's two GET pairs, HttpGet* and OkHttpGet*, against a MockWebServer, along with
 * its file helpers in a temporary folder. Responses are enqueued and served in arrival order, so
 * the order of calls must match the order of the bodies. Success is checked as returned text or as
 * written files; failure as "" or LSHttpError with no file left behind.
 */
package com.GarnoRa.fsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LSHttpHelperTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final MockWebServer server = new MockWebServer();

	@After
	public void stop() throws IOException {
		server.shutdown();
	}

	private String url(String path) {
		return server.url(path).toString();
	}

	private static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	@Test
	public void getsStringsAndFiles() throws Exception {
		// One body per call below, in the same order.
		for (String body : new String[] { "plain", "ok", "file body", "ok file body" }) {
			server.enqueue(new MockResponse().setBody(body));
		}
		assertEquals("plain", LSHttpHelper.HttpGetString(url("/a")));
		// HttpGetString adds a numeric query to the URL, while the OkHttp variant at the next call
		// sends the path unchanged.
		assertTrue(server.takeRequest().getPath().matches("/a\\?\\d+"));
		assertEquals("ok", LSHttpHelper.OkHttpGetString(url("/b")));
		assertEquals("/b", server.takeRequest().getPath());
		// The "new" directory does not exist yet, so both file GETs must create it.
		String save = folder.getRoot() + "/new";
		assertEquals(LSHttpHelper.LSHttpSuccess, LSHttpHelper.HttpGetFile(url("/c"), save, "c.bin"));
		assertEquals(LSHttpHelper.LSHttpSuccess, LSHttpHelper.OkHttpGetFile(url("/d"), save, "d.bin"));
		assertEquals("file body", read(new File(save, "c.bin")));
		assertEquals("ok file body", read(new File(save, "d.bin")));
	}

	@Test
	public void failedRequestsReturnEmptyOrError() {
		for (int i = 0; i < 4; i++) {
			// Four 404 responses, one for each of the four calls.
			server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
		}
		String save = folder.getRoot().getPath();
		// The "not found" body must not come back as the result; a failed string GET yields "".
		assertEquals("", LSHttpHelper.HttpGetString(url("/a")));
		assertEquals("", LSHttpHelper.OkHttpGetString(url("/b")));
		assertEquals(LSHttpHelper.LSHttpError, LSHttpHelper.HttpGetFile(url("/c"), save, "c.bin"));
		assertEquals(LSHttpHelper.LSHttpError, LSHttpHelper.OkHttpGetFile(url("/d"), save, "d.bin"));
		// A failed file GET must leave no file behind, not even an empty one.
		assertFalse(new File(save, "c.bin").exists());
		assertFalse(new File(save, "d.bin").exists());
	}

	@Test
	public void fileHelpersCreateSaveAndDelete() throws IOException {
		File root = folder.getRoot();
		File sub = LSHttpHelper.CreateDir(root + "/sub");
		File nested = LSHttpHelper.CreateFile(sub + "/a.txt");
		// Writes the stream's bytes to `sub/b.txt` and reports true.
		assertTrue(LSHttpHelper.SaveInputStream(new ByteArrayInputStream("saved".getBytes()), sub.getPath(), "b.txt"));
		assertEquals("saved", read(new File(sub, "b.txt")));
		File top = LSHttpHelper.CreateFile(root + "/c.txt");
		// DeleteFile is an instance method, unlike the other helpers, so it needs an object.
		assertTrue(new LSHttpHelper().DeleteFile(top.getPath()));
		assertFalse(top.exists());

		LSHttpHelper.CreateFile(root + "/d.txt");
		// Files are deleted at every depth but directories are kept. The root survives, `sub` is
		// left empty, and the root's one remaining entry is `sub`.
		assertTrue(LSHttpHelper.DeleteFilesInDir(root));
		assertTrue(root.isDirectory());
		assertFalse(nested.exists());
		assertEquals(0, sub.list().length);
		assertEquals(1, root.list().length);
	}
}
