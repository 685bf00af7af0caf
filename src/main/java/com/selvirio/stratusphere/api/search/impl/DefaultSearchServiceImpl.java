/*
 * Answers a GET search by splitting the types parameter on commas, querying one DAO per recognised
 * type and flattening the hits into one JSON list of SearchResult entries. Each DAO call returns a
 * future that is awaited with get() before mapping, so the request thread blocks while the types
 * are queried one after another. Every hit is mapped the same way: createSearchResult fills
 * module, type and page, then the entity's id is encoded through the HashIdGenerator and its name
 * is copied. The DAOs and the generator arrive through setters and are read without null checks,
 * so they must be set before doSearch runs.
 */
package com.selvirio.stratusphere.api.search.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.search.SearchService;
import com.selvirio.stratusphere.api.search.impl.om.SearchResult;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.NodeQueryParameters;
import com.selvirio.stratusphere.dao.node.group.NodeGroupDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.dao.user.group.UserGroupDao;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.group.Group;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.UiSessionRequired;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Produces({
	MediaType.APPLICATION_JSON
})
@SessionRequired
@AdminSessionRequired
@UiSessionRequired
@Path("/")
public class DefaultSearchServiceImpl extends AbstractRestServiceImpl implements SearchService {
	
	private UserDao userDao;
	private UserGroupDao userGroupDao;
	private NodeDao nodeDao;
	private NodeGroupDao nodeGroupDao;
	private HashIdGenerator hashIdGenerator;
	
	public HashIdGenerator getHashIdGenerator() {
		return hashIdGenerator;
	}

	public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
		this.hashIdGenerator = hashIdGenerator;
	}

	public UserDao getUserDao() {
		return userDao;
	}
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
	public UserGroupDao getUserGroupDao() {
		return userGroupDao;
	}
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}
	public NodeDao getNodeDao() {
		return nodeDao;
	}
	public void setNodeDao(NodeDao nodeDao) {
		this.nodeDao = nodeDao;
	}
	public NodeGroupDao getNodeGroupDao() {
		return nodeGroupDao;
	}
	public void setNodeGroupDao(NodeGroupDao nodeGroupDao) {
		this.nodeGroupDao = nodeGroupDao;
	}

	public void init() {
		
	}

	public void destroy() {

	}
	
	// Builds the part shared by every hit; page is the trimmed type plus "s", so "node-group"
	// gives page "node-groups".
	private SearchResult createSearchResult(String searchType) {
		SearchResult sr = new SearchResult();
		sr.setModule("inventory");
		sr.setType(StringUtils.trim(searchType));
		sr.setPage(sr.getType()+"s");
		return sr;
	}

	/*
	 * Searches each comma-separated type for entries matching the value,
	 * returning at most five results per type.
	 */
	@Override
	@GET
	public Response doSearch(@Context HttpServletRequest request, @QueryParam(value="types") String types, @QueryParam(value="value") String value) {
		// Stays null only if awaiting a DAO future throws, and the check after the try turns that
		// into a 500.
		Response resp = null;
		if(getLog().isTraceEnabled()) {
			getLog().trace("Search request, types {}, value {}",types,value);
		}
		if(StringUtils.isEmpty(types)) {
			getLog().trace("Invalid request, types missing");
			return Response.noContent().status(Response.Status.BAD_REQUEST).build();
		} else {
			// Caps hits per type, not overall: "node,user" can return up to ten results.
			int limit = 5;
			List<SearchResult> searchResults = new ArrayList<>();
			// Splitting " node , user" yields " node " and " user ", hence the trim below. An
			// empty token, as from "node,,user", falls to the default branch. Repeating a type
			// queries it again and adds its hits a second time.
			String[] searchTypes = types.split("\\,");
			try {
				for(String searchType: searchTypes) {
					if(getLog().isTraceEnabled()) {
						getLog().trace("Searching type {}",searchType);
					}
					String trSearchType = StringUtils.trim(searchType);
					switch (trSearchType) {
					case "node":
						NodeQueryParameters params = new NodeQueryParameters();
						params.setLimit(limit);
						params.setOrderBy("name");
						// Match is set only for a non-empty value, while the other DAOs below
						// receive value as given, null included.
						if(StringUtils.isNotEmpty(value)) {
							params.setMatch(value);
						}
						List<Machine> nodes = getNodeDao().getAll(params).get();
						searchResults.addAll(nodes.stream().map(n -> {
							if(getLog().isTraceEnabled()){
								getLog().trace("Found node: {}",n);
							}
							SearchResult sr = createSearchResult(trSearchType);
							// The id must be numeric for this cast, and the client receives the
							// encoded form rather than the raw id.
							sr.setId(getHashIdGenerator().encodeIds((Number) n.getId()));
							sr.setName(n.getName());
							return sr;
						}).collect(Collectors.toList()));
						break;
					case "node-group":
						List<Group> groups = getNodeGroupDao().getAll("name", false, 0, limit, value, false).get();
						searchResults.addAll(groups.stream().map(n -> {
							if(getLog().isTraceEnabled()){
								getLog().trace("Found node-group: {}",n);
							}
							SearchResult sr = createSearchResult(trSearchType);
							sr.setId(getHashIdGenerator().encodeIds((Number) n.getId()));
							sr.setName(n.getName());
							return sr;
						}).collect(Collectors.toList()));
						break;
					case "user":
						List<User> users = getUserDao().getAll("name", false, 0, limit, value, null, null, null).get();
						searchResults.addAll(users.stream().map(u -> {
							if(getLog().isTraceEnabled()){
								getLog().trace("Found user: {}",u);
							}
							SearchResult sr = createSearchResult(trSearchType);
							sr.setId(getHashIdGenerator().encodeIds((Number) u.getId()));
							sr.setName(u.getName());
							return sr;
						}).collect(Collectors.toList()));
						break;
					case "user-group":
						// Passes null where the other list calls pass "name" as their first
						// argument.
						List<com.selvirio.stratusphere.model.user.group.Group> ugs = getUserGroupDao().getAll(null, false, 0, limit, value).get();
						searchResults.addAll(ugs.stream().map(u -> {
							if(getLog().isTraceEnabled()){
								getLog().trace("Found user: {}",u);
							}
							SearchResult sr = createSearchResult(trSearchType);
							sr.setId(getHashIdGenerator().encodeIds((Number) u.getId()));
							sr.setName(u.getName());
							return sr;
						}).collect(Collectors.toList()));
						break;
					// An unknown type is logged and skipped, and the response still returns 200
					// with whatever the other types found.
					default:
						getLog().error("Unexpected type: {}",searchType);
					}
				}
				if(getLog().isTraceEnabled()) {
					getLog().trace("Search response is {}",searchResults);
				}
				// Results are grouped in the order the types were listed.
				resp = createResponse(searchResults, Response.Status.OK);
			} catch (ExecutionException | InterruptedException e) {
				getLog().warn("Error mapping objects", e);
			}
		}
		if(resp == null) {
			getLog().error("Empty response");
			resp = Response.noContent().status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return resp;
	}

}
