/*
 * Serves read-only REST endpoints over machine inventory by turning query and path parameters into
 * a NodeQueryParameters, passing it to NodeDao and unwrapping each result with get(). The legacy
 * flag sets the ID format: when false, incoming IDs are decoded and outgoing machine, owner and
 * domain IDs are encoded through HashIdGenerator; when true, IDs stay plain integers. Both
 * collaborators are dereferenced on each request, so they must be set before any endpoint is
 * called. Failures become 500 responses, and some bad input becomes 400.
 */
package com.selvirio.stratusphere.api.inventory.node.impl;

import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.api.inventory.node.NodeInventoryApiService;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.NodeQueryParameters;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.session.PermissionsRequired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Every entity returned by the endpoints below is serialized as JSON.
 */
@Produces("application/json")
public class DefaultNodeInventoryApiServiceImpl extends AbstractRestServiceImpl implements NodeInventoryApiService {

    /**
     * Used for machine IDs only when legacy is false, but decodeUserIds uses it for user IDs in
     * either mode.
     */
    private HashIdGenerator hashIdGenerator;

    private NodeDao nodeDao;

    /**
     * Defaults to false, which selects hashed string IDs.
     */
    private boolean legacy;

    public HashIdGenerator getHashIdGenerator() {
        return hashIdGenerator;
    }

    public void setHashIdGenerator(final HashIdGenerator hashIdGenerator) {
        this.hashIdGenerator = hashIdGenerator;
    }

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(final NodeDao nodeDao) {
        this.nodeDao = nodeDao;
    }


    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(final boolean legacy) {
        this.legacy = legacy;
    }

    /**
     * Rewrites the given machine in place and returns that same instance; in legacy mode, or for
     * null, nothing changes. A numeric ID such as 42 becomes encodeIds([42]).
     */
    private Machine toV2Machine(Machine v1Machine) {
        if (!isLegacy() && v1Machine != null) {
            // A machine ID that is not a Number becomes null, whereas a non-numeric owner or
            // domain ID below is left as it is.
            v1Machine.setId(v1Machine.getId() != null && v1Machine.getId() instanceof Number ? getHashIdGenerator().encodeIds(new Number[]{(Number) v1Machine.getId()}) : null);
            if (v1Machine.getOwner() != null && v1Machine.getOwner().getId() instanceof Number) {
                v1Machine.getOwner().setId(getHashIdGenerator().encodeIds(new Number[]{(Number) v1Machine.getOwner().getId()}));
            }
            if (v1Machine.getDomain() != null && v1Machine.getDomain().getId() instanceof Number) {
                v1Machine.getDomain().setId(getHashIdGenerator().encodeIds(new Number[]{(Number) v1Machine.getDomain().getId()}));
            }
            return v1Machine;
        }
        return v1Machine;
    }

    /**
     * Outside legacy mode a non-empty input is copied into a new list in iteration order with each
     * element converted; otherwise the input is returned as a List, wrapped in an ArrayList when
     * it is not one.
     */
    private List<Machine> toV2Machines(Collection<Machine> v1Machines) {
        if (!isLegacy() && v1Machines != null && !v1Machines.isEmpty()) {
            List<Machine> v2Machines = new ArrayList<>(v1Machines.size());
            v1Machines.stream().forEach(m -> v2Machines.add(toV2Machine(m)));
            return v2Machines;
        }
        return v1Machines instanceof List ? (List) v1Machines : new ArrayList<>(v1Machines);
    }

    /**
     * In legacy mode "12" parses to 12, and non-numeric text throws NumberFormatException to the
     * caller. Otherwise the string must decode to exactly one number, narrowed with intValue;
     * anything else logs a warning and yields null.
     */
    private Integer toId(String strId) {
        Integer id = null;
        if (isLegacy()) {
            id = Integer.parseInt(strId);
        } else {
            List<Number> idList = getHashIdGenerator().decodeIds(strId);
            if (idList != null && idList.size() == 1) {
                id = idList.get(0).intValue();
            } else {
                getLog().warn("Invalid ID: {}", strId);
            }
        }
        return id;
    }


    @SuppressWarnings("unchecked")
    @Override
    @PermissionsRequired(permissions = "lwlui.inventory.machines.r")
    @GET
    @Path("{ids}")
    // Returns a single machine when one ID is given, otherwise a list of machines.
    public Response getByIds(@PathParam("ids") final String strId) {
        Response response = null;
        try {
            // Splits the path segment on commas, so "a,b" gives two tokens; the set below merges
            // repeated IDs.
            String[] strIds = strId.split("\\,");
            Set<Integer> ids = new HashSet<>(strIds.length);
            for (String sId : strIds) {
                // A token that fails hash decoding adds null, which still counts toward the set
                // size.
                ids.add(toId(sId));
            }
            if (ids.size() > 0) {
                NodeQueryParameters qParams = new NodeQueryParameters();
                qParams.setIds(ids);
                Collection<Machine> machines = toV2Machines(getNodeDao().getAll(qParams).get());
                // The choice between list and single object follows the number of distinct
                // requested IDs, not the number found: for "3,7" with only 3 present, a
                // one-element list is returned. An empty result gives 404.
                response = (machines != null && machines.size() > 0 ? Response.ok(ids.size() > 1 ? machines : machines.iterator().next()) : Response.status(Response.Status.NOT_FOUND)).build();
            } else {
                response = Response.status(Response.Status.BAD_REQUEST).build();
            }
        } catch (Exception e) {
            // Any failure, including a legacy ID that is not numeric, ends here as a 500.
            getLog().error("Failed to fetch node with IDs {}", new Object[]{strId}, e);
            response = Response.serverError().build();
        }
        return response;
    }

