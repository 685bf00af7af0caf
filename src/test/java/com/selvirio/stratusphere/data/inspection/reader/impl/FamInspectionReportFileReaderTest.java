/*
 * Tests the report file reader: it finds the reader's directories from its properties file, drops
 * JSON files into the report directory and waits on the result. A report that parses is posted on
 * the event bus as an InspectionReportReadEvent carrying its content and then deleted; a file that
 * doesn't parse is moved into the misprocessed directory. Files are written elsewhere and moved in
 * whole, so the reader never sees half-written content.
 */
package com.selvirio.stratusphere.data.inspection.reader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.fam.FileMonitoringRestartedEvent;
import com.selvirio.common.properties.PropertiesUtil;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.data.inspection.reader.InspectionReportReadEvent;

/**
 * Report files dropped into the reader's directory are posted as events and removed; bad ones are moved aside.
 */
class FamInspectionReportFileReaderTest {

	/**
	 * Set once in directories and used by every test.
	 */
	private static Path reports;
	private static Path misprocessed;

	@BeforeAll
	static void directories() throws Exception {
		FamInspectionReportFileReader reader = StartedServer.bean("inspectionReportFileReader", FamInspectionReportFileReader.class);
		PropertiesUtil properties = StartedServer.bean("propertiesUtil", PropertiesUtil.class);
		// Each directory is read from the reader's own properties file, so the test uses the paths
		// the reader watches.
		reports = Paths.get(properties.getPropertiesValue(reader.getPropertiesFile(), "inspectionReportDirectory", null));
		misprocessed = Paths.get(properties.getPropertiesValue(reader.getPropertiesFile(), "misprocessedReportDirectory", null));
		Path batch = Paths.get(properties.getPropertiesValue(reader.getPropertiesFile(), "enableBatchProcessingFile", null));
		// Checked before the directories are created, since afterwards the directory would always
		// exist.
		boolean fresh = Files.notExists(reports);
		Files.createDirectories(reports);
		Files.createDirectories(misprocessed);
		if (Files.notExists(batch)) {
			Files.createFile(batch);
		}
		if (fresh) {
			// the directory did not exist when the program started: the reader asks for its watches again
			StartedServer.bean("eventBus", EventBus.class).post(new FileMonitoringRestartedEvent());
		}
	}

	/** Writes a file under another name first and moves it in whole, as the collector does. */
	private static Path drop(String name, String content) throws Exception {
		// The .tmp file sits in the same directory, so ATOMIC_MOVE is a rename and the final name
		// appears with all its content at once.
		Path tmp = Files.writeString(reports.resolve(name + ".tmp"), content);
		return Files.move(tmp, reports.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Polls up to 100 times at 100 ms (about 10 s) and checks once more at the end, so a condition
	 * that turns true on the last wait still passes.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	void reportIsPostedWithItsContentAndRemoved() throws Exception {
		EventBus eventBus = StartedServer.bean("eventBus", EventBus.class);
		// Events are added from the bus's side and taken here with a blocking poll.
		BlockingQueue<Map<String, ?>> read = new LinkedBlockingQueue<>();
		Object subscriber = new Object() {
			@Subscribe
			public void onRead(InspectionReportReadEvent event) {
				read.add(event.getInspectionDataMap());
			}
		};
		eventBus.register(subscriber);
		try {
			String id = UUID.randomUUID().toString();
			Path report = drop(id + ".json", "{\"reportId\": \"" + id + "\", \"node\": {\"name\": \"pc-1\"}}");
			Scheduler scheduler = StartedServer.bean("scheduler", Scheduler.class);
			// Every worker job whose name starts with the class's simple name is triggered, so the
			// queue is worked at once rather than on schedule.
			for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
				if (key.getName().startsWith(InspectionReportQueueWorkerJob.class.getSimpleName())) {
					scheduler.triggerJob(key);
				}
			}
			Map<String, ?> map;
			// Events for other reports are skipped; each poll waits up to 60 s and a null fails
			// the test.
			do {
				map = read.poll(60, TimeUnit.SECONDS);
				assertNotNull(map, "no event for the report");
			} while (!id.equals(map.get("reportId")));
			// The nested node object arrives as a map.
			assertEquals(Map.of("name", "pc-1"), map.get("node"));
			assertTrue(waitFor(() -> Files.notExists(report)));
		}
		finally {
			// Unregistering in finally stops this subscriber collecting events during later tests.
			eventBus.unregister(subscriber);
		}
	}

	@Test
	void reportThatDoesNotParseIsMovedToMisprocessed() throws Exception {
		String name = "bad-" + UUID.randomUUID() + ".json";
		Path report = drop(name, "not json");
		Path moved = misprocessed.resolve(name);
		assertTrue(waitFor(() -> Files.exists(moved)));
		assertFalse(Files.exists(report));
		// Removes the moved file so the misprocessed directory doesn't keep growing between runs.
		Files.delete(moved);
	}
}
