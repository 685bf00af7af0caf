/*
 * Serves a JSON REST resource for machine groups: counting, paging, fetching one group or its
 * member machines, creating a group, and importing groups with members from a CSV upload. Every
 * handler delegates to NodeGroupDao or NodeDao, blocks on the returned futures with get(), and
 * turns each outcome or exception into an HTTP status. Unless the legacy flag is set, integer IDs
 * leaving the service are encoded into hash ID strings, and ID strings arriving in paths are
 * decoded back, through the toV2 and toId helpers. Lookups and writes run inside transactions from
 * TransactionFactory, and the CSV import opens a separate one per group and per machine name, so
 * its changes are not applied as a single unit.
 */
package com.selvirio.stratusphere.api.inventory.node.group.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.inventory.node.group.NodeGroupInventoryApiService;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.group.NodeGroupDao;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.group.Group;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.PermissionsRequired;
import com.selvirio.stratusphere.session.SessionRequired;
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

/**
 * Every endpoint needs a session and an admin session, and each method adds its own permission
 * string: .r for reads, .rw for the CSV import and .w for create. JSON is the default body type,
 * which csvImport overrides with multipart form data.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SessionRequired
@AdminSessionRequired
public class DefaultNodeGroupInventoryApiServiceImpl extends AbstractRestServiceImpl
                                                     implements NodeGroupInventoryApiService
{
    /**
     * The collaborators are injected through the setters below and used without null checks, so
     * all must be set before the first request.
     */
    private NodeDao nodeDao;
    private NodeGroupDao nodeGroupDao;
    private TransactionFactory transactionFactory;
    private StratusphereSessionUtil stratusphereSessionUtil;
    /**
     * When true, IDs pass through as plain integers in both directions; when false, they are
     * hash-encoded on output and decoded on input.
     */
    private boolean legacy;
    /**
     * Encodes numeric IDs into strings and decodes strings back into lists of numbers; it is only
     * consulted when legacy is false.
     */
    private HashIdGenerator hashIdGenerator;

    public HashIdGenerator getHashIdGenerator()
    {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(final HashIdGenerator hashIdGenerator)
    {
        this.hashIdGenerator = hashIdGenerator;
    }

    public boolean isLegacy()
    {
        return legacy;
    }

    public void setLegacy(final boolean legacy)
    {
        this.legacy = legacy;
    }

    public StratusphereSessionUtil getStratusphereSessionUtil()
    {
        return stratusphereSessionUtil;
    }

    public void setStratusphereSessionUtil(final StratusphereSessionUtil stratusphereSessionUtil)
    {
        this.stratusphereSessionUtil = stratusphereSessionUtil;
    }

    public NodeDao getNodeDao()
    {
        return nodeDao;
    }

    public void setNodeDao(final NodeDao nodeDao)
    {
        this.nodeDao = nodeDao;
    }

    public NodeGroupDao getNodeGroupDao()
    {
        return nodeGroupDao;
    }

    public void setNodeGroupDao(final NodeGroupDao nodeGroupDao)
    {
        this.nodeGroupDao = nodeGroupDao;
    }

    public TransactionFactory getTransactionFactory()
    {
        return transactionFactory;
    }

    public void setTransactionFactory(final TransactionFactory transactionFactory)
    {
        this.transactionFactory = transactionFactory;
    }

    /**
     * Rewrites the group's own ID, and its owner's ID when that is a Number, into hash strings,
     * changing the object in place and returning the same reference. The group ID is cast to
     * Integer, so it must still hold the numeric database ID when this is called.
     */
    private Group toV2Group(Group v1Group)
    {
        if (!isLegacy() && v1Group != null)
        {
            v1Group.setId(getHashIdGenerator().encodeIds((Integer)v1Group.getId()));
            if (v1Group.getOwner() != null && v1Group.getOwner().getId() instanceof Number)
            {
                v1Group.getOwner().setId(getHashIdGenerator().encodeIds((Number)v1Group.getOwner().getId()));
            }
            return v1Group;
        }
        return v1Group;
    }

    /**
     * Returns a new list holding the converted groups in their original order; null input, empty
     * input or legacy mode returns the argument itself.
     */
    private List<Group> toV2Groups(List<Group> v1Groups)
    {
        if (!isLegacy() && v1Groups != null && !v1Groups.isEmpty())
        {
            List<Group> v2Machines = new ArrayList<>(v1Groups.size());
            v1Groups.stream().forEach((m) -> v2Machines.add(toV2Group(m)));
            return v2Machines;
        }
        return v1Groups;
    }

    /**
     * Turns a path ID into the database integer, or null when a hash string does not decode to
     * exactly one number; callers treat null as not found. In legacy mode the text must be a
     * decimal integer, because Integer.parseInt throws NumberFormatException otherwise.
     */
    private Integer toId(String strId)
    {
        Integer id = null;
        if (isLegacy())
        {
            id = Integer.parseInt(strId);
        }
        else
        {
            List<Number> idList = getHashIdGenerator().decodeIds(strId);
            // A hash string that decodes to two numbers, or to none, is rejected here rather than
            // using its first value.
            if (idList != null && idList.size() == 1)
            {
                id = idList.get(0).intValue();
            }
            else
            {
                getLog().warn("Invalid ID: {}", strId);
            }
        }
        return id;
    }

    /**
     * Works like toV2Group but also encodes the domain ID; a machine ID that is null or not a
     * Number becomes null instead of being encoded.
     */
    private Machine toV2Machine(Machine v1Machine)
    {
        if (!isLegacy() && v1Machine != null)
        {
            v1Machine.setId(v1Machine.getId() != null && v1Machine.getId() instanceof Number ? getHashIdGenerator().encodeIds((Number)v1Machine.getId()) : null);
            if (v1Machine.getOwner() != null && v1Machine.getOwner().getId() instanceof Number)
            {
                v1Machine.getOwner().setId(getHashIdGenerator().encodeIds((Number)v1Machine.getOwner().getId()));
            }
            if (v1Machine.getDomain() != null && v1Machine.getDomain().getId() instanceof Number)
            {
                v1Machine.getDomain().setId(getHashIdGenerator().encodeIds((Number)v1Machine.getDomain().getId()));
            }
            return v1Machine;
        }
        return v1Machine;
    }

    /**
     * Copies the converted machines into a new List, even when the input is some other Collection;
     * null or empty input is returned as is.
     */
    private Collection<Machine> toV2Machines(Collection<Machine> v1Machines)
    {
        if (!isLegacy() && v1Machines != null && !v1Machines.isEmpty())
        {
            List<Machine> v2Machines = new ArrayList<>(v1Machines.size());
            v1Machines.stream().forEach((m) -> v2Machines.add(toV2Machine(m)));
            return v2Machines;
        }
        return v1Machines;
    }

    /**
     * Returns the count from the DAO's future as the response body; d, m and ie are passed to the
     * DAO unchanged.
     */
    @Override
    @GET
    @Path("/count")
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.r")
    public Response getCount(@QueryParam("d") boolean includeDeleted, @QueryParam("m") String match, @QueryParam("ie") boolean excludeEmpty)
    {
        Response response = null;
        try
        {
            // get() blocks until the DAO's future completes; a failure inside it arrives as
            // ExecutionException and becomes a bare 500 response with no body.
            response = Response.ok(getNodeGroupDao().getCount(includeDeleted, match, excludeEmpty).get()).build();
        }
        catch(InterruptedException | ExecutionException | RuntimeException e)
        {
            getLog().error("Failed to fetch user count,  deleted {}", new Object[]{includeDeleted}, e);
            response = Response.serverError().build();
        }
        return response;
    }

    /**
     * All six query values go to the DAO unchanged; d, ie, s and l default to false or 0 when
     * absent, as JAX-RS does for primitive parameters.
     */
    @Override
    @GET
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.r")
    public Response getAll(@QueryParam("o") String orderBy, @QueryParam("d") boolean includeDeleted,
                           @QueryParam("s") int startAt, @QueryParam("l") int limit,
                           @QueryParam("m") String match, @QueryParam("ie") boolean excludeEmpty)
    {
        Response response = null;
        try
        {
            // The IllegalArgumentException catch comes before the RuntimeException one, so one
            // thrown directly by the DAO call gives 400, while one raised inside the future
            // arrives wrapped in ExecutionException and gives 500.
            response = Response.ok(toV2Groups(getNodeGroupDao().getAll(orderBy, includeDeleted, startAt, limit, match, excludeEmpty).get())).build();
        }
        catch(IllegalArgumentException e)
        {
            getLog().error("Caught illegal argument", e);
            response = Response.status(Status.BAD_REQUEST).build();
        }
        catch(InterruptedException | ExecutionException | RuntimeException e)
        {
            getLog().error("Failed to fetch machine group, orderBy {}, deleted {}, start {}, limit {}", new Object[]{orderBy, includeDeleted, startAt, limit}, e);
            response = Response.serverError().build();
        }
        return response;
    }

    @Override
    @GET
    @Path("{nodeGroupId}")
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.r")
    public Response getById(@PathParam("nodeGroupId") String nodeGroupId)
    {
        // The lookup runs in a transaction obtained with flag true, as every read here does, while
        // the writes below use false.
        return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>()
        {
            @Override
            public Response doInTransaction(TransactionStatus ts)
            {
                Response response = null;
                Group group = null;
                try
                {
                    // An undecodable ID yields null and skips the DAO, so a bad ID and a missing
                    // group both end as 404.
                    Integer intGroupid = toId(nodeGroupId);
                    if (intGroupid != null)
                    {
                        group = getNodeGroupDao().getById(intGroupid).get();
                    }

                    response = (group != null ? Response.ok(toV2Group(group)) : Response.status(Status.NOT_FOUND)).build();
                }
                catch(DataAccessException | InterruptedException | ExecutionException e)
                {
                    getLog().error("Failed to fetch node with ID {}", new Object[]{nodeGroupId});
                    response = Response.serverError().build();
                }
                return response;
            }
        });
    }

    @Override
    @GET
    @Path("{nodeGroupId}/members")
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.r")
    public Response getMembers(@PathParam("nodeGroupId") String nodeGroupId)
    {
        return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Response>()
        {
            @Override
            public Response doInTransaction(TransactionStatus ts)
            {
                Response response = null;
                Group group = null;

                try
                {
                    // The group is fetched first so that an unknown or undecodable ID gives 404
                    // instead of an empty member list; both DAO calls share one transaction.
                    Integer intGroupId = toId(nodeGroupId);
                    if (intGroupId != null)
                    {
                        group = getNodeGroupDao().getById(intGroupId).get();
                    }

                    if (group != null)
                    {
                        // Members come back from the DAO as a Collection and have their machine,
                        // owner and domain IDs hash-encoded before being returned.
                        response = Response.ok(toV2Machines(getNodeGroupDao().getMembers(group).get())).build();
                    }
                    else
                    {
                        response = Response.status(Status.NOT_FOUND).build();
                    }
                }
                catch(DataAccessException | InterruptedException | ExecutionException e)
                {
                    getLog().error("Failed to fetch group members, group " + nodeGroupId, e);
                    response = Response.serverError().build();
                }
                return response;
            }
        });
    }

    /**
     * Finds the group by name or creates it, returning a status object that is filled in from
     * inside a write transaction. Zero matches create a group with only its name set (CREATED),
     * one match reuses it (EXISTS), and more than one leaves the group null with FAILED, so the
     * caller must check status before using group.
     */
    private CsvImportStatus findCsvGroup(String groupName)
    {
        CsvImportStatus status = new CsvImportStatus();

        // The callback returns nothing, so it records its outcome by writing into the enclosing
        // status object.
        getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult()
        {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus ts)
            {
                try
                {
                    if (getLog().isTraceEnabled())
                    {
                        getLog().trace("Searching for group with name {} in domain {}", groupName);
                    }

                    Group group = null;
                    Collection<Group> groupsWithName = getNodeGroupDao().getByName(groupName).get();

                    switch (groupsWithName.size())
                    {
                        case 0:
                            if (getLog().isTraceEnabled())
                            {
                                getLog().trace("Group does not exist, will create");
                            }

                            Group newGroup = new Group();
                            newGroup.setName(groupName);

                            group = getNodeGroupDao().save(newGroup).get();
                            status.status = CsvImportEntityStatus.CREATED;
                            break;

                        case 1:
                            if (getLog().isTraceEnabled())
                            {
                                getLog().trace("Group already exists");
                            }

                            group = groupsWithName.iterator().next();
                            status.status = CsvImportEntityStatus.EXISTS;
                            break;

                        default:
                            // The exception is caught just below, so duplicate names mark this
                            // group FAILED instead of aborting the import.
                            throw new IllegalArgumentException("More than one machine group found with name: " + groupName);
                    }

                    status.group = group;
                }
                catch(InterruptedException | ExecutionException | IllegalArgumentException e)
                {
                    status.status = CsvImportEntityStatus.FAILED;
                    getLog().error("Failed to process group with name " + groupName, e);
                }
            }
        });

        // status is never null, but its group stays null when the status is FAILED.
        return status;
    }

    /**
     * Resolves each name to a single machine, adds all resolved machines to the group in one DAO
     * call, then sorts the names into failed, added and existing sets. For example, with a;b;c
     * where b matches two machines and c is already a member, failedMembers gets b, addedMembers
     * gets a and existingMembers gets c. Names are used exactly as split, so spaces around them
     * stay part of the name.
     */
    private void associateMachinesWithGroup(final CsvImportStatus groupStatus, final String[] machineNames) throws InterruptedException, ExecutionException
    {
        // Collected in a HashSet, so machines that are equal by Machine.equals collapse into one
        // entry.
        Set<Machine> validMachines = new HashSet<>(machineNames.length);

        for (final String machineName : machineNames)
        {
            // Each name is looked up in its own transaction; a miss or a lookup failure is
            // recorded against the group and leaves machine null, so that name is skipped below.
            Machine machine = getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Machine>()
            {
                @Override
                public Machine doInTransaction(TransactionStatus ts)
                {
                    Machine machine = null;
                    try
                    {
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Attempting to associated machine {} with group {}", machineName, groupStatus.group.getName());
                        }

                        List<Machine> namedMachines = getNodeDao().getByName(machineName).get();
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Found {} machine with name {}", namedMachines.size(), machineName);
                        }

                        // Zero matches and several matches are both rejected, because no single
                        // machine can be chosen.
                        if (namedMachines.size() == 1)
                        {
                            machine = namedMachines.iterator().next();
                            if (getLog().isTraceEnabled())
                            {
                                getLog().trace("Found machine: {}", machine);
                            }
                        }
                        else
                        {
                            throw new IllegalArgumentException("Either no machine found or more than one user found with name " + machineName + ", cannot process");
                        }
                    }
                    catch(InterruptedException | ExecutionException | IllegalArgumentException e)
                    {
                        getLog().warn("Failed to process machine " + machineName + " with group " + groupStatus.group.getName(), e);
                        // Failed names are kept in a set, so a name listed twice appears only
                        // once.
                        groupStatus.failedMembers.add(machineName);
                    }

                    return machine;
                }
            });

            if (machine != null)
            {
                validMachines.add(machine);
            }
        }
        if (validMachines.size() > 0 && getLog().isTraceEnabled())
        {
            getLog().trace("Attempting to add {} users to group {}", validMachines.size(), groupStatus.group.getName());
        }
        // The add runs even when no machine was resolved, in which case it is passed an empty
        // array.
        ListenableFuture<Set<Machine>> addedMachines = getTransactionFactory().getTransaction(false).execute(new TransactionCallback<ListenableFuture<Set<Machine>>>()
        {
            @Override
            public ListenableFuture<Set<Machine>> doInTransaction(TransactionStatus ts)
            {
                return getNodeGroupDao().addMembers(groupStatus.group, validMachines.toArray(new Machine[0]));
            }
        });
        for (Machine validMachine : validMachines)
        {
            // The DAO's future yields the machines it actually added; any resolved machine missing
            // from that set is counted as already a member.
            if (addedMachines.get().contains(validMachine))
            {
                groupStatus.addedMembers.add(validMachine.getName());
            }
            else
            {
                groupStatus.existingMembers.add(validMachine.getName());
            }
        }
    }

    /**
     * Reads the multipart part named csvFile as UTF-8 CSV in the default format, one group per
     * row: column one is the group name and column two a semicolon-separated member list. The
     * response maps each group name to its CsvImportStatus. For example, rows g1,a;b and g1,c keep
     * only the second row's result under g1, with status EXISTS because the first row already
     * created the group.
     */
    @Override
    @POST
    @Path("/csvimport")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.rw")
    public Response csvImport(MultipartBody body)
    {
        Response response = null;
        Reader reader = null;

        try
        {
            if (getLog().isTraceEnabled())
            {
                getLog().trace("Beginning CSV import, body {}", body);
            }

            Attachment csvFile = body.getAttachment("csvFile");
            if (csvFile != null)
            {
                if (getLog().isTraceEnabled())
                {
                    getLog().trace("Processing CSV attachment {}", csvFile);
                }

                // reader is assigned inside the call so the finally block can close the stream
                // even if parsing fails; getRecords reads the whole file into memory before any
                // row is processed.
                CSVParser parser = CSVFormat.DEFAULT.parse(reader = new InputStreamReader(csvFile.getDataHandler().getInputStream(), Charsets.UTF_8));

                String groupName = null, memberList = null;
                CsvImportStatus groupStatus = null;
                Map<String, CsvImportStatus> groupImportStatus = new HashMap<>();

                for (final CSVRecord record : parser.getRecords())
                {
                    if (getLog().isTraceEnabled())
                    {
                        getLog().trace("Parsing record: {}", record);
                    }
                    // Rows with any other field count, including a group name with no member
                    // column, are skipped and get no entry in the result.
                    if (record.size() == 2)
                    {
                        groupName = record.get(0);
                        if (StringUtils.isNotEmpty(groupName))
                        {
                            if (getLog().isTraceEnabled())
                            {
                                getLog().trace("Processing group {}", groupName);
                            }

                            // Find group (attempt create)
                            groupStatus = findCsvGroup(groupName);
                            // A repeated group name overwrites the earlier row's entry in the map.
                            groupImportStatus.put(groupName, groupStatus);

                            if (getLog().isTraceEnabled())
                            {
                                getLog().trace("Group {}, status {}", groupStatus.group != null ? groupStatus.group.getName() : groupName, groupStatus.status);
                            }

                            // If the group is created or already existed, then add the machines in the memberlist (if any)
                            switch (groupStatus.status)
                            {
                                case CREATED:
                                case EXISTS:
                                    // A blank or whitespace-only member column leaves the group's
                                    // members unchanged. Only the column's outer whitespace is
                                    // trimmed, and a trailing semicolon adds no empty name because
                                    // String.split drops trailing empty strings.
                                    memberList = StringUtils.trimToNull(record.get(1));
                                    if (memberList != null)
                                    {
                                        if (getLog().isTraceEnabled())
                                        {
                                            getLog().trace("Member list: " + memberList);
                                        }

                                        // Future failures from the bulk add propagate out of here
                                        // and end the whole import with 500, but groups and
                                        // members saved for earlier rows remain.
                                        associateMachinesWithGroup(groupStatus, memberList.split("\\;"));
                                    }
                                    break;

                                default:
                                    if (getLog().isTraceEnabled())
                                    {
                                        getLog().trace("Ignoring group " + groupName + ", status not created or exists");
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            getLog().warn("Empty group name for record {}, doing nothing", record);
                        }
                    }
                    else
                    {
                        if (getLog().isTraceEnabled())
                        {
                            getLog().trace("Line does not have valid number of records, ignoring");
                        }
                    }
                }
                // Groups whose lookup failed still appear in the map, with status FAILED and empty
                // member sets.
                response = Response.ok(groupImportStatus).build();
            }
            else
            {
                getLog().error("csvFile attachment not found in request");
                response = Response.status(Status.BAD_REQUEST).build();
            }
        }
        catch (IllegalStateException e)
        {
            response = Response.serverError().build();
        }
        catch(InterruptedException | ExecutionException e)
        {
            getLog().error("Failed to retrieve manual domain for CSV import", e);
            response = Response.serverError().build();
        }
        catch (IOException e)
        {
            getLog().error("Error parsing CSV attachment", e);
            response = Response.serverError().build();
        }
        finally
        {
            // reader is null when there was no attachment or when the input stream could not be
            // opened.
            if (reader != null)
            {
                IOUtils.closeQuietly(reader);
            }
        }
        return response;
    }

    /**
     * Creates a group with no owner after checking that its name is free. The name check and the
     * save share one write transaction; a new group returns 201 with hash-encoded IDs, and a taken
     * name returns 409.
     */
    @Override
    @POST
    @PermissionsRequired(permissions = "lwlui.inventory.machineGroups.w")
    public Response create(final Group group)
    {
        Response response = null;
        // The checks run in this order (null body, empty name, present owner), and each gives 400
        // before any database work.
        if (group == null)
        {
            response = createErrorResponse(new IllegalArgumentException("Group required"), Status.BAD_REQUEST);
        }
        else if (StringUtils.isEmpty(group.getName()))
        {
            response = createErrorResponse(new IllegalArgumentException("Name required"), Status.BAD_REQUEST);
        }
        else if (group.getOwner() != null)
        {
            response = createErrorResponse(new IllegalArgumentException("Non-local group not supported"), Status.BAD_REQUEST);
        }
        else
        {
            response = getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Response>()
            {
                @Override
                public Response doInTransaction(TransactionStatus ts)
                {
                    Response response = null;
                    try
                    {
                        // A null result and an empty result both count as the name being free.
                        List<Group> dbGroups = getNodeGroupDao().getByName(group.getName()).get();
                        if (dbGroups == null || dbGroups.isEmpty())
                        {
                            response = createResponse(toV2Group(getNodeGroupDao().save(group).get()), Status.CREATED);
                        }
                        else
                        {
                            response = createErrorResponse(new IllegalArgumentException("Group already exists"), Status.CONFLICT);
                        }
                    }
                    catch(IllegalArgumentException | DataAccessException | InterruptedException | ExecutionException e)
                    {
                        getLog().error("Failed to create group: " + group, e);
                        // An IllegalArgumentException from the lookup or the save maps to 400 with
                        // an error body; database, interrupt and future failures give a bare 500.
                        response = e instanceof IllegalArgumentException ? createErrorResponse(e, Status.BAD_REQUEST) : Response.serverError().build();
                    }
                    return response;
                }
            });
        }
        return response;
    }

    /**
     * Outcome of finding or creating a group during CSV import; only CREATED and EXISTS lead on to
     * member processing.
     */
    private enum CsvImportEntityStatus
    {
        CREATED, EXISTS, FAILED;
    }

    /**
     * Per-group result of a CSV import, returned in the response map; its getters expose the
     * status and the three name sets.
     */
    private class CsvImportStatus implements Serializable
    {
        private final Set<String> addedMembers = new HashSet<>();
        private final Set<String> existingMembers = new HashSet<>();
        private final Set<String> failedMembers = new HashSet<>();

        /**
         * Carries the group to associateMachinesWithGroup while the import runs; it has no getter
         * and is transient.
         */
        private transient Group group;
        private CsvImportEntityStatus status;

        public CsvImportEntityStatus getStatus()
        {
            return status;
        }

        public Set<String> getAddedMembers()
        {
            return addedMembers;
        }

        public Set<String> getExistingMembers()
        {
            return existingMembers;
        }

        public Set<String> getFailedMembers()
        {
            return failedMembers;
        }
    }
}
