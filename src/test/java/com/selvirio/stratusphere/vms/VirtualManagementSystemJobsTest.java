package com.selvirio.stratusphere.vms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverter;
import com.selvirio.stratusphere.model.node.hwprofile.HardwareProfileConverterUtil;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystemType;
import com.selvirio.stratusphere.model.vms.VmType;
import com.selvirio.stratusphere.passwordutil.PasswordUtil;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

import prism.PrismStandIn;
import vcenter.VcenterStandIn;

/**
 * The VMware event and metric monitors, the Nutanix metric job, the retry of an unreachable vCenter and the
 * choice of hardware profile converter, run by the started program against the stand-ins in stubs/.
 */
class VirtualManagementSystemJobsTest {

	/**
	 * Every test VMS name begins with this prefix, so installKeyAndDropLeftovers can soft-delete
	 * rows left by earlier runs with one LIKE match.
	 */
	private static final String VMS_PREFIX = "vms-test-";
	/**
	 * The Quartz group under which the VmwareEventMonitor and VmwareMetricMonitor job keys are
	 * built; with any other group, checkExists and the job keys would not find the connector's
	 * jobs.
	 */
	private static final String CONNECTOR_GROUP = "VmwareVirtualManagementSystemConnector";

	/**
	 * Ids of the VMS rows inserted by the current test; JUnit makes a new instance per test, so
	 * the list starts empty each time.
	 */
	private final List<Integer> vmsIds = new ArrayList<>();
	private final List<Runnable> stops = new ArrayList<>();
	@TempDir
	Path dir;

	private static JdbcTemplate jdbc() {
		return StartedServer.jdbc();
	}

