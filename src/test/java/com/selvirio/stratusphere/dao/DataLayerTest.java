/*
 * Calls DAO beans of the started context directly and checks what they read back from schema rows
 * written both through the DAOs and with raw SQL. The cases cover a user whose role and own
 * permissions are merged with those of the groups it joined, a machine saved and found again by
 * name and owner, a preference that is replaced, and the global options. Each name is built from a
 * nanoTime suffix so rows from other tests or runs don't match. Every DAO result is unwrapped with
 * get() before use.
 */
package com.selvirio.stratusphere.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.stratusphere.StartedServer;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.globalopts.GlobalOptsDao;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.NodeQueryParameters;
import com.selvirio.stratusphere.dao.preferences.PreferencesDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.dao.user.group.UserGroupDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.globalopts.GlobalOpts;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.preferences.Preference;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.model.user.group.Group;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.security.PermissionCollection;
import java.util.Collections;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The DAO beans of the started context against the schema: the rules the inventory, login and licence jobs read.
 */
class DataLayerTest {

	/**
	 * JUnit makes a new instance for each test method by default, so each test gets its own unique
	 * value.
	 */
	private final JdbcTemplate jdbc = StartedServer.jdbc();
	private final String unique = "data" + System.nanoTime();

	/**
	 * Saves a group owned by the manual domain through the DAO, then writes its comma-separated
	 * permissions with SQL into the policyidentity row that has the group's id.
	 */
	private Group group(String name, String perms) throws Exception {
		Group group = new Group();
		group.setName(name);
		group.setOwner(StartedServer.bean("domainDao", DomainDao.class).getManualDomain().get());
		group = StartedServer.bean("userGroupDao", UserGroupDao.class).save(group).get();
		jdbc.update("update tnt_config.policyidentity set perms = ? where id = ?", perms, group.getId());
		return group;
	}

	@Test
	void userReadWithRoleAndOwnGroupsPermissions() throws Exception {
		// The policyidentity row is put in the domain marked system_object and given its own read
		// on machines; its id is reused for the identity row.
		Integer id = jdbc.queryForObject("insert into tnt_config.policyidentity (name, domainid, perms) select ?, id, "
				+ "'lwlui.inventory.machines.r' from tnt_config.domain where system_object returning id", Integer.class, unique);
		// The identity row with the same id and role 100 is what getById reads back as a user.
		jdbc.update("insert into tnt_config.identity (id, roleid) values (?, 100)", id);
		UserDao userDao = StartedServer.bean("userDao", UserDao.class);
		// The user must already be readable to be passed to addMembers; the "in" group adds read
		// on user groups and write on machines.
		StartedServer.bean("userGroupDao", UserGroupDao.class)
				.addMembers(group(unique + "in", "lwlui.inventory.userGroups.r,lwlui.inventory.machines.w"), userDao.getById(id).get()).get();
		// The user never joins this group, so its dashboard write must not reach the user.
		group(unique + "out", "lwlui.customDashboards.*.w");

		// Read again after joining, so the group's permissions are part of the result.
		User user = userDao.getById(id).get();
		assertEquals(unique, user.getName());
		assertEquals("Manual", user.getOwner().getName());
		assertEquals(Integer.valueOf(100), user.getRoleId());
		PermissionCollection perms = Permission.toCollection(user.getPermissions());
		// the user's own read and the group's write on machines are both kept
		assertTrue(perms.implies(Permission.fromPermissionDefinition("lwlui.inventory.machines.r")));
		assertTrue(perms.implies(Permission.fromPermissionDefinition("lwlui.inventory.machines.w")));
		assertTrue(perms.implies(Permission.fromPermissionDefinition("lwlui.inventory.userGroups.r")));
		// "x" is any dashboard the "*" in the unjoined group's permission would cover; false shows
		// that only joined groups count.
		assertFalse(perms.implies(Permission.fromPermissionDefinition("lwlui.customDashboards.x.w")));
	}

	@Test
	void nodeSavedAndFoundByQueryParameters() throws Exception {
		// Inserts a VMS row of type 0 with SQL and reads it through its DAO to use as the
		// machine's owner.
		Integer vmsId = jdbc.queryForObject("insert into tnt_config.virtualmanagementsystem (name, type) values (?, 0) returning id",
				Integer.class, unique);
		VirtualManagementSystem vms = StartedServer.bean("virtualManagementSystemDao", VirtualManagementSystemDao.class).getById(vmsId).get();
		NodeDao nodeDao = StartedServer.bean("nodeDao", NodeDao.class);
		Machine machine = new Machine();
		machine.setName(unique);
		machine.setOwner(vms);
		// The saved copy carries the id and system id the DAO assigned, which the lookup must
		// return unchanged.
		Machine saved = nodeDao.save(machine).get();

		// Both filters are set, so the lookup must match on name and owning VMS together.
		NodeQueryParameters query = new NodeQueryParameters();
		query.setNames(Collections.singleton(unique));
		query.setVms(Collections.singleton(vms));
		List<Machine> found = nodeDao.getAll(query).get();
		assertEquals(1, found.size());
		assertEquals(saved.getId(), found.get(0).getId());
		assertEquals(saved.getSystemId(), found.get(0).getSystemId());
		assertEquals(unique, found.get(0).getOwner().getName());
	}

	@Test
	void preferenceSetReplacedAndRead() throws Exception {
		PreferencesDao dao = StartedServer.bean("preferencesDao", PreferencesDao.class);
		// The modulo keeps the id within int range and makes a clash with existing preferences
		// unlikely; for example 12,345,678,901,234 gives 678,901,234.
		int userId = (int) (System.nanoTime() % 1000000000);
		Preference pref = new Preference();
		pref.setUserId(userId);
		pref.setKey("theme");
		pref.setValue("dark");
		dao.setPreference(pref).get();
		pref.setValue("light");
		// Saving the same user and key again must replace the value, not add a row.
		dao.setPreference(pref).get();

		assertEquals("light", dao.getPreference(userId, "theme").get().getValue());
		// Exactly one preference shows the second save replaced the first.
		assertEquals(1, dao.getPreferences(userId).get().size());
	}

	@Test
	void globalOptionsRead() throws Exception {
		GlobalOpts opts = StartedServer.bean("globalOptsDao", GlobalOptsDao.class).get().get();
		assertTrue(opts.getSessionExpirationTimeMin() > 0);
		int diskUsed = opts.getDatabasePurgeParameters().getCurrentDiskUsagePercent();
		// Disk use must be a real percentage above 0 and at most 100.
		assertTrue(diskUsed > 0 && diskUsed <= 100, "disk use " + diskUsed);
	}
}
