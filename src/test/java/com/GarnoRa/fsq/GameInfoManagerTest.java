/*
 * Tests GameInfoManager's static attribute store: loading a local config from JSON text, filling
 * `{0:name}` placeholders, saving and reading the file back, filling a ClientConfig from remote
 * JSON, and how missing, oddly typed or malformed input is read. The tests do not reset the store
 * between them, so each one sets every value it later reads.
 */
package com.GarnoRa.fsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInfoManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedConfigIsReadBack() throws Exception {
		// The temporary folder becomes `persistent_path`, so `{0:persistent_path}/saved.json` in
		// `client_config_local` points at a file inside it, which is the file read back below.
		GameInfoManager.Init(folder.getRoot().getPath());
		// JSON values are strings: "5" is expected to read as the int 5, and "1" as true.
		assertTrue(GameInfoManager.LoadClientConfigLocal(
				"{\"client_config_local\":\"{0:persistent_path}/saved.json\",\"level\":\"5\",\"sound\":\"1\"}"));
		assertEquals(5, GameInfoManager.GetAttibuteInt("level"));
		assertTrue(GameInfoManager.GetAttibuteBool("sound"));
		GameInfoManager.SetAttibuteForSave("level", "6");
		GameInfoManager.SaveClientConfig();
		// The save has already run, so the file holds 6 while the live value is 7. Reloading the
		// file must bring back 6, which shows the save wrote the value given to
		// SetAttibuteForSave.
		GameInfoManager.SetAttibute("level", "7");
		assertTrue(GameInfoManager.LoadClientConfigLocal(
				Files.readString(new File(folder.getRoot(), "saved.json").toPath())));
		assertEquals(6L, GameInfoManager.GetAttibuteLong("level"));
	}

	@Test
	public void placeholdersAreFilledAfterPlainValues() {
		// "stale" must not leak into "path". In the JSON, "path" comes before "root", so the
		// expected "/data/x" means placeholders are filled only after every plain value has been
		// stored.
		GameInfoManager.SetAttibute("root", "stale");
		long before = System.currentTimeMillis();
		assertTrue(GameInfoManager.LoadClientConfigLocal(
				"{\"path\":\"{0:root}/x\",\"root\":\"/data\",\"stamp\":\"{0:ticks}\"}"));
		assertEquals("/data/x", GameInfoManager.GetAttibute("path"));
		long stamp = GameInfoManager.GetAttibuteLong("stamp");
		// `{0:ticks}` is expected to become the current time in milliseconds, so it must fall
		// between the two clock reads.
		assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
	}

	@Test
	public void remoteKeysNamingFieldsFillThemTypedOthersBecomeAttributes() {
		GameInfoManager.Init("/data");
		GameInfoManager.SetAttibute("small_client", "unchanged");
		// Keys that name ClientConfig fields fill those fields with typed values: the string "12"
		// becomes the long 12, and the number 3 the int 3. Such keys leave the attribute of the
		// same name untouched. "cdn" names no field, so it becomes an attribute with `{0:os}`
		// filled in.
		ClientConfig config = GameInfoManager.LoadClientConfigRemote(
				"{\"code_version\":\"12\",\"small_client\":3,\"cdn\":\"{0:os}/cdn\"}");
		assertEquals(12L, config.code_version);
		assertEquals(3, config.small_client);
		assertEquals("unchanged", GameInfoManager.GetAttibute("small_client"));
		assertEquals("Android/cdn", GameInfoManager.GetAttibute("cdn"));
		// Empty remote text yields no config at all.
		assertNull(GameInfoManager.LoadClientConfigRemote(""));
	}

	@Test
	public void readsOfMissingOrOtherValuesAndBadJson() {
		GameInfoManager.SetAttibute("flag", "true");
		// Only values like "1" count as true; the text "true" reads as false.
		assertFalse(GameInfoManager.GetAttibuteBool("flag"));
		assertEquals("", GameInfoManager.GetAttibute("never set"));
		assertEquals(0, GameInfoManager.GetAttibuteInt("never set"));
		// Both malformed and empty JSON report failure rather than throwing.
		assertFalse(GameInfoManager.LoadClientConfigLocal("{ not json"));
		assertFalse(GameInfoManager.LoadClientConfigLocal(""));
	}
}
