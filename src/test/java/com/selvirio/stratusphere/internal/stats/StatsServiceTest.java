/*
 * Starts two Python processes, a receiver on the call-home target's port that writes each post it
 * gets into a temporary directory and the legacy query API on the API query target's port, then
 * turns the stats callback on and restarts the stats service. It waits for the first post and
 * checks the values read from the appliance status files and the first row of the query answer.
 * The finally block restores the previous option and stops both processes.
 */
package com.selvirio.stratusphere.internal.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.internal.stats.impl.StatsServiceImpl;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;

/**
 * The statistics are collected (appliance status files included) and, with the stats callback on,
 * posted to the call-home target: the stand-in receiver.
 */
class StatsServiceTest {

	@Test
	void collectsAndPostsToTheCallHomeTarget() throws Exception {
		StatsServiceImpl stats = StartedServer.bean("statsService", StatsServiceImpl.class);
		GlobalOptsDao optsDao = StartedServer.bean("globalOptsDao", GlobalOptsDao.class);
		int port = URI.create(stats.getUploadStatsTarget()).getPort();
		Path received = Files.createTempDirectory("callhome");
		// inheritIO sends the scripts' output to the test's own console.
		Process receiver = new ProcessBuilder("python3", "stubs/callhome-receiver.py", String.valueOf(port), received.toString())
				.inheritIO().start();
		int apiPort = URI.create(stats.getApiQueryTarget()).getPort();
		Process legacyApi = new ProcessBuilder("python3", "stubs/legacy-query-api.py", String.valueOf(apiPort), "stubs/legacy-query-api.json")
				.inheritIO().start();
		GlobalOpts opts = optsDao.get().get();
		// The previous value is kept so finally can restore it.
		Boolean callback = opts.isEnableStatsCallback();
		try {
			StartedServer.awaitPort(port);
			StartedServer.awaitPort(apiPort);
			opts.setEnableStatsCallback(true);
			optsDao.save(opts).get();
			// Destroying and initialising again makes the service read the option just saved.
			stats.destroy();
			stats.init();
			// The receiver is expected to name its first post 0.json.
			Path post = received.resolve("0.json");
			// Waits up to 100 times at 100 ms for both the file and the service's success flag.
			for (int i = 0; i < 100 && !(Files.exists(post) && stats.isSuccess()); i++) {
				Thread.sleep(100);
			}
			assertTrue(stats.isSuccess());
			Map<?, ?> sent = new Gson().fromJson(Files.readString(post), Map.class);
			// from src/main/resources/appliance/{hub,database}-status.json
			assertEquals("6.1.0", sent.get("Version"));
			assertEquals("VMWARE", sent.get("Platform"));
			assertEquals(2.0, sent.get("HubCPUCount"));
			assertEquals(4.0, sent.get("DBCPUCount"));
			assertEquals(16.0, sent.get("DBRAM"));
			assertEquals(100.0, sent.get("DBDBDisk"));
			// the first row of the legacy query API's answer to the configured query
			assertEquals("WIN10-DESK-01", ((Map<?, ?>) ((Map<?, ?>) sent.get("apiResults")).get("machines")).get("name"));
		}
		finally {
			opts.setEnableStatsCallback(callback);
			optsDao.save(opts).get();
			receiver.destroy();
			legacyApi.destroy();
		}
	}
}
