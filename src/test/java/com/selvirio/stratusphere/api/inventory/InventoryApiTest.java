/*
 * Inserts its own domains, controllers, nodes, users and groups straight into the database once
 * before all tests. Each test then reads them back through the HTTP API with the admin session.
 * Because every name starts with the run token T, name filters such as m=T-node match only this
 * run's rows, so counts can be asserted exactly. Node, node-group, user and user-group ids travel
 * as hashed ids from the server's own generator, while domain ids stay plain integers. Tests that
 * add rows, such as node4 or the imported groups, leave them in place, so later assertions are
 * written against names and prefixes rather than totals.
 */
package com.selvirio.stratusphere.api.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.AdminLogin;
import com.selvirio.stratusphere.StartedServer;

/**
 * The inventory, global options, preferences and search services, on rows made here (names start with a token of
 * this run), with the administrator's session.
 */
class InventoryApiTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Base 36 keeps the token short. A nanoTime of 1000 would give "invrs", since 1000 = 27*36 +
	 * 28.
	 */
	private static final String T = "inv" + Long.toString(System.nanoTime(), 36);
	private static JdbcTemplate db;
	private static HashIdGenerator hashIds;
	private static int domainA, domainB, node1, node2, user1, user2, userGroup, nodeGroup;

	@BeforeAll
	static void rows() {
		db = StartedServer.jdbc();
		hashIds = StartedServer.bean("hashIdGenerator", HashIdGenerator.class);
		// "returning id" makes the insert yield the new key, which id() reads as a single Integer.
		domainA = id("insert into tnt_config.domain (name) values (?) returning id", T + "-domA");
		domainB = id("insert into tnt_config.domain (name) values (?) returning id", T + "-domB");
		// Only domainA gets controllers, so its controller list holds exactly the two hostnames
		// ending in T.
		for (String host : new String[] { "dc1", "dc2" }) {
			db.update("insert into tnt_config.domaincontroller (domainid, hostname, port, isad, machinesearchfilter, machinegroupsearchfilter)"
					+ " values (?, ?, 389, true, '(objectClass=computer)', '(objectClass=group)')", domainA, host + "." + T);
		}
		node1 = node(T + "-node1", true);
		node2 = node(T + "-node2", true);
		// node3 gets a null certificate, so it is counted by name but not as activated. Its id is
		// not needed.
		node(T + "-node3", false);
		user1 = user(T + "-user1");
		user2 = user(T + "-user2");
		// A user group is a policyidentity of type 2 plus an identitygroup row with the same id.
		userGroup = id("insert into tnt_config.policyidentity (name, domainid, type) values (?, ?, 2) returning id", T + "-ugroup", domainA);
		db.update("insert into tnt_config.identitygroup (id) values (?)", userGroup);
		// Both users join the group, which gives the memberCount of 2 checked later.
		db.update("insert into tnt_config.identitygroup_identity (groupid, uid) values (?, ?), (?, ?)", userGroup, user1, userGroup, user2);
		nodeGroup = nodeGroup(T + "-ngroup");
		// Only node1 is a member of the node group.
		db.update("insert into tnt_config.nodegroup_node (nodegroupid, nodeid) values (?, ?)", nodeGroup, node1);
	}

	private static int id(String sql, Object... args) {
		return db.queryForObject(sql, Integer.class, args);
	}

	private static int node(String name, boolean activated) {
		// A node is a policynode row plus a node row sharing its id. A non-null certificate is
		// what makes it count as activated in the activated-count test.
		int id = id("insert into tnt_config.policynode (name, type, domainid) values (?, 2, ?) returning id", name, domainA);
		db.update("insert into tnt_config.node (id, fqmn, certificate) values (?, ?, ?)", id, name, activated ? "cert" : null);
		return id;
	}

	private static int nodeGroup(String name) {
		// A node group has a policynode row with no domain and a nodegroup row with the same id.
		int id = id("insert into tnt_config.policynode (name, type) values (?, 5) returning id", name);
		db.update("insert into tnt_config.nodegroup (id) values (?)", id);
		return id;
	}

	private static int user(String name) {
		int id = id("insert into tnt_config.policyidentity (name, domainid) values (?, ?) returning id", name, domainA);
		// A user is a policyidentity row in domainA plus an identity row with the same id.
		db.update("insert into tnt_config.identity (id, roleid, status) values (?, 100, 1)", id);
		return id;
	}

	private static String hash(int id) {
		// This hashed form is the one used in paths and returned in id fields.
		return hashIds.encodeIds(id);
	}

	private static HttpResponse<String> send(String method, String path, String type, String body) throws Exception {
		// A null body sends no body, and a null type sends no Content-Type header.
		HttpRequest.Builder request = AdminLogin.request(path).method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
		return StartedServer.send(type != null ? request.header("Content-Type", type) : request);
	}

	/** @return The JSON answer of a GET, after checking its status is 200. */
	private static JsonNode get(String path) throws Exception {
		HttpResponse<String> response = send("GET", path, null, null);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return JSON.readTree(response.body());
	}

	/** @return The field of each item of the list, sorted. */
	private static List<String> values(JsonNode list, String field) {
		List<String> values = new ArrayList<>();
		// The values are sorted so comparisons do not depend on the order the server returns.
		list.forEach(item -> values.add(item.get(field).asText()));
		return values.stream().sorted().toList();
	}

	private static HttpResponse<String> csvImport(String path, String csv) throws Exception {
		// The multipart body is built by hand with the boundary b0undary. Its single part,
		// csvFile, is closed by the boundary followed by "--".
		String body = "--b0undary\r\nContent-Disposition: form-data; name=\"csvFile\"; filename=\"import.csv\"\r\nContent-Type: text/csv\r\n\r\n"
				+ csv + "\r\n--b0undary--\r\n";
		return send("POST", path, "multipart/form-data; boundary=b0undary", body);
	}

	@Test
	void domainsByIdListAndControllers() throws Exception {
		assertEquals(T + "-domA", get("inventory/domain/" + domainA).get("name").asText());
		List<String> all = values(get("inventory/domain"), "name");
		// Other runs' domains may be listed too, so this checks containment rather than equality.
		assertEquals(true, all.contains(T + "-domA") && all.contains(T + "-domB"), all.toString());
		JsonNode controllers = get("inventory/domain/" + domainA + "/controllers");
		assertEquals(List.of("dc1." + T, "dc2." + T), values(controllers, "hostname"));
		// Both filters are read from the first controller; the two controllers are inserted with
		// the same filter values.
		assertEquals(List.of("(objectClass=computer)", "(objectClass=group)"), List.of(controllers.get(0).get("machineSearchFilter").asText(),
				controllers.get(0).get("machineGroupSearchFilter").asText()));
		assertEquals(domainA, get("inventory/domain/name/" + T + "-domA").get("id").asInt());
	}

	@Test
	void globalOptionsListedAndUserAutoRegistrationSet() throws Exception {
		// Global options are shared server state. This test sets the option to true, then back to
		// false through the update endpoint.
		HttpResponse<String> put = send("PUT", "inventory/globalopts/userautoreg?value=true", null, null);
		assertEquals(200, put.statusCode(), put.body());
		assertEquals(true, JSON.readTree(put.body()).get("userAutoRegistration").asBoolean());
		assertEquals(true, get("inventory/globalopts").get(0).get("userAutoRegistration").asBoolean());
		HttpResponse<String> post = send("POST", "inventory/globalopts/update", "application/json", "{\"value\":false}");
		assertEquals(200, post.statusCode(), post.body());
		assertEquals(false, get("inventory/globalopts").get(0).get("userAutoRegistration").asBoolean());
	}

	@Test
	void nodesByHashedIdsCountedAndListed() throws Exception {
		JsonNode one = get("inventory/node/" + hash(node1));
		assertEquals(List.of(hash(node1), T + "-node1"), List.of(one.get("id").asText(), one.get("name").asText()));
		assertEquals(List.of(T + "-node1", T + "-node2"), values(get("inventory/node/" + hash(node1) + "," + hash(node2)), "name"));
		// The 3 covers node1 to node3, including the non-activated node3. node4 is added only
		// after this count.
		assertEquals(3, get("inventory/node/count?m=" + T + "-node").asInt());
		// Other activated type-2 nodes may exist, so the check is on the increase by one.
		int activated = get("inventory/node/count/activated?nodeType=2").asInt();
		node(T + "-node4", true);
		assertEquals(activated + 1, get("inventory/node/count/activated?nodeType=2").asInt());
		// Ordered by name, skipping 1 and taking 2 out of node1, node2, node3 (and node4, if
		// present) gives node2 and node3.
		assertEquals(List.of(T + "-node2", T + "-node3"), values(get("inventory/node?o=name&s=1&l=2&m=" + T + "-node"), "name"));
		// with deleted machines and no filter, the query has no condition
		assertEquals(true, get("inventory/node?d=true&o=name").isArray());
	}

	@Test
	void nodeGroupsCreatedImportedCountedListedAndRead() throws Exception {
		HttpResponse<String> created = send("POST", "inventory/node/group", "application/json", "{\"name\":\"" + T + "-ngnew\"}");
		assertEquals(201, created.statusCode(), created.body());
		assertEquals(409, send("POST", "inventory/node/group", "application/json", "{\"name\":\"" + T + "-ngnew\"}").statusCode());
		String createdId = JSON.readTree(created.body()).get("id").asText();
		assertEquals(T + "-ngnew", get("inventory/node/group/" + createdId).get("name").asText());

		// Each CSV line is the group name, a comma, then member names joined by semicolons. Two
		// names exist and the third does not, so 2 members are added and 1 fails.
		HttpResponse<String> imported = csvImport("inventory/node/group/csvimport", T + "-ngcsv," + T + "-node1;" + T + "-node2;nosuch" + T + "\n");
		assertEquals(200, imported.statusCode(), imported.body());
		JsonNode status = JSON.readTree(imported.body()).get(T + "-ngcsv");
		assertEquals("CREATED", status.get("status").asText());
		assertEquals(2, status.get("addedMembers").size());
		assertEquals(1, status.get("failedMembers").size());

		// The 3 are ngroup from rows() and the ngnew and ngcsv groups made above.
		assertEquals(3, get("inventory/node/group/count?m=" + T + "-ng").asInt());
		JsonNode list = get("inventory/node/group?o=name&m=" + T + "-ng");
		assertEquals(List.of(T + "-ngcsv", T + "-ngnew", T + "-ngroup"), values(list, "name"));
		// Sorted by name, ngcsv comes before ngnew and ngroup, so the first item is the imported
		// group.
		assertEquals(List.of(T + "-node1", T + "-node2"), values(get("inventory/node/group/" + list.get(0).get("id").asText() + "/members"), "name"));
	}

	@Test
	void nodeGroupsWithMembersCountedAsListed() throws Exception {
		nodeGroup(T + "-ie-empty");
		db.update("insert into tnt_config.nodegroup_node (nodegroupid, nodeid) values (?, ?)", nodeGroup(T + "-ie-full"), node2);
		assertEquals(2, get("inventory/node/group/count?m=" + T + "-ie").asInt());
		// With ie=true only groups that have members count, so the empty group drops out.
		assertEquals(1, get("inventory/node/group/count?ie=true&m=" + T + "-ie").asInt());
		assertEquals(List.of(T + "-ie-full"), values(get("inventory/node/group?ie=true&m=" + T + "-ie"), "name"));
	}

	@Test
	void usersByIdsCountedListedWithTheirGroups() throws Exception {
		assertEquals(T + "-user1", get("inventory/user/" + hash(user1)).get("name").asText());
		// Hashed ids are compared as text, so both sides are sorted.
		assertEquals(List.of(hash(user1), hash(user2)).stream().sorted().toList(), values(get("inventory/user/" + hash(user1) + "," + hash(user2)), "id"));
		assertEquals(2, get("inventory/user/count?m=" + T + "-user").asInt());
		// Only the two users count for domainA, although the user group is also a policyidentity
		// in that domain.
		assertEquals(2, get("inventory/user/count/domain/" + domainA).asInt());
		// Skipping 1 and taking 1 of user1 and user2 by name leaves user2.
		assertEquals(List.of(T + "-user2"), values(get("inventory/user?o=name&s=1&l=1&m=" + T + "-user"), "name"));
		JsonNode groups = get("inventory/user/" + hash(user1) + "/groups");
		assertEquals(List.of(T + "-ugroup"), values(groups, "name"));
		assertEquals(hash(userGroup), groups.get(0).get("id").asText());
		// This is both users added in rows().
		assertEquals(2, groups.get(0).get("memberCount").asInt());
	}

	@Test
	void userGroupsCreatedImportedCountedListedAndRead() throws Exception {
		HttpResponse<String> created = send("POST", "inventory/user/group", "application/json", "{\"name\":\"" + T + "-ugnew\"}");
		assertEquals(201, created.statusCode(), created.body());
		assertEquals(409, send("POST", "inventory/user/group", "application/json", "{\"name\":\"" + T + "-ugnew\"}").statusCode());
		assertEquals(T + "-ugnew", get("inventory/user/group/" + JSON.readTree(created.body()).get("id").asText()).get("name").asText());

		HttpResponse<String> imported = csvImport("inventory/user/group/csvimport", T + "-ugcsv," + T + "-user2;nosuch" + T + "\n");
		assertEquals(200, imported.statusCode(), imported.body());
		JsonNode status = JSON.readTree(imported.body()).get(T + "-ugcsv");
		assertEquals("CREATED", status.get("status").asText());
		// The added and failed lists are compared as their JSON text, one name in each.
		assertEquals("[\"" + T + "-user2\"] [\"nosuch" + T + "\"]", status.get("addedMembers") + " " + status.get("failedMembers"));

		assertEquals(2, get("inventory/user/group/" + hash(userGroup)).get("memberCount").asInt());
		assertEquals(3, get("inventory/user/group/count?m=" + T + "-ug").asInt());
		// Only the group inserted with domainA is counted; the groups created through the API are
		// not.
		assertEquals(1, get("inventory/user/group/count/domain/" + domainA).asInt());
		JsonNode list = get("inventory/user/group?o=name&m=" + T + "-ug");
		assertEquals(List.of(T + "-ugcsv", T + "-ugnew", T + "-ugroup"), values(list, "name"));
		// Sorted by name, the first item is ugcsv, whose only member is user2.
		assertEquals(List.of(T + "-user2"), values(get("inventory/user/group/" + list.get(0).get("id").asText() + "/members"), "name"));
	}

	/** Sets, reads and deletes preferences of the session's user (uid null) or of the user uid. */
	private static void preferences(String uid) throws Exception {
		// For the session's user both the uid query and the userId field are empty strings.
		String q = uid != null ? "?uid=" + uid : "", owner = uid != null ? "\"userId\":\"" + uid + "\"," : "";
		// Preferences a and b are written in bulk, c singly as JSON, and d as a text/plain value
		// in the path.
		assertEquals(200, send("PUT", "preferences/prefs", "application/json", "[{" + owner + "\"key\":\"" + T + "a\",\"value\":\"1\"},{" + owner + "\"key\":\"" + T + "b\",\"value\":\"2\"}]").statusCode());
		assertEquals(200, send("POST", "preferences/pref", "application/json", "{" + owner + "\"key\":\"" + T + "c\",\"value\":\"3\"}").statusCode());
		assertEquals(200, send("PUT", "preferences/pref/" + T + "d" + q, "text/plain", "4").statusCode());
		JsonNode all = get("preferences/prefs" + q);
		List<String> values = new ArrayList<>();
		// The T prefix is stripped, so key Ta with value 1 becomes "a=1". Keys from elsewhere
		// become "" and cannot match.
		all.forEach(p -> values.add(p.get("key").asText().startsWith(T) ? p.get("key").asText().substring(T.length()) + "=" + p.get("value").asText() : ""));
		assertEquals(true, values.containsAll(List.of("a=1", "b=2", "c=3", "d=4")), all.toString());
		HttpResponse<String> oneResponse = StartedServer.send(AdminLogin.request("preferences/pref/" + T + "b" + q).header("Accept", "application/json"));
		// The single preference must come back without a Content-Encoding header.
		assertEquals(List.of(), oneResponse.headers().allValues("Content-Encoding"));
		JsonNode one = JSON.readTree(oneResponse.body());
		String userId = one.get("userId").asText();
		assertEquals(uid != null ? uid : userId, userId);
		// The returned userId must be a hashed id that decodes to exactly one number.
		assertEquals(1, hashIds.decodeIds(userId).size(), userId);
		assertEquals("2", one.get("value").asText());
		// With Accept text/plain the body is the bare value.
		assertEquals("3", StartedServer.send(AdminLogin.request("preferences/pref/" + T + "c" + q).header("Accept", "text/plain")).body());
		// Deleting one preference answers 1.
		assertEquals("1", send("DELETE", "preferences/pref/" + T + "a" + q, null, null).body());
		// The bulk delete answers a positive count, since b, c and d still remain.
		assertEquals(true, send("DELETE", "preferences/prefs" + q, null, null).body().matches("[1-9][0-9]*"));
		assertEquals(false, get("preferences/prefs" + q).toString().contains(T));
	}

	@Test
	void preferencesOfTheSessionsUser() throws Exception {
		preferences(null);
	}

	@Test
	void preferencesOfAnotherUser() throws Exception {
		preferences(hash(user2));
	}

	@Test
	void searchFindsEachType() throws Exception {
		JsonNode found = get("search?types=node,node-group,user,user-group&value=" + T + "-");
		List<String> results = new ArrayList<>();
		// Each hit is flattened to "type page id name" so one containsAll checks all four fields.
		found.forEach(r -> results.add(r.get("type").asText() + " " + r.get("page").asText() + " " + r.get("id").asText() + " " + r.get("name").asText()));
		assertEquals(true, results.containsAll(List.of("node nodes " + hash(node1) + " " + T + "-node1", "node-group node-groups " + hash(nodeGroup) + " " + T + "-ngroup",
				"user users " + hash(user2) + " " + T + "-user2", "user-group user-groups " + hash(userGroup) + " " + T + "-ugroup")), results.toString());
		// A value no row contains returns an empty array.
		assertEquals(0, get("search?types=user&value=" + T + "-nobody").size());
	}

	@Test
	void refusedWithoutSessionOrWithMalformedHashedIds() throws Exception {
		for (String path : new String[] { "inventory/node/count", "inventory/user/count", "inventory/user/group", "preferences/prefs",
				"inventory/domain/" + domainA, "inventory/globalopts", "inventory/node/group", "search?types=node&value=" + T }) {
			// A request without a session gets 401 on each endpoint.
			assertEquals(401, StartedServer.send(StartedServer.request(path)).statusCode(), path);
		}
		// The id "0x!" cannot be a hashed id. It gives 404 for nodes and both group kinds, but 400
		// for users.
		assertEquals(404, send("GET", "inventory/node/0x!", null, null).statusCode());
		assertEquals(404, send("GET", "inventory/node/group/0x!", null, null).statusCode());
		assertEquals(400, send("GET", "inventory/user/0x!", null, null).statusCode());
		assertEquals(404, send("GET", "inventory/user/group/0x!", null, null).statusCode());
	}
}
