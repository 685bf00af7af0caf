/*
 * Serves REST endpoints for user groups: reading one group, counts, a paged list and a group's
 * members, plus creating a local group and importing groups with their members from an uploaded
 * CSV. Each endpoint runs its DAO calls inside a transaction from the TransactionFactory, with the
 * flag true on read paths and false where data is written, and waits on the returned futures with
 * get(). When the legacy flag is off, string IDs from the request are decoded with the
 * HashIdGenerator and IDs of returned groups, users and owners are encoded back. In legacy mode
 * IDs are parsed as plain integers and entities are returned as the DAO gave them. All
 * collaborators are injected through setters and must be set before any endpoint is called.
 */
package com.selvirio.stratusphere.api.inventory.user.group.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.inventory.user.group.UserGroupInventoryApiService;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.dao.user.group.UserGroupDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.model.user.group.Group;
import com.selvirio.stratusphere.session.PermissionsRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

@Produces(MediaType.APPLICATION_JSON)
public class DefaultUserGroupInventoryApiServiceImpl extends AbstractRestServiceImpl implements UserGroupInventoryApiService {

	
	private UserGroupDao userGroupDao;

	private DomainDao domainDao;

	private UserDao userDao;
	
	private TransactionFactory transactionFactory;
	
	private StratusphereSessionUtil stratusphereSessionUtil;

	private HashIdGenerator hashIdGenerator;
	
	/**
	 * Picks the ID scheme for the whole service: true means plain decimal IDs, false means
	 * hash-encoded IDs on input (getId) and output (the convert methods).
	 */
	private boolean legacy;
	