    @Override
    @GET
    @Path("count/activated")
    @PermissionsRequired(permissions = "lwlui.inventory.machines.r")
    public Response getActivatedNodeCount(@QueryParam("nodeType") final Integer nodeType) {
        Response response = null;
        try {
            // nodeType may be null when the parameter is absent and is passed to the DAO
            // unchanged; a null count gives 404.
            Integer count = getNodeDao().getActivatedNodeCount(nodeType).get();
            response = (count != null ? Response.ok(count) : Response.status(Response.Status.NOT_FOUND)).build();
        } catch (Exception e) {
            getLog().error("Failed to get count of activated nodes with type {}", new Object[]{nodeType}, e);
            response = Response.serverError().build();
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    @Override
    @GET
    @PermissionsRequired(permissions = "lwlui.inventory.machines.r")
    public Response getAll(
            @QueryParam("o") String orderBy,
            @QueryParam("d") Boolean includeDeleted,
            @QueryParam("s") Integer startAt,
            @QueryParam("l") Integer limit,
            @QueryParam("m") String match,
            @QueryParam("ts") Long startAtMs,
            @QueryParam("te") Long endAtMs,
            @QueryParam("uid") String userIds) {
        Response response = null;
        try {
            // Only supplied parameters are set, so absent ones keep whatever defaults
            // NodeQueryParameters holds.
            NodeQueryParameters nqp = new NodeQueryParameters();
            if (includeDeleted != null) {
                nqp.setIncludeDeleted(includeDeleted);
            }
            if (orderBy != null) {
                nqp.setOrderBy(orderBy);
            }
            if (startAt != null) {
                nqp.setOffset(startAt);
            }
            if (limit != null) {
                nqp.setLimit(limit);
            }
            if (match != null) {
                nqp.setMatch(match);
            }
            if (startAtMs != null) {
                // The ts and te parameters are epoch milliseconds converted to Date bounds.
                nqp.setSeenAfter(new Date(startAtMs));
            }
            if (endAtMs != null) {
                nqp.setSeenBefore(new Date(endAtMs));
            }
            if (StringUtils.isNotEmpty(userIds)) {
                // The uid parameter holds comma-separated hashed user IDs, decoded even in legacy
                // mode.
                nqp.setUserIds(decodeUserIds(userIds));
            }
            // Results pass through toV2Machines, so their IDs are hash-encoded unless legacy is
            // set.
            response = Response.ok(toV2Machines(getNodeDao().getAll(nqp).get())).build();
        } catch (IllegalArgumentException e) {
            getLog().error("Illegal argument caught", e);
            response = Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            getLog().error("Failed to fetch nodes, orderBy " + orderBy + ", deleted " + includeDeleted + ", start " + startAt + ", limit " + limit, e);
            response = Response.serverError().build();
        }
        return response;
    }

    /**
     * Each comma token may decode to several numbers, and all are kept; the set merges duplicates.
     * If one token decodes to [4] and another to [4, 9], the result is {4, 9}.
     */
    private Set<Integer> decodeUserIds(String userIdString) {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Processing user ids: {}", userIdString);
        }
        Set<Number> numberSet = new HashSet<>();
        Arrays.stream(userIdString.split("\\,")).forEach(si -> numberSet.addAll(getHashIdGenerator().decodeIds(si)));
        if (getLog().isTraceEnabled()) {
            getLog().trace("Decoded user ids {}", numberSet);
        }
        // intValue narrows each decoded number to an int.
        return numberSet.stream().map(n -> n.intValue()).collect(Collectors.toSet());
    }

    @Override
    @GET
    @Path("/count")
    @PermissionsRequired(permissions = "lwlui.inventory.machines.r")
    public Response getCount(
            @QueryParam("d") boolean includeDeleted,
            @QueryParam("m") String match,
            @QueryParam("ts") Long startAtMs,
            @QueryParam("te") Long endAtMs,
            @QueryParam("uid") String userIds) {
        Response response = null;
        try {
            NodeQueryParameters nqp = new NodeQueryParameters();
            // Because the parameter is primitive, an absent d arrives as false, and only true is
            // copied into the query.
            if (includeDeleted) {
                nqp.setIncludeDeleted(includeDeleted);
            }
            if (match != null) {
                nqp.setMatch(match);
            }
            if (startAtMs != null) {
                nqp.setSeenAfter(new Date(startAtMs));
            }
            if (endAtMs != null) {
                nqp.setSeenBefore(new Date(endAtMs));
            }
            if (StringUtils.isNotEmpty(userIds)) {
                nqp.setUserIds(decodeUserIds(userIds));
            }
            response = Response.ok(getNodeDao().getCount(nqp).get()).build();
        } catch (Exception e) {
            // Unlike getAll, this endpoint has no 400 branch, so every exception becomes a 500.
            getLog().error("Failed to fetch node count,  deleted {}", new Object[]{includeDeleted}, e);
            response = Response.serverError().build();
        }
        return response;
    }
}
