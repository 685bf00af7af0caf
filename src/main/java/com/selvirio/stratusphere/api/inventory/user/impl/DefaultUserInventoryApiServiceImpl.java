/*
 * Serves user inventory reads as JSON, and each endpoint needs the users read permission. Incoming
 * user ids are strings: in legacy mode they are parsed as plain integers, and otherwise they are
 * decoded as hash ids. On the way out, integer ids of users, groups and owners are re-encoded. DAO
 * calls return futures that are awaited with get(), and a failure inside the try blocks becomes a
 * 500. The injected DAOs, session util and hash id generator must be set before any endpoint is
 * called.
 */
package com.selvirio.stratusphere.api.inventory.user.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.inventory.user.UserInventoryApiService;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.dao.user.group.UserGroupDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.model.user.group.Group;
import com.selvirio.stratusphere.session.PermissionsRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Produces(MediaType.APPLICATION_JSON)
@Path("/")
public class DefaultUserInventoryApiServiceImpl extends AbstractRestServiceImpl implements UserInventoryApiService {

    private UserDao userDao;

    private UserGroupDao userGroupDao;

    private StratusphereSessionUtil stratusphereSessionUtil;

    private HashIdGenerator hashIdGenerator;

    /**
     * When true, ids are read and returned as plain integers and no hash id encoding or decoding
     * takes place.
     */
    private boolean legacy;

    public boolean isLegacy() {
    	return this.legacy;
    }
    public void setLegacy(boolean legacy) {
    	this.legacy = legacy;
    }
    
    public HashIdGenerator getHashIdGenerator() {
    	return hashIdGenerator;
    }
    public void setHashIdGenerator(HashIdGenerator hashIdGenerator) {
    	this.hashIdGenerator = hashIdGenerator;
    }