	/**
	 * Runs once before all tests; the private key is written as PEM text from a 2048-bit RSA pair.
	 */
	@BeforeAll
	static void installKeyAndDropLeftovers() throws Exception {
		// the install step's portal key pair, which the password util encrypts the VMS passwords with
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
			writer.writeObject(generator.generateKeyPair().getPrivate());
		}
		// The insert-select adds a row only when portalbase is empty, so a key already present is
		// kept.
		jdbc().update("insert into tnt_config.portalbase (activationkey) select ? where not exists (select 1 from tnt_config.portalbase)",
				pem.toString());
		// Only rows not yet deleted are touched, so earlier delete times stay as they were.
		jdbc().update("update tnt_config.virtualmanagementsystem set delete_time = now() where name like ? and delete_time is null",
				VMS_PREFIX + "%");
	}

	/**
	 * Soft-deletes by setting delete_time, the column that machineNames and the leftover cleanup
	 * filter on.
	 */
	@AfterEach
	void removeVmsAndStandIns() {
		for (Integer id : vmsIds) {
			jdbc().update("update tnt_config.virtualmanagementsystem set delete_time = now() where id = ?", id);
		}
		stops.forEach(Runnable::run);
	}

	/** A copy of a stand-in's data file with names and UUIDs of its own. */
	private static JsonObject data(String file, String tag, Path copy) throws Exception {
		String text = Files.readString(Paths.get("stubs", file)).replace("demo", "demo" + tag).replace("00000000-", tag + "-");
		Files.writeString(copy, text);
		return JsonParser.parseString(text).getAsJsonObject();
	}

	private int insertVms(JsonObject data, VirtualManagementSystemType type, int port, Integer pollMin) throws Exception {
		String password = StartedServer.bean("passwordUtil", PasswordUtil.class).encryptPassword(data.get("password").getAsString()).get();
		// A null pollMin inserts no job, leaving hoststatimportjobid null; otherwise the schedule
		// is pollMin × 60000, so 60 gives "3600000".
		Integer jobId = pollMin == null ? null : jdbc().queryForObject(
				"insert into tnt_config.job (name, schedule) values ('vms metrics', ?) returning id", Integer.class, String.valueOf(pollMin * 60000));
		// vCenter is reached at http://<iphostname>/sdk: the port goes with the host name
		int id = jdbc().queryForObject("insert into tnt_config.virtualmanagementsystem (name, type, iphostname, port, encrypted, adminname,"
				+ " adminpass, hoststatimportjobid, stat_interval_min) values (?, ?, ?, ?, false, ?, ?, ?, 5) returning id", Integer.class,
				VMS_PREFIX + port + "-" + System.nanoTime(), type.ordinal(), type == VirtualManagementSystemType.NUTANIX ? "127.0.0.1" : "127.0.0.1:" + port,
				port, data.get("userName").getAsString(), password, jobId);
		// The id is recorded before returning, so removeVmsAndStandIns soft-deletes it even when a
		// later assertion fails.
		vmsIds.add(id);
		return id;
	}

	private VcenterStandIn startVcenter(Path dataFile, int port) throws Exception {
		// Port 0 lets the system pick a free port, which callers then read back from port().
		VcenterStandIn vcenter = new VcenterStandIn(dataFile);
		vcenter.start(port);
		stops.add(vcenter::stop);
		return vcenter;
	}

	/**
	 * The condition is checked before the first sleep, so one that is already true returns at
	 * once. The assertion fails only when the deadline has passed and the condition is still
	 * false.
	 */
	private static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// Multiplying by 1000L does the arithmetic in long.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(250);
		}
	}

	/**
	 * Fires the job once more and waits until no run of it is executing; the 500 ms sleep keeps
	 * the check from passing before the triggered run has started.
	 */
	private static void runJobAgainAndWait(Scheduler scheduler, JobKey job) throws Exception {
		scheduler.triggerJob(job);
		Thread.sleep(500);
		waitFor("job end", 30, () -> {
			try {
				// BooleanSupplier cannot throw checked scheduler exceptions, so they are rethrown
				// unchecked.
				return scheduler.getCurrentlyExecutingJobs().stream().noneMatch(c -> c.getJobDetail().getKey().equals(job));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Type 2 is the node type this test also inserts for machines; names come back sorted, so
	 * assertions can compare whole lists.
	 */
	private static List<String> machineNames(int vmsId) {
		return jdbc().queryForList("select name from tnt_config.policynode where vmsid = ? and type = 2 and delete_time is null order by name",
				String.class, vmsId);
	}

	@Test
	void vmwareEventsUpdateHostMachineAndDatastoreRows() throws Exception {
		// The random int is formatted as eight hex digits; negative values also give eight digits.
		String tag = String.format("%08x", ThreadLocalRandom.current().nextInt());
		JsonObject data = data("vcenter/vcenter.json", tag, dir.resolve("vcenter.json"));
		VcenterStandIn vcenter = startVcenter(dir.resolve("vcenter.json"), 0);
		int port = vcenter.port();
		int vmsId = insertVms(data, VirtualManagementSystemType.VMWARE_VC_2X, port, null);
		// the renamed machine is already known under its old name, with no host yet
		JsonObject renamed = data.getAsJsonArray("vms").get(1).getAsJsonObject();
		// The node's activationcode holds the hardware profile computed from the renamed machine's
		// uuid. The assertions below expect the same node id under the machine's new name.
		String profile = StartedServer.bean("vmwareHardwareProfileConverter", HardwareProfileConverter.class)
				.toHardwareProfile(renamed.get("uuid").getAsString());
		int nodeId = jdbc().queryForObject("insert into tnt_config.policynode (name, type, vmsid) values (?, 2, ?) returning id", Integer.class,
				"demo" + tag + "-desk02-old", vmsId);
		// The sid is one past the largest existing sid; on an empty node table, coalesce makes it
		// 1.
		jdbc().update("insert into tnt_config.node (id, sid, activationcode, vmtype) select ?, coalesce(max(sid), 0) + 1, ?, 0 from tnt_config.node",
				nodeId, profile);

		Scheduler scheduler = StartedServer.bean("scheduler", Scheduler.class);
		JobKey job = JobKey.jobKey("VmwareEventMonitor" + vmsId, CONNECTOR_GROUP);
		// The job exists only once the connector has picked up the new VMS row.
		waitFor("event monitor", 20, () -> {
			try {
				return scheduler.checkExists(job);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(2500); // the stand-in's events happen up to 2 s after the login
		runJobAgainAndWait(scheduler, job);

		waitFor("machines", 20, () -> machineNames(vmsId).size() == 2);
		assertEquals(List.of("demo" + tag + "-desk02", "demo" + tag + "-web01"), machineNames(vmsId));
		assertEquals(nodeId, jdbc().queryForObject("select id from tnt_config.policynode where vmsid = ? and name = ?", Integer.class,
				vmsId, "demo" + tag + "-desk02"));
		// The host is identified by its vmid, which carries the tag prefix from data.
		assertEquals(List.of(tag + "-4c4c-4544-8035-b4c04f4a3132"), jdbc().queryForList("select h.vmid from tnt_config.vmhost h join"
				+ " tnt_config.node_vmhost nv on nv.vmhost_id = h.id where nv.node_id = ? and nv.delete_time is null", String.class, nodeId));
		assertEquals(List.of("demo" + tag + "-nfs-01", "demo" + tag + "-vmfs-01"),
				jdbc().queryForList("select name from tnt_config.datastore where vmsid = ? order by name", String.class, vmsId));
	}

	/**
	 * Counts the rows of a tnt_audit metric table whose owner row (joined through idColumn)
	 * belongs to the VMS. The table and column names are concatenated into the SQL.
	 */
	private static long rawRows(String table, String idColumn, String ownerTable, int vmsId) {
		return jdbc().queryForObject("select count(*) from tnt_audit." + table + " r join tnt_config." + ownerTable + " o on o.id = r." + idColumn
				+ " where o.vmsid = ?", Long.class, vmsId);
	}

	@Test
	void vmwareMetricsGoIntoDailyPartitionsOnce() throws Exception {
		String tag = String.format("%08x", ThreadLocalRandom.current().nextInt());
		JsonObject data = data("vcenter/vcenter.json", tag, dir.resolve("vcenter.json"));
		VcenterStandIn vcenter = startVcenter(dir.resolve("vcenter.json"), 0);
		int port = vcenter.port();
		int vmsId = insertVms(data, VirtualManagementSystemType.VMWARE_VC_2X, port, 60);

		// one hour of 5-minute samples: 12 per counter instance
		waitFor("raw metrics", 30, () -> rawRows("node_raw_metrics", "node_id", "policynode", vmsId) == 48
				&& rawRows("vmhost_raw_metrics", "vmhost_id", "vmhost", vmsId) == 12
				&& rawRows("datastore_raw_metrics", "datastore_id", "datastore", vmsId) == 12);
		// tableoid::regclass names the partition that holds each row; the regex then requires a
		// node_raw_metrics_ name with a lowercase word and eight digits.
		List<String> tables = jdbc().queryForList("select distinct r.tableoid::regclass::text from tnt_audit.node_raw_metrics r"
				+ " join tnt_config.policynode o on o.id = r.node_id where o.vmsid = ?", String.class, vmsId);
		assertTrue(tables.stream().allMatch(t -> t.matches("tnt_audit\\.node_raw_metrics_[a-z]+_\\d{8}")), tables.toString());
		assertEquals(List.of("12.500", "18.750", "9.900"), jdbc().queryForList("select distinct r.details -> 'cpu.usage.percent.average' v"
				+ " from tnt_audit.node_raw_metrics r join tnt_config.policynode o on o.id = r.node_id where o.vmsid = ? and o.name = ?"
				+ " and r.instance is null order by v", String.class, vmsId, "demo" + tag + "-web01"));

		// After a forced rerun, the QueryPerf count and the unchanged row counts show that samples
		// already stored are not written twice.
		runJobAgainAndWait(StartedServer.bean("scheduler", Scheduler.class), JobKey.jobKey("VmwareMetricMonitor" + vmsId, CONNECTOR_GROUP));
		assertEquals(6, vcenter.calls("QueryPerf"));
		assertEquals(48, rawRows("node_raw_metrics", "node_id", "policynode", vmsId));
		assertEquals(12, rawRows("vmhost_raw_metrics", "vmhost_id", "vmhost", vmsId));
	}

	@Test
	void nutanixMetricJobWritesMappedAndConvertedValues() throws Exception {
		String tag = String.format("%08x", ThreadLocalRandom.current().nextInt());
		JsonObject data = data("prism/prism.json", tag, dir.resolve("prism.json"));
		PrismStandIn prism = new PrismStandIn(dir.resolve("prism.json"));
		// start(0) returns the port the system picked.
		int port = prism.start(0);
		stops.add(prism::stop);
		int vmsId = insertVms(data, VirtualManagementSystemType.NUTANIX, port, 60);

		waitFor("raw metrics", 30, () -> rawRows("node_raw_metrics", "node_id", "policynode", vmsId) == 12
				&& rawRows("vmhost_raw_metrics", "vmhost_id", "vmhost", vmsId) == 12);
		// Prism's parts per million, mapped to the internal names and turned into percent by the configured function
		assertEquals(List.of("12.500", "18.750", "9.900"), jdbc().queryForList("select distinct r.details -> 'cpu.usage.percent.average' v"
				+ " from tnt_audit.node_raw_metrics r join tnt_config.policynode o on o.id = r.node_id where o.vmsid = ? order by v",
				String.class, vmsId));
		assertEquals(List.of("20.000", "61.200"), jdbc().queryForList("select distinct r.details -> 'mem.usage.percent.average' v"
				+ " from tnt_audit.vmhost_raw_metrics r join tnt_config.vmhost o on o.id = r.vmhost_id where o.vmsid = ? order by v",
				String.class, vmsId));
		assertEquals(List.of("demo" + tag + "-ahv-vdi01"), machineNames(vmsId));
	}

	@Test
	void unreachableVcenterIsRetriedWhileOthersRun() throws Exception {
		String tag = String.format("%08x", ThreadLocalRandom.current().nextInt());
		JsonObject data = data("vcenter/vcenter.json", tag, dir.resolve("vcenter.json"));
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		VcenterStandIn reachable = startVcenter(dir.resolve("vcenter.json"), 0);
		int port = reachable.port();
		// The first VMS points at the closed port, so its login fails while the second one is
		// monitored.
		insertVms(data, VirtualManagementSystemType.VMWARE_VC_2X, closedPort, null);
		int reachableId = insertVms(data, VirtualManagementSystemType.VMWARE_VC_2X, port, null);
		Scheduler scheduler = StartedServer.bean("scheduler", Scheduler.class);
		waitFor("reachable vCenter monitored", 20, () -> {
			try {
				return scheduler.checkExists(JobKey.jobKey("VmwareEventMonitor" + reachableId, CONNECTOR_GROUP));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		// the connector tries the unreachable one again after 60 s
		VcenterStandIn late = startVcenter(dir.resolve("vcenter.json"), closedPort);
		// The 90 s wait covers the connector's 60 s retry delay with room to spare.
		waitFor("retried login", 90, () -> late.calls("Login") > 0);
		assertEquals(1, reachable.calls("Login"));
	}

	@Test
	void hardwareProfileConverterFollowsTheVmsType() {
		HardwareProfileConverterUtil util = StartedServer.bean("hardwareProfileConverterUtil", HardwareProfileConverterUtil.class);
		// Each VMS type's VM types select a converter; NUTANIX must yield the AHV converter and
		// VMWARE_VC_2X the VMWARE one.
		assertEquals(VmType.AHV, util.getHardwareProfileConverterForVmType(VirtualManagementSystemType.NUTANIX.getVmTypes()).getVmType());
		assertEquals(VmType.VMWARE, util.getHardwareProfileConverterForVmType(VirtualManagementSystemType.VMWARE_VC_2X.getVmTypes()).getVmType());
	}
}