	public boolean isLegacy() {
		return legacy;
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

	public DomainDao getDomainDao() {
		return domainDao;
	}

	public void setDomainDao(DomainDao domainDao) {
		this.domainDao = domainDao;
	}

	public UserGroupDao getUserGroupDao() {
		return userGroupDao;
	}

	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	public TransactionFactory getTransactionFactory() {
		return transactionFactory;
	}

	public void setTransactionFactory(TransactionFactory transactionFactory) {
		this.transactionFactory = transactionFactory;
	}

	/**
	 * In legacy mode the string is parsed as a decimal, so a non-numeric value throws
	 * NumberFormatException out of the calling transaction callback, since getId runs before each
	 * endpoint's try block. Otherwise the hash decodes to a collection: none gives null (endpoints
	 * treat that as not found), exactly one gives its int value (a string decoding to [42] gives
	 * 42), and two or more throw IllegalArgumentException.
	 */
	private Integer getId(String strUserId) {
		Integer intId = null;
		if(isLegacy()) {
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

	private Group convertGroupV2(Group group, boolean fullInfo) {
		Group newGroup = group;
		// In hash mode the passed group is changed rather than copied, so the caller's object ends
		// up holding encoded IDs; a non-numeric group ID becomes null.
		if(group != null && !isLegacy()) {
			// The passed group is modified in place: numeric IDs are replaced by their hash-encoded form.
			newGroup.setId(group.getId() != null && group.getId() instanceof Number ? getHashIdGenerator().encodeIds((Integer)group.getId()) : null);
			if(newGroup.getOwner() != null && newGroup.getOwner().getId() instanceof Number) {
				newGroup.getOwner().setId(getHashIdGenerator().encodeIds((Integer)group.getOwner().getId()));
			}
		}
		// The summary form is a new Group carrying only ID, name, distinguished name, a reduced
		// owner (ID and name) and member count, taken after any encoding above. This branch reads
		// group without a null check, so group must be non-null when fullInfo is false.
		if(!fullInfo) {
			newGroup = new Group();
			newGroup.setId(group.getId());
			newGroup.setName(group.getName());
			newGroup.setDistinguishedName(group.getDistinguishedName());
			if(group.getOwner() != null) {
				Domain newOwner = new Domain();
				newOwner.setId(group.getOwner().getId());
				newOwner.setName(group.getOwner().getName());
				newGroup.setOwner(newOwner);
			}
			newGroup.setMemberCount(group.getMemberCount());
		}
		return newGroup;
	}

	/**
	 * In legacy mode, or for a null list, the same list instance is returned unconverted;
	 * otherwise a new list holds each group passed through convertGroupV2.
	 */
	private List<Group> convertGroupsV2(List<Group> groups, boolean fullInfo) {
		List<Group> newGroupList = groups != null && !isLegacy() ? new ArrayList<>(groups.size()) : groups;

		if(groups != null && !isLegacy()) {
			groups.stream().forEach(g -> newGroupList.add(convertGroupV2(g, fullInfo)));
		}
		return newGroupList;
	}

	/**
	 * Like convertGroupV2, encodes the user's ID and its owner's ID in place when not in legacy
	 * mode; fullInfo has no effect on the result.
	 */
	private User convertUserV2(User user, boolean fullInfo) {
		User newUser = user;
		if(!isLegacy() && user != null) {
			newUser.setId(newUser.getId() != null && newUser.getId() instanceof Number ? getHashIdGenerator().encodeIds((Integer)newUser.getId()) : null);
			if(newUser.getOwner() != null && newUser.getOwner().getId() instanceof Number) {
				newUser.getOwner().setId(getHashIdGenerator().encodeIds((Integer)newUser.getOwner().getId()));
			}
		}
		return newUser;
	}

	private List<User> convertUsersV2(Collection<User> users, boolean fullInfo) {
		// Unlike convertGroupsV2, a non-null input always produces a new list: a plain copy in
		// legacy mode, converted users otherwise; null input gives null.
		List<User> newUserList = users != null && !isLegacy() ? new ArrayList<>(users.size()) : users != null ? new ArrayList<>(users) : null;

		if(users != null && !isLegacy()) {
			users.stream().forEach(u -> newUserList.add(convertUserV2(u, fullInfo)));
		}

		return newUserList;
	}

	/**
	 * An ID that decodes to nothing yields 404 without querying the DAO; a missing group also
	 * yields 404; DAO or future failures yield 500 with only the ID logged.
	 */
	@Override
	@GET
	@Path("{userGroupId}")
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.r")
	public Response getById(@PathParam("userGroupId") final String strUserGroupId) {
		return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>() {

			@Override
			public Response doInTransaction(TransactionStatus ts) {
				Response response = null;
				final Integer userGroupId = getId(strUserGroupId);
				try {
					Group group = userGroupId != null ? getUserGroupDao().getById(userGroupId).get() : null;
					response = ( group != null ? Response.ok(convertGroupV2(group, true)) : Response.status(Status.NOT_FOUND)).build();
				}
				catch(DataAccessException | InterruptedException | ExecutionException e) {
					getLog().error("Failed to fetch user with ID {}", userGroupId != null ? userGroupId : strUserGroupId);
					response = Response.serverError().build();
				}
				return response;
			}
		});
	}

	/**
	 * Returns the DAO's count as the body; "d" includes deleted groups and "m" is passed through
	 * as a match filter.
	 */
	@Override
	@GET
	@Path("/count")
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.r")
	public Response getCount(@QueryParam("d") final boolean includeDeleted, @QueryParam("m") final String match) {
		return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>() {

			@Override
			public Response doInTransaction(TransactionStatus ts) {
				Response response = null;
				try {
					response = Response.ok(getUserGroupDao().getCount(includeDeleted, match).get()).build();
				}
				catch(DataAccessException | InterruptedException | ExecutionException e) {
					getLog().error("Failed to fetch user count,  deleted {}", includeDeleted);
					response = Response.serverError().build();
				}
				return response;
			}
		});
	}
	
	/**
	 * The deleted flag here is the query parameter "deleted", not "d", and domainId is taken as a
	 * plain int path segment that never goes through getId.
	 */
	@Override
	@GET
	@Path("/count/domain/{domainId}")
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.r")
	public Response getCountByDomainId(@QueryParam("deleted") final boolean includeDeleted, @PathParam("domainId") final int domainId) {
		return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>() {

			@Override
			public Response doInTransaction(TransactionStatus ts) {
				Response response = null;
				try {
					response = Response.ok(getUserGroupDao().getCountByDomainId(includeDeleted, domainId).get()).build();
				}
				catch(DataAccessException | InterruptedException | ExecutionException e) {
					getLog().error("Failed to fetch user count for domain {},  deleted {}", domainId, includeDeleted);
					response = Response.serverError().build();
				}
				return response;
			}
		});
	}