    public StratusphereSessionUtil getStratusphereSessionUtil() {
        return stratusphereSessionUtil;
    }
    public void setStratusphereSessionUtil(StratusphereSessionUtil stratusphereSessionUtil) {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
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
	
	/**
	 * Turns one path id into an integer. It returns null when a hash decodes to no numbers and
	 * throws when a hash decodes to more than one. In legacy mode a non-numeric id makes parseInt
	 * throw NumberFormatException.
	 */
	private Integer getId(String strUserId) {
		Integer intId = null;
		if (isLegacy()) {
			intId = Integer.parseInt(strUserId);
		} else {
			Collection<Number> decIds = getHashIdGenerator().decodeIds(strUserId);
			switch (decIds.size()) {
				case 0:
					break;
	
				case 1:
					intId = decIds.iterator().next().intValue();
					break;
	
				default:
					throw new IllegalArgumentException("Multiple ids returned for ID: " + strUserId);
			}
		}
		return intId;
	}

    @GET
    @Path("{userIds}")
    @PermissionsRequired(permissions = {"lwlui.inventory.users.r"})
    @Override
    public Response getByIds(@PathParam("userIds") String strUserId) {
    	Response response = null;
    	if (StringUtils.isNoneEmpty(strUserId)) {
	        // Splits on commas, so "a,b,a" yields three parts; the set keeps each decoded id once.
	        String[] strUserIds = strUserId.split("\\,");
	        Set<Integer> userIds = new HashSet<Integer>(strUserIds.length);
	        
	        // Declared outside the loop so that the catch block can log the last id processed.
	        Integer userId = null;
	        for (String strId : strUserIds) {
	        	userId = getId(strId);
		        // A non-null result is a denial response, so the first id that is denied ends the
		        // request before any user is read.
		        response = getStratusphereSessionUtil().canAccessUserInformation(userId);
		        if (response != null) {
		        	getLog().error("Access to user {} denied", userId);
		            return response;
		        }
		        userIds.add(userId);
	        }
	        
	        try {
	            // The requested ids are used as the full-info set, so each returned user whose
	            // integer id was requested keeps all of its fields.
	            Collection<User> users = convertUsersV2(getUserDao().getByIds(userIds, false).get(), userIds);
	            // A request that resolves to one distinct id returns a single user object, and
	            // more than one returns a list; an empty result returns an empty list, and a null
	            // collection returns 404.
	            response = (users != null ? Response.ok(userIds.size() == 1 && !users.isEmpty() ? users.iterator().next() : users) : Response.status(Response.Status.NOT_FOUND)).build();
	        } catch (Exception e) {
	        	getLog().error("Failed to fetch user with ID {}", new Object[] {userId != null ? userId : strUserId}, e);
	            response = Response.serverError().build();
	        }
    	} else {
    		getLog().error("Get-by-ids called without any ids");
    		response = Response.status(Response.Status.BAD_REQUEST).build();
    	}

        return response;
    }

    @GET
    @Path("/count")
    @PermissionsRequired(permissions = {"lwlui.inventory.users.r"})
    @Override
    public Response getCount(@QueryParam("d") boolean includeDeleted, @QueryParam("m") String match, @QueryParam("ts") Long startTimeMs, @QueryParam("te") Long endTimeMs, @QueryParam("mid") String machineIds) {
        Response response = null;

        try {
            // Machine ids are decoded only when the mid parameter is present; otherwise null is
            // passed to the DAO.
            response = Response.ok(getUserDao().getCount(includeDeleted, match, startTimeMs, endTimeMs, machineIds != null ? decodeMachineIds(machineIds) : null).get()).build();
        } catch (Exception e) {
        	getLog().error("Failed to fetch user count,  deleted {}", new Object[] {includeDeleted}, e);
            response = Response.serverError().build();
        }

        return response;
    }

    @GET
    @Path("/count/domain/{domainId}")
    @PermissionsRequired(permissions = {"lwlui.inventory.users.r"})
    @Override
    public Response getCountByDomainId(@QueryParam("deleted") boolean includeDeleted, @PathParam("domainId") int domainId) {
        Response response = null;

        try {
            response = Response.ok(getUserDao().getCountByDomainId(includeDeleted, domainId).get()).build();
        } catch (Exception e) {
        	getLog().error("Failed to fetch user count for domain {},  deleted {}", new Object[] {domainId, includeDeleted}, e);
            response = Response.serverError().build();
        }

        return response;
    }

    /**
     * Each comma-separated hash may decode to several numbers, and all of them are pooled into one
     * set before being narrowed to ints. For example, if "a" decodes to {1,2} and "b" to {2}, the
     * result is {1,2}.
     */
    private Set<Integer> decodeMachineIds(String machineIdString) {
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Processing machine ids: {}", machineIdString);
    	}
        Set<Number> numberSet = new HashSet<Number>();
        Arrays.stream(machineIdString.split("\\,")).forEach(si -> numberSet.addAll(getHashIdGenerator().decodeIds(si)));
        if (getLog().isTraceEnabled()) {
        	getLog().trace("Decoded machine ids {}", numberSet);
        }
        return numberSet.stream().map(n -> n.intValue()).collect(Collectors.toSet());
    }

    @GET
    @PermissionsRequired(permissions = {"lwlui.inventory.users.r"})
    @Override
    public Response getAll(@QueryParam("o") String orderBy, @QueryParam("d") boolean includeDeleted, @QueryParam("s") int startAt, @QueryParam("l") int limit, @QueryParam("m") String match, @QueryParam("ts") Long startTimeMs, @QueryParam("te") Long endTimeMs, @QueryParam("mid") String machineIds) {
        Response response = null;

        try {
        	// A null full-info set is passed on, so outside legacy mode every listed user is cut
        	// down to summary fields.
        	List<User> userList = getUserDao().getAll(orderBy, includeDeleted, startAt, limit, match, startTimeMs, endTimeMs, machineIds != null ? decodeMachineIds(machineIds) : null).get();
            response = Response.ok(convertUsersV2(userList, null)).build();
        } catch(IllegalArgumentException e) {
        	getLog().error("Illegal argument caught", e);
        	response = Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
        	getLog().error("Failed to fetch users, orderBy " + orderBy + ", deleted " + includeDeleted + ", start " + startAt + ", limit " + limit, e);
            response = Response.serverError().build();
        }

        return response;
    }

