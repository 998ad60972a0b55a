/*
 * Runs DataManager against a local ContentServer that serves files from a folder. A system
 * property points the configured data URLs at that server. A listener puts "key:state" strings on
 * a queue after each refresh, and awaitRefreshes takes them with a timeout for each one. The tests
 * cover a first sync of stub data into the database, versioned files that change, delete and purge
 * rows, and a load that fails while no server runs and succeeds once one is started. After each
 * test the manager and server are closed and the property is put back.
 */
package com.pelrivo.android.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ContentServer server;
	/** The base url property as the tests found it, put back after each test. */
	private final String baseUrl = System.getProperty(DataManager.BASE_URL_KEY);
	private DataManager dataManager;
	/**
	 * Filled from whatever thread runs the refresh, so the test thread can block on it.
	 */
	private final BlockingQueue<String> refreshes = new LinkedBlockingQueue<>();
	private final DataManager.IDataListener<BaseDataObject> listener = (key, container) -> refreshes.add(key + ":" + container.getDataState());

	/** The DataManager of the assets config, with its urls on 127.0.0.1:port (a server on dataDir, if given). */
	private DataManager start(File dataDir, int port) throws IOException {
		com.pelrivo.android.library.util.Log.logOnOff = true; // the app's start turns the library's log off
		if (dataDir != null) {
			server = new ContentServer(dataDir, port);
			server.start();
		}
		// Without a server, the URLs still point at the given port, where nothing is listening.
		System.setProperty(DataManager.BASE_URL_KEY, server != null ? server.getBaseUrl() : "http://127.0.0.1:" + port);
		dataManager = new DataManager(RuntimeEnvironment.getApplication(), "data_config.properties");
		return dataManager;
	}

	@After
	public void tearDown() {
		dataManager.closeConnections();
		if (server != null) server.stop();
		if (baseUrl != null) System.setProperty(DataManager.BASE_URL_KEY, baseUrl);
		else System.clearProperty(DataManager.BASE_URL_KEY);
	}

	/**
	 * Expected entries may arrive in any order, and unexpected ones are dropped. The test fails
	 * when a 10 s wait ends with an entry still missing.
	 */
	private void awaitRefreshes(String... expected) throws InterruptedException {
		Set<String> missing = new HashSet<>(List.of(expected));
		while (!missing.isEmpty()) {
			String refresh = refreshes.poll(10, TimeUnit.SECONDS);
			assertTrue("no refresh of " + missing, refresh != null);
			missing.remove(refresh);
		}
	}

	/**
	 * Formats each config row as k1=k2 and sorts them, so the asserts do not depend on database
	 * row order.
	 */
	private List<String> configKeys() {
		List<String> keys = new ArrayList<>();
		for (ConfigDataObject config : dataManager.getData("config", ConfigDataObject.class)) keys.add(config.getKey1() + "=" + config.getKey2());
		Collections.sort(keys);
		return keys;
	}

	private void writeConfig(String json) throws IOException {
		Files.write(new File(folder.getRoot(), "config.json").toPath(), json.getBytes("UTF-8"));
	}

	@Test
	public void startedUpdatesSyncServerDataIntoDatabase() throws Exception {
		// Port 0 lets the server choose a free port, so expected values are built from the
		// server's base URL.
		start(new File("stubs/server-data"), 0);
		String base = server.getBaseUrl();
		for (String key : new String[] {"config", "tabconfig", "stream"}) dataManager.registerForData(listener, key, false);

		dataManager.startUpdates();
		awaitRefreshes("config:NEW", "tabconfig:NEW", "stream:NEW");

		// The stored URL begins with this run's server base URL.
		assertEquals(base + "/data?{para}", dataManager.getSingleData("config", "config_dataurl", null, ConfigDataObject.class).getKey2());
		assertEquals(1, dataManager.getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1 = ?", BaseDataObject.class, new String[] {"player"}).size());
		assertEquals("reporter", dataManager.getSingleData("tabconfig", "config_reporter_object", null, BaseDataObject.class).getValue("k1"));
		List<BaseDataObject> streams = dataManager.getData("stream", BaseDataObject.class);
		assertEquals(2, streams.size());
		assertEquals(base + "/stream/live_hq.mp3", new JSONObject(streams.get(0).getValue("data")).getString("mp3hq"));
	}

	@Test
	public void laterVersionsUpdateDeleteAndPurgeRows() throws Exception {
		// Version 1 writes three rows, keyed by their did values.
		writeConfig("{\"ver\":1,\"data\":[{\"did\":\"a\",\"k1\":\"a\",\"k2\":\"1\"},{\"did\":\"b\",\"k1\":\"b\",\"k2\":\"1\"},{\"did\":\"c\",\"k1\":\"c\",\"k2\":\"1\"}]}");
		start(folder.getRoot(), 0);
		// Registering with true triggers the load here without startUpdates.
		dataManager.registerForData(listener, "config", true);
		awaitRefreshes("config:NEW");
		assertEquals(List.of("a=1", "b=1", "c=1"), configKeys());

		DataConfig.DataConfigEntry entry = dataManager.getDataConfigEntry("config");
		// Version 2 lists b under del and gives c version 2 with k2 = 2. Afterwards b is gone and
		// c reads 2.
		writeConfig("{\"ver\":2,\"del\":[\"b\"],\"data\":[{\"did\":\"a\",\"ver\":1,\"k1\":\"a\",\"k2\":\"1\"},{\"did\":\"c\",\"ver\":2,\"k1\":\"c\",\"k2\":\"2\"}]}");
		// Runs the entry's update strategy directly instead of waiting for a scheduled update.
		entry.getDataUpdateStrategy().updateData(entry, null, true);
		awaitRefreshes("config:NEW");
		assertEquals(List.of("a=1", "c=2"), configKeys());

		// This file sets minver 3 and lists only d. Afterwards only d is left, so a and c are
		// removed as well.
		writeConfig("{\"ver\":3,\"minver\":3,\"data\":[{\"did\":\"d\",\"k1\":\"d\",\"k2\":\"3\"}]}");
		entry.getDataUpdateStrategy().updateData(entry, null, true);
		awaitRefreshes("config:NEW");
		assertEquals(List.of("d=3"), configKeys());
		Map<String, String> version = new HashMap<>();
		version.put("typ", "config");
		version.put("subtyp", "");
		// The version table keeps the stored version for each type and an empty subtype.
		assertEquals("3", dataManager.getData("version", version, VersionDataObject.class).get(0).getVersion());

		// The server file is unchanged, so this refresh reports UPTODATE and the rows stay.
		entry.getDataUpdateStrategy().updateData(entry, null, true);
		awaitRefreshes("config:UPTODATE");
		assertEquals(List.of("d=3"), configKeys());
	}

	private static boolean loadErrorLogged() {
		// Searches the log lines Robolectric captured for the update strategy's load error.
		return ShadowLog.getLogsForTag("KonsoleLabsDataUpdateStrategy1").stream().anyMatch(log -> log.msg.startsWith("dataLoadError"));
	}

	@Test
	public void serverDownLeavesEntryDueUntilNextUpdate() throws Exception {
		int port;
		// Opens and closes a socket on a free port, so the port is known but nothing is listening
		// on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		start(null, port);
		dataManager.registerForData(listener, "config", true);
		// Waits up to 100 × 50 ms = 5 s for the error to appear in the log.
		for (int i = 0; i < 100 && !loadErrorLogged(); i++) Thread.sleep(50);

		assertTrue(loadErrorLogged());
		// A failed load notifies no listener and leaves the entry marked as due.
		assertTrue(refreshes.isEmpty());
		assertTrue(dataManager.getDataConfigEntry("config").shouldBeUpdated());

		// A server on the same port lets startUpdates retry the entry that is still due.
		server = new ContentServer(new File("stubs/server-data"), port);
		server.start();
		dataManager.startUpdates();
		awaitRefreshes("config:NEW");
	}
}