	/**
	 * Returns the page in summary form (fullInfo false). An IllegalArgumentException, such as one
	 * thrown by the DAO for bad paging or ordering input, maps to 400; data or future failures map
	 * to 500.
	 */
	@Override
	@GET
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.r")
	public Response getAll(
			@QueryParam("o") final String orderBy, 
			@QueryParam("d") final boolean includeDeleted, 
			@QueryParam("s") final int startAt, 
			@QueryParam("l") final int limit,
			@QueryParam("m") final String match) {
		return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>() {

			@Override
			public Response doInTransaction(TransactionStatus ts) {
				Response response = null;
				try {
					response = Response.ok(convertGroupsV2(getUserGroupDao().getAll(orderBy, includeDeleted, startAt, limit, match).get(), false)).build();
				}
				catch(IllegalArgumentException e) {
					getLog().error("Caught illegal arg", e);
					response = Response.status(Status.BAD_REQUEST).build();
				}
				catch(DataAccessException | InterruptedException | ExecutionException e) {
					getLog().error("Failed to fetch users, orderBy {}, deleted {}, start {}, limit {}", orderBy, includeDeleted, startAt, limit);
					response = Response.serverError().build();
				}
				return response;
			}
		});
	}
	
	/**
	 * The group is fetched first so a missing group gives 404 rather than an empty member list;
	 * members come back with IDs encoded as for other users.
	 */
	@Override
	@GET
	@Path("{userGroupId}/members")
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.r")
	public Response getMembers(@PathParam("userGroupId") final String strUserGroupId) {
		return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>() {
			
			@Override
			public Response doInTransaction(TransactionStatus ts) {
				Response response = null;
				final Integer userGroupId = getId(strUserGroupId);
				try {
					Group group = getUserGroupDao().getById(userGroupId).get();
					if(group != null) {
						response = Response.ok(convertUsersV2(getUserDao().getMembers(userGroupId).get(), false)).build();
					} else {
						response = Response.status(Status.NOT_FOUND).build();
					}
				} catch (DataAccessException | InterruptedException | ExecutionException e) {
					getLog().error("Failed to fetch group members, group " + userGroupId, e);
					response = Response.serverError().build();
				} 
				return response;
			}
		});
	}
	
	/**
	 * Runs in its own write transaction per call, so a group created here is kept even if later
	 * rows of the same import fail. The lookup is by name within the given domain only. On a
	 * future failure the status is FAILED and group stays null; otherwise group is set and the
	 * status is CREATED or EXISTS.
	 */
	private CsvImportStatus findCsvGroup(final Domain manualDomain, final String groupName) {
		final CsvImportStatus status = new CsvImportStatus();
		getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
			
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus ts) {
				try {
					if(getLog().isTraceEnabled()) {
						getLog().trace("Searching for group with name {} in domain {}", groupName, manualDomain.getName());
					}
					Group group = getUserGroupDao().getByName(groupName, manualDomain).get();
					if(group == null) {
						if(getLog().isTraceEnabled()) {
							getLog().trace("Group does not exist, will create");
						}
						Group newGroup = new Group();
						newGroup.setName(groupName);
						newGroup.setOwner(manualDomain);
						group = getUserGroupDao().save(newGroup).get();
						status.status = CsvImportEntityStatus.CREATED;
					} else {
						if(getLog().isTraceEnabled()) {
							getLog().trace("Group already exists");
						}
						status.status = CsvImportEntityStatus.EXISTS;
					}
					status.group = group;
				} catch (InterruptedException | ExecutionException e) {
					status.status = CsvImportEntityStatus.FAILED;
					getLog().error("Failed to process group with name " + groupName, e);
				}
			}
		});
		return status;
	}

	/**
	 * Each name is resolved in its own read transaction and must match exactly one user; zero or
	 * several matches, or a failed lookup, put the name into failedMembers. The resolved users are
	 * then passed together to addMembers in one write transaction. Users in the returned set are
	 * recorded as added, and the rest are recorded as already members. Names are not trimmed, so
	 * "alice; bob" looks up " bob".
	 */
	private void associateUsersWithGroup(final CsvImportStatus groupStatus, final String[] userNames) throws InterruptedException, ExecutionException {
		Set<User> validUsers = new HashSet<>(userNames.length);
		for(String userName : userNames) {
			User user =  getTransactionFactory().getTransaction(true).execute(new TransactionCallback<User>() {

				@Override
				public User doInTransaction(TransactionStatus ts) {
					User user = null;
					try {
						if(getLog().isTraceEnabled()) {
							getLog().trace("Attempting to associated user {} with group {}", userName, groupStatus.group.getName());
						}
						Collection<User> namedUsers = getUserDao().getByName(userName).get();
						if(getLog().isTraceEnabled()) {
							getLog().trace("Found {} users with name {}", namedUsers.size(), userName);
						}
						if(namedUsers.size() == 1) {
							user = namedUsers.iterator().next();
							if(getLog().isTraceEnabled()) {
								getLog().trace("Found user: {}", user);
							}
						} else {
							throw new IllegalStateException("Either no user found or more than one user found with name " + userName + ", cannot process");
						}
					} catch (InterruptedException | ExecutionException | IllegalStateException e) {
						getLog().warn("Failed to process user " + userName + " with group " + groupStatus.group.getName(), e);
						groupStatus.failedMembers.add(userName);
					}
					return user;
				}
			});
			if(user != null) {
				validUsers.add(user);
			}
		}
		// This check only guards the trace message; addMembers is still called when every name
		// failed, with an empty array.
		if(validUsers.size() > 0) {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Attempting to add {} users to group {}", validUsers.size(), groupStatus.group.getName());
			}
		}
		// The callback returns the future itself, so get() below waits for the result after the
		// transaction callback has returned.
		final ListenableFuture<Set<User>> addedUsers = getTransactionFactory().getTransaction(false).execute(new TransactionCallback<ListenableFuture<Set<User>>>() {

			@Override
			public ListenableFuture<Set<User>> doInTransaction(TransactionStatus ts) {
				return getUserGroupDao().addMembers(groupStatus.group, validUsers.toArray(new User[0]));
			}
		});
		// get() is called once per user; later calls return the already completed result.
		for(User validUser : validUsers) {
			if(addedUsers.get().contains(validUser)) {
				groupStatus.addedMembers.add(validUser.getName());
			} else {
				groupStatus.existingMembers.add(validUser.getName());
			}
		}
	}

	/**
	 * Reads the "csvFile" multipart part as UTF-8 with the default CSV format and requires the
	 * manual domain to exist. Each record is expected to be "groupName,member1;member2". The
	 * response maps each group name to its CsvImportStatus. A missing part gives 400, and a
	 * missing manual domain, I/O errors or future failures give 500, in which case the groups
	 * already created stay saved because each one was committed in its own transaction.
	 */
	@Override
	@POST
	@Path("/csvimport")
	@Consumes({MediaType.MULTIPART_FORM_DATA})
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.rw")
	public Response csvImport(MultipartBody body) {
		Response response = null;
		Reader reader = null;
		try {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Beginning CSV import, body {}", body);
			}
			Attachment csvFile = body.getAttachment("csvFile");
			if(csvFile != null) {
				if(getLog().isTraceEnabled()) {
					getLog().trace("Processing CSV attachment {}", csvFile);
				}
				// The reader is assigned inline so the finally block can close it whatever path is
				// taken.
				CSVParser parser = CSVFormat.DEFAULT.parse(reader = new InputStreamReader(csvFile.getDataHandler().getInputStream(), Charsets.UTF_8));
				String groupName = null;
				String memberList = null; 
				CsvImportStatus groupStatus = null;
				Domain manualDomain = getDomainDao().getManualDomain().get();
				if(manualDomain != null) {
					final Map<String, CsvImportStatus> groupImportStatus = new HashMap<>();
					// getRecords loads every record into memory before processing starts.
					for(CSVRecord record : parser.getRecords()) {
						if(getLog().isTraceEnabled()) {
							getLog().trace("Parsing record: {}", record);
						}
						// Only two-column rows are used: "admins,alice;bob" is processed, while
						// "admins" or "admins,alice,x" is skipped with only a trace message.
						if(record.size() == 2) {
							groupName = record.get(0);
							if(StringUtils.isNotEmpty(groupName)) {
								if(getLog().isTraceEnabled()) {
									getLog().trace("Processing group {}", groupName);
								}
								groupStatus = findCsvGroup(manualDomain, groupName);
								// If a group name repeats in the file, the later row's status
								// replaces the earlier one in the map, and that later row usually
								// sees EXISTS because the first row already created the group.
								groupImportStatus.put(groupName, groupStatus);
								if(getLog().isTraceEnabled()) {
									getLog().trace("Group {}, status {}", groupStatus.group.getName(), groupStatus.status);
								}
								// FAILED groups are recorded in the map but get no members.
								switch(groupStatus.status) {
									case CREATED:
									case EXISTS:
										// A blank or whitespace-only member column becomes null,
										// so the group is created or found but no users are looked
										// up.
										memberList = StringUtils.trimToNull(record.get(1));
										if(memberList != null) {
											if(getLog().isTraceEnabled()) {
												getLog().trace("Member list: " + memberList);
											}
											// The semicolon is escaped because split takes a
											// regular expression; "alice;bob" gives ["alice",
											// "bob"].
											associateUsersWithGroup(groupStatus, memberList.split("\\;"));
										}
										break;
									default:
										if(getLog().isTraceEnabled()) {
											getLog().trace("Ignoring group " + groupName + ", status not created or exists");
										}
										break;
								}
								
							} else {
								getLog().warn("Empty group name for record {}, doing nothing", record);
							}
						} else {
							if(getLog().isTraceEnabled()) {
								getLog().trace("Line does not have valid number of records, ignoring");
							}
						}
					}
					response = Response.ok(groupImportStatus).build();
				} else {
					throw new IllegalStateException("Manual domain not found");
				}
			} else {
				getLog().error("csvFile attachment not found in request");
				response = Response.status(Status.BAD_REQUEST).build();
			}
		} catch(IllegalStateException e) {
			response = Response.serverError().build();
		} catch (InterruptedException | ExecutionException e) {
			getLog().error("Failed to retrieve manual domain for CSV import", e);
			response = Response.serverError().build();
		} catch (IOException e) {
			getLog().error("Error parsing CSV attachment", e);
			response = Response.serverError().build();
		}
		finally {
			if(reader != null) {
				IOUtils.closeQuietly(reader);
			}
		}
		return response;
	}

	/**
	 * Rejects a null group, an empty name or a group that already has an owner with 400, since
	 * only groups in the manual domain are created here. The name must not match any existing
	 * group in any domain, because getByName is called without a domain; a match gives 409. The
	 * new group is saved under the manual domain and returned in full form with 201.
	 */
	@Override
	@POST
	@PermissionsRequired(permissions = "lwlui.inventory.userGroups.w")
	public Response create(final Group group) {
		Response response = null;
		if(group == null) {
			response = createErrorResponse(new IllegalArgumentException("Group required"), Status.BAD_REQUEST);
		} else if(StringUtils.isEmpty(group.getName())) {
			response = createErrorResponse(new IllegalArgumentException("Name required"), Status.BAD_REQUEST);
		} else if(group.getOwner() != null) {
			response = createErrorResponse(new IllegalArgumentException("Non-local group not supported"), Status.BAD_REQUEST);
		} else {
			response = getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Response>() {
				
				@Override
				public Response doInTransaction(TransactionStatus ts) {
					Response response = null;
					try {
						List<Group> dbGroups = getUserGroupDao().getByName(group.getName()).get();
						if(dbGroups == null || dbGroups.isEmpty()) {
							group.setOwner(getDomainDao().getManualDomain().get());
							response = createResponse(convertGroupV2(getUserGroupDao().save(group).get(), true), Status.CREATED);
						} else {
							response = createErrorResponse(new IllegalArgumentException("Group already exists"), Status.CONFLICT);
						}
					} catch (IllegalArgumentException | DataAccessException | InterruptedException | ExecutionException e) {
						getLog().error("Failed to create group: " + group, e);
						// Only IllegalArgumentException becomes a 400 with the error body; every
						// other caught exception becomes a bare 500.
						response = e instanceof IllegalArgumentException ? createErrorResponse(e, Status.BAD_REQUEST) : Response.serverError().build();
					} 
					return response;
				}
			});
		}
		return response;
	}
	
	/**
	 * Outcome of finding or creating one CSV group; only CREATED and EXISTS go on to member
	 * association.
	 */
	private enum CsvImportEntityStatus {
		CREATED
		,EXISTS
		,FAILED
	}
	
	/**
	 * Per-group result of a CSV import, filled in by findCsvGroup and associateUsersWithGroup. The
	 * three sets hold user names, not IDs, and sorting a name into one of them is final for that
	 * row.
	 */
	private class CsvImportStatus implements Serializable {
		
		private final Set<String> addedMembers = new HashSet<>();
		private final Set<String> existingMembers = new HashSet<>();
		private final Set<String> failedMembers = new HashSet<>();
		/**
		 * Used while processing the import; it has no getter and is marked transient.
		 */
		private transient Group group;
		private CsvImportEntityStatus status;
		
		public CsvImportEntityStatus getStatus() {
			return status;
		}
		public Set<String> getAddedMembers() {
			return addedMembers;
		}
		public Set<String> getExistingMembers() {
			return existingMembers;
		}
		public Set<String> getFailedMembers() {
			return failedMembers;
		}
		
	}
}