	/**
	 * Changes the given user in place and may return a new summary copy of it. Permission merging
	 * runs in legacy mode as well; only the id encoding is skipped there.
	 */
	@SuppressWarnings("deprecation")
	private User convertUserV2(User user, boolean fullInfo) {
		User newUser = user;
		if (!isLegacy() && user != null) {
			// Only Integer ids are encoded, and an id that is already a string stays as it is, so
			// converting the same user twice does not encode its id again.
			user.setId(user.getId() != null && user.getId() instanceof Integer ? getHashIdGenerator().encodeIds(((Integer) user.getId())) : user.getId());
			if (user.getOwner() != null && user.getOwner().getId() instanceof Integer) {
				user.getOwner().setId(getHashIdGenerator().encodeIds(((Integer) user.getOwner().getId())));
			}
		}
		// Role permissions are merged into the user's own; if the user has none, the role's
		// permissions become the user's. The role's set is then cleared so that the same
		// permissions are not sent twice.
		if (user.getRole() != null && user.getRole().getPermissions() != null) {
			final PermissionCollection uP = user.getPermissions() != null ? Permission.toCollection(user.getPermissions()) : null;
			final PermissionCollection rP = Permission.toCollection(user.getRole().getPermissions());
			user.setPermissions(Permission.toSet(uP != null ? Permission.merge(uP, rP) : rP));
			user.getRole().setPermissions(null);
		}
		// The summary copy keeps the id, name, distinguished name, owner id and name, last login
		// time and last seen time.
		if (!fullInfo) {
			newUser = new User();
			newUser.setId(user.getId());
			newUser.setName(user.getName());
			newUser.setDistinguishedName(user.getDistinguishedName());
			if (user.getOwner() != null) {
				Domain newOwner = new Domain();
				newOwner.setId(user.getOwner().getId());
				newOwner.setName(user.getOwner().getName());
				newUser.setOwner(newOwner);
			}
			newUser.setLastLoginTime(user.getLastLoginTime());
			newUser.setLastSeenTime(user.getLastSeenTime());
		}
		return newUser;
	}

	/**
	 * In legacy mode the input is handed back unconverted, as the same object when it is a List.
	 * Otherwise each user is converted into a new list.
	 */
	private List<User> convertUsersV2(Collection<User> users, Set<Integer> fullInfoIds) {
		List<User> newUserList = users != null && !isLegacy() ? new ArrayList<User>(users.size()) : (users instanceof List ? (List)users : new ArrayList<User>(users));
		if (users != null && !isLegacy()) {
			// The full-info check reads u.getId() before convertUserV2 replaces it with a hash
			// string, so the Integer lookup in fullInfoIds still matches.
			users.stream().forEach(u -> newUserList.add(convertUserV2(u, fullInfoIds != null && u.getId() != null && fullInfoIds.contains((Integer) u.getId()))));
		}
		return newUserList;
	}

	/**
	 * Encodes the ids of groups and their owners in place, with the same Integer-only rule as
	 * users, and collects them into a new list. In legacy mode the original list is returned.
	 */
	private List<Group> convertGroupV2(List<Group> groups) {
		List<Group> newGroupList = groups != null && !isLegacy() ? new ArrayList<Group>(groups.size()) : groups;
		if (groups != null && !isLegacy()) {
			groups.stream().forEach(g -> {
				g.setId(g.getId() != null && g.getId() instanceof Integer ? getHashIdGenerator().encodeIds(((Integer) g.getId())) : g.getId());
				if (g.getOwner() != null && g.getOwner().getId() instanceof Integer) {
					g.getOwner().setId(getHashIdGenerator().encodeIds(((Integer) g.getOwner().getId())));
				}
				newGroupList.add(g);
			});
		}
		return newGroupList;
	}

	@GET
	@Path("{userId}/groups")
	@PermissionsRequired(permissions = {"lwlui.inventory.users.r"})
	@Override
	public Response getGroupMembers(@PathParam("userId") String strUserId, @QueryParam("legacy") boolean isLegacy) {
		Response response = null;
		
		// getId runs before the try, so a parse or decode exception here is not turned into a 500
		// by this method.
		Integer userId = getId(strUserId);

		try {
			// A hash that decodes to nothing skips both the access check and the DAO, which leaves
			// groups null and produces a 404.
			response = userId != null ? getStratusphereSessionUtil().canAccessUserInformation(userId) : null;
			if (response == null) {
				List<Group> groups = userId != null ? getUserGroupDao().getGroups(userId).get() : null;
				response = (groups != null ? Response.ok(convertGroupV2(groups)) : Response.status(Response.Status.NOT_FOUND)).build();
			}
		} catch (Exception e) {
			getLog().error("Failed to fetch user with ID {}", new Object[] {userId != null ? userId : strUserId}, e);
			response = Response.serverError().build();
		}
		return response;
	}

}
