/*
 * Serves a JSON REST resource for dashboards stored in tnt_config.dashboards, with a listing that
 * can be filtered and endpoints to add, update and delete. Listing builds a parameterised select
 * inside a read-only transaction and maps each row through DASHBOARD_ROW_MAPPER. Update and delete
 * first call getDashboards with the body's type and name to find the target row, then write in a
 * separate non-read-only transaction. Ids from clients may be plain numbers or hash ids, and
 * toDatabaseId turns both into database integers before they are bound.
 */
package com.selvirio.stratusphere.api.dashboard.impl;

import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.hashids.HashIdGenerator;
import com.selvirio.stratusphere.session.PermissionsRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.StratusphereSessionUtil;
import com.trustednetworktech.common.sql.SqlUtils;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Every endpoint requires a session and produces JSON; each method adds its own permission, read
 * (".r") for listing and write (".w") for changes.
 */
@SessionRequired
@Produces(MediaType.APPLICATION_JSON)
public class DefaultDashboardApiServiceImpl extends AbstractRestServiceImpl {

    /**
     * Builds a Dashboard from one row of the select in getDashboards; a NULL ownerid leaves the
     * owner unset instead of setting zero.
     */
    private final RowMapper<Dashboard> DASHBOARD_ROW_MAPPER = new RowMapper<Dashboard>() {
        @Override
        public Dashboard mapRow(ResultSet rs, int i) throws SQLException {
            Dashboard dashboard = new Dashboard();
            dashboard.setName(rs.getString("name"));
            dashboard.setType(rs.getString("type"));
            dashboard.setDescription(rs.getString("description"));
            // getObject is used instead of getInt because getInt returns 0 for NULL, which could
            // not be told apart from a real owner.
            Integer ownerId = (Integer) rs.getObject("ownerid");
            if (ownerId != null) {
                dashboard.setOwnerId(ownerId);
            }
            // A NULL groupIds column leaves the list unset, while an empty SQL array gives an
            // empty list.
            Array groupIdsAry = rs.getArray("groupIds");
            if (groupIdsAry != null) {
                // The cast assumes the JDBC driver returns an int4 column array as Integer[];
                // another element type would throw ClassCastException here.
                Integer[] groupIds = (Integer[]) groupIdsAry.getArray();
                List<String> groupHashIds = new ArrayList<>(groupIds.length);
                for (Integer groupId : groupIds) {
                    // Group ids go out as decimal strings such as "12", not hash-encoded;
                    // toDatabaseId accepts that form when it comes back in on update.
                    groupHashIds.add(groupId.toString());
                }
                dashboard.setGroupIds(groupHashIds);
            }
            dashboard.setSystem(rs.getBoolean("system"));
            return dashboard;
        }
    };
    /**
     * These collaborators are set through the setters below and read through the getters by every
     * endpoint; no method checks them for null.
     */
    private TransactionFactory transactionFactory;
    private TemplateFactory templateFactory;
    private StratusphereSessionUtil stratusphereSessionUtil;
    private HashIdGenerator hashIdGenerator;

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

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    @GET
    @PermissionsRequired(permissions = "lwlui.customDashboards.*.r")
    public Response getDashboards(@QueryParam("type") final String type, @QueryParam("name") final String name, @QueryParam("ownerId") final String ownerId, @QueryParam("groupIds") final String groupIds) {
        // Opens a read-only transaction, runs the query inside it and wraps the resulting
        // collection in a 200 response.
        return createResponse(getTransactionFactory().getTransaction(true)
                .execute(new TransactionCallback<Collection<Dashboard>>() {
                    @Override
                    public Collection<Dashboard> doInTransaction(TransactionStatus ts) {
                        boolean typeSet = StringUtils.isNotEmpty(type);
                        boolean nameSet = StringUtils.isNotEmpty(name);
                        boolean groupsSet = StringUtils.isNotEmpty(groupIds);
                        // args and types are kept in step, one entry each per placeholder in the
                        // order the conditions are appended, because the template binds them by
                        // position.
                        List<Object> args = new ArrayList<>();
                        List<Integer> types = new ArrayList<>();
                        StringBuilder sb = new StringBuilder("select * from tnt_config.dashboards");
                        StringBuilder where = new StringBuilder();
                        if (typeSet) {
                            where.append("type = ?");
                            args.add(type);
                            types.add(Types.VARCHAR);
                        }
                        // Each condition after the first is joined with " and ", so any subset of
                        // filters yields valid SQL, and with no filters the select has no where
                        // clause at all.
                        if (nameSet) {
                            if (where
                                    .length() > 0) {
                                where.append(" and ");
                            }
                            where.append("name = ?");
                            args.add(name);
                            types.add(Types.VARCHAR);
                        }
                        // Unlike the other filters this tests only for null, and the value is
                        // converted to a database id. For example, type "chart" and ownerId "7"
                        // give "... where type = ? and ownerid = ?" with args ["chart", 7] and
                        // types [VARCHAR, INTEGER].
                        if (ownerId != null) {
                            if (where
                                    .length() > 0) {
                                where.append(" and ");
                            }
                            where.append("ownerid = ?");
                            args.add(toDatabaseId(ownerId));
                            types.add(Types.INTEGER);
                        }
                        if (groupsSet) {
                            if (where
                                    .length() > 0) {
                                where.append(" and ");
                            }
                            // The comma-separated list is split and each entry converted, so "3,5"
                            // becomes [3, 5]; a row matches when its groupids array shares at
                            // least one element with this list (the PostgreSQL && overlap
                            // operator).
                            Collection<Integer> dbGroupIds = Arrays.stream(groupIds.split("\\,")).map(sId -> toDatabaseId(sId)).collect(Collectors.toList());
                            where.append("groupids && ?");
                            args.add(SqlUtils.convertArrayToSqlArray(dbGroupIds
                                    .toArray(), Types.INTEGER, "int4"));
                            types.add(Types.ARRAY);
                        }
                        if (where
                                .length() > 0) {
                            sb.append(" where ").append(where);
                        }
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Getting dashboards, type = {}, name = {}, user = {}, groups = {}, query = {}", type, name, ownerId, groupIds, sb);
                        }
                        // Runs on a read-only connection; the Integer type list is unboxed to the
                        // int[] that JdbcTemplate.query expects next to the argument array.
                        return getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY)
                                .query(sb
                                        .toString(), args
                                        .toArray(), types
                                        .stream()
                                        .mapToInt(i -> i)
                                        .toArray(), DASHBOARD_ROW_MAPPER);
                    }
                }), Response.Status.OK);
    }

    // Accepts either a plain numeric id or a hash id
    private Integer toDatabaseId(final String id) {
        // Digit-only strings are parsed directly, for example "42" gives 42. Anything else,
        // including "-5", is hash-decoded and only the first decoded number is used. Null gives
        // null. A digit string too long for an int throws NumberFormatException.
        return StringUtils.isNumeric(id) ? Integer.parseInt(id) : id != null ? getHashIdGenerator().decodeIds(id)
                .get(0).intValue() : null;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @PermissionsRequired(permissions = "lwlui.customDashboards.*.w")
    public Response updateDashboard(Dashboard dashboard) {
        // Description is required for an update as well as for an add.
        Response response = validateDashboard(dashboard, true);
        if (response != null) {
            return response;
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Updating dashboard: {}", dashboard);
        }

        // Looks up the target by exact type and name through the listing endpoint, which runs in
        // its own read-only transaction before the write below.
        response = getDashboards(dashboard.getType(), dashboard.getName(), null, null);
        Collection<Dashboard> dashboards = (Collection<Dashboard>) response.getEntity();

        // Zero matches gives 404, one match is updated, and more than one gives 500 without
        // writing anything.
        switch (dashboards.size()) {
            case 0:
                response = createResponse(null, Response.Status.NOT_FOUND);
                break;
            case 1:
                try {
                    getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus ts) {
                            getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).update(new PreparedStatementCreator() {
                                @Override
                                public PreparedStatement createPreparedStatement(Connection cnctn) throws SQLException {
                                    // The system column is only written when the body carries a
                                    // value, so leaving it out keeps the stored flag.
                                    boolean hasSystem = dashboard.isSystem() != null;
                                    // Name and type only locate the row and are never changed; the
                                    // other three columns are always overwritten, so an omitted
                                    // description or group list replaces the stored value.
                                    PreparedStatement ps = cnctn.prepareStatement("update tnt_config.dashboards set description = ?, ownerid = ?, groupids = ?" + (hasSystem ? ", system = ?" : "") + " where name = ? and type = ?");
                                    // A running index is needed because the optional system
                                    // placeholder shifts later positions. With system present,
                                    // name and type bind at 5 and 6; without it, at 4 and 5.
                                    int index = 1;
                                    ps.setString(index++, dashboard.getDescription());
                                    // Missing owners default to the current session's user id, and
                                    // the body object itself is changed to hold it.
                                    if (dashboard.getOwnerId() == null) {
                                        dashboard.setOwnerId(getStratusphereSessionUtil()
                                                .getSession()
                                                .getUserId());
                                    }
                                    if (dashboard.getOwnerId() != null) {
                                        // The owner goes through toString and toDatabaseId so a
                                        // numeric value is parsed back; setNull is reached only
                                        // when the session also yields no user id.
                                        ps.setInt(index++, toDatabaseId(dashboard.getOwnerId().toString()));
                                    } else {
                                        ps.setNull(index++, Types.INTEGER);
                                    }
                                    // A null or empty group list is stored as SQL NULL rather than
                                    // as an empty array, and each entry is converted individually,
                                    // so plain and hash ids may be mixed.
                                    ps.setArray(index++, dashboard.getGroupIds() != null && !dashboard.getGroupIds().isEmpty() ? cnctn.createArrayOf("int", dashboard.getGroupIds()
                                            .stream().map(sId -> toDatabaseId(sId.toString())).toArray(Integer[]::new)) : null);
                                    if (hasSystem) {
                                        ps.setBoolean(index++, dashboard.isSystem());
                                    }
                                    ps.setString(index++, dashboard.getName());
                                    ps.setString(index++, dashboard.getType());
                                    return ps;
                                }
                            });
                        }
                    });
                    response = createResponse(null, Response.Status.OK);
                } catch (DuplicateKeyException e) {
                    response = createErrorResponse(new IllegalArgumentException("dashboard with same name and type exists"), Response.Status.CONFLICT);
                    break;
                } catch (Exception e) {
                    getLog().error("Error updating dashboard", e);
                    response = createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR);
                    break;
                }
                break;
            default:
                // Duplicates can only come about if the table lets several rows share a name and
                // type, which this method treats as a server error.
                response = createErrorResponse(new IllegalStateException("More than one dashboard found with name and type"), Response.Status.INTERNAL_SERVER_ERROR);
                break;
        }

        return response;
    }

    /**
     * Returns a 400 response for the first failed check, or null when the dashboard passes;
     * callers must stop and return any non-null result. Checks run in order: body, name, type,
     * then description when descRequired.
     */
    private Response validateDashboard(Dashboard dashboard, boolean descRequired) {
        if (dashboard == null) {
            return createErrorResponse(new IllegalArgumentException("dashboard required"), Response.Status.BAD_REQUEST);
        }
        if (StringUtils.isEmpty(dashboard.getName())) {
            return createErrorResponse(new IllegalArgumentException("dashboard name required"), Response.Status.BAD_REQUEST);
        }
        if (StringUtils.isEmpty(dashboard.getType())) {
            return createErrorResponse(new IllegalArgumentException("dashboard type required"), Response.Status.BAD_REQUEST);
        }
        if (descRequired && StringUtils.isEmpty(dashboard.getDescription())) {
            return createErrorResponse(new IllegalArgumentException("dashboard description required"), Response.Status.BAD_REQUEST);
        }
        return null;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @PermissionsRequired(permissions = "lwlui.customDashboards.*.w")
    public Response addDashboard(final Dashboard dashboard) {
        Response response = validateDashboard(dashboard, true);
        if (response != null) {
            return response;
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Adding dashboard: {}", dashboard);
        }
        try {
            // The write runs in a non-read-only transaction on a standard connection; unlike
            // update there is no lookup first, so a repeated name and type is caught only through
            // DuplicateKeyException.
            getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus ts) {
                    getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).update(new PreparedStatementCreator() {
                        @Override
                        public PreparedStatement createPreparedStatement(Connection cnctn) throws SQLException {
                            // Only name, type, description and system are inserted; owner and
                            // group ids in the body are not written here, so setting them needs a
                            // later update.
                            PreparedStatement ps = cnctn.prepareStatement("insert into tnt_config.dashboards (name, type, description, system) values (?, ?, ?, ?)");
                            ps.setString(1, dashboard.getName());
                            ps.setString(2, dashboard.getType());
                            ps.setString(3, dashboard.getDescription());
                            // A missing system flag is stored as false instead of NULL.
                            ps.setBoolean(4, dashboard.isSystem() != null ? dashboard.isSystem() : Boolean.FALSE);
                            return ps;
                        }
                    });
                }
            });
        } catch (DuplicateKeyException e) {
            return createErrorResponse(new IllegalArgumentException("dashboard with same name and type exists"), Response.Status.CONFLICT);
        } catch (Exception e) {
            return createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR);
        }

        // Success returns 201 with no body.
        return createResponse(null, Response.Status.CREATED);
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @PermissionsRequired(permissions = "lwlui.customDashboards.*.w")
    public Response deleteDashboard(final Dashboard dashboard) {
        // Delete needs only name and type, so the description check is switched off.
        Response response = validateDashboard(dashboard, false);
        if (response != null) {
            return response;
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace("Deleting dashboard: {}", dashboard);
        }

        // The lookup only proves that a match exists, giving 404 when none does; it runs in its
        // own transaction before the delete.
        response = getDashboards(dashboard.getType(), dashboard.getName(), null, null);
        Collection<Dashboard> dashboards = (Collection<Dashboard>) response.getEntity();
        if (dashboards.size() == 0) {
            return createResponse(null, Response.Status.NOT_FOUND);
        }

        try {
            getTransactionFactory().getTransaction(false).execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus ts) {
                    getTemplateFactory().createJdbcTemplate(ConnectionType.STANDARD).update(new PreparedStatementCreator() {
                        @Override
                        public PreparedStatement createPreparedStatement(Connection cnctn) throws SQLException {
                            // Removes every row with this name and type, so several duplicates
                            // would all be deleted at once.
                            PreparedStatement ps = cnctn.prepareStatement("delete from tnt_config.dashboards where name = ? and type = ?");
                            ps.setString(1, dashboard.getName());
                            ps.setString(2, dashboard.getType());
                            return ps;
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Every failure here, including constraint errors, is reported as 500; there is no
            // separate conflict case as in add and update.
            return createErrorResponse(e, Response.Status.INTERNAL_SERVER_ERROR);
        }
        return createResponse(null, Response.Status.OK);
    }
}
