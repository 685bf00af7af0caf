package com.selvirio.stratusphere.dao.user.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.password.PasswordDao;
import com.selvirio.stratusphere.dao.user.UserDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.password.Password;
import com.selvirio.stratusphere.model.user.User;
import com.trustednetworktech.common.sql.SqlUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

// implementation of the user DAO object using the JDBC API
@SuppressWarnings({"Duplicates", "WeakerAccess"})
public class JdbcUserDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<User> implements UserDao {

    // The group joins are left outer joins, so users in no group are still returned, with
    // group_perms null. string_agg collapses one row per group into a comma-joined list of
    // distinct group permissions. Only non-deleted memberships and type 2 rows with non-null perms
    // contribute.
    private static final String COMMON_FIND_PREFIX = "select pi.id, pi.name, pi.dn, pi.creation_time as creationTime, pi.update_time as updateTime, pi.delete_time as " +
            "deleteTime, pi.domainid as domainId, id.status, id.last_login_node, id.last_login_time, id.failed_login_count, id.last_failed_login_time, pi.perms as user_perms, " +
            "role.id as role_id, role.name as role_name, role.perms as role_perms, " +
            "id.last_seen_time, id.last_seen_node, string_agg(distinct gperms.perms, ',') as group_perms "
            + "from tnt_config.policyidentity pi join tnt_config.identity id on (id.id = pi.id) "
            + "join tnt_config.roles role on (id.roleid = role.id) "
            + "left outer join tnt_config.identitygroup_identity gpig on (        gpig.delete_time is null and gpig.uid = pi.id)"
            + "left outer join tnt_config.policyidentity gperms on (        gperms.id = gpig.groupid and gperms.delete_time is null and gperms.type = 2 and gperms.perms is not null)";

    // This is an inner join, so once any login filter is given, only users with a matching
    // login-stats row are returned. Several matching rows per user are collapsed by the group by
    // in find queries and by count(distinct) in count queries.
    private static final String LOGIN_STATS_JOIN_PREFIX = "join tnt_audit.summaryreport_login_stats sls on (sls.user_id = pi.id";
    private static final String LOGIN_STATS_JOIN_SUFFIX = ")";
    private static final String LOGIN_STATS_JOIN_DATE = " and sls.end_date between ? and ?";
    private static final String LOGIN_STATS_JOIN_MACHINE_IDS = " and sls.node_id = ANY(?)";

    // Every non-aggregated column selected in COMMON_FIND_PREFIX must be listed here. A column
    // added to the select without being added here makes the query fail.
    private static final String COMMON_FIND_SUFFIX =
            " group by pi.id, pi.name, pi.dn, pi.creation_time, pi.update_time, pi.delete_time, pi.domainid, id.status, id.last_login_node, id.last_login_time, " +
            "id.failed_login_count, id.last_failed_login_time, id.last_seen_time, id.last_seen_node, pi.perms, role.id, role.name, role.perms";
    // count(distinct) keeps each user counted once when the login-stats join yields several rows
    // for them.
    private static final String COMMON_COUNT_PREFIX = "select count(distinct(pi.id)) from tnt_config.policyidentity pi "
            + "join tnt_config.identity id on (id.id = pi.id)";
    private static final Set<String> TABLE_NAMES = Sets.newHashSet("tnt_config.policyidentity", "tnt_config.identity");

    private static final String USER_PASSWORD_TYPE = "USER";

    // create enumeration with sort fields
    private enum SortField {
        /**
         * Only the column of a constant listed here can reach an order by clause. validateField
         * maps the caller's string onto one of these constants.
         */
        NAME("pi.name");
        private String column;
        private SortField(String column) {
            this.column = column;
        }
        public String getColumn() {
            return column;
        }
    }

    // initialize default sort by value
    private static final SortField DEFAULT_SORT = SortField.NAME;

    private DomainDao domainDao;
    private PasswordDao passwordDao;

    public PasswordDao getPasswordDao() {
        return passwordDao;
    }

    public void setPasswordDao(PasswordDao passwordDao) {
        this.passwordDao = passwordDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public void setDomainDao(DomainDao domainDao) {
        this.domainDao = domainDao;
    }

    // A null user, a null id or an id of 0 is rejected before any query. The future yields null
    // when no stored password exists for the user.
    @Override
    /**
     * Get the user password.
     * @param user The user for which the password is requested.
     * @return ListenableFuture<String> The password for the user.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<String> getPassword(User user) throws DataAccessException {

        // get the user id
        Integer userId = user != null ? validateId(user.getId()) : null;

        // throw exception if invalid user provided
        if (user == null || userId == null || userId == 0) {
            throw new IllegalArgumentException("Invalid user");
        }

        // fetch the stored password
        return Futures.transform(getPasswordDao().getByTypeAndAssociatedId(USER_PASSWORD_TYPE, userId), password -> {

            // return the password value
            return password != null ? password.getPassword() : null;
        }, getLocalListeningExecutorService());
    }

    @Override
    /**
     * Get the number of users who have logged in for at least once.
     * @return The number of activated users in tnt config
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<Integer> getActivatedUserCount() throws DataAccessException {
        // Counts non-deleted users in non-deleted domains who have a recorded last login time.
        final String getActivatedUserCountQuery = "select count(pi.id) from tnt_config.policyidentity pi join tnt_config.identity id on (id.id = pi.id) " +
                "join tnt_config.domain dom on (pi.domainid = dom.id and dom.delete_time is null) " +
                "where pi.delete_time is null and id.last_login_time is not null";
        return count(getActivatedUserCountQuery, null, null);
    }

    /**
     * Get the RowMapper for AbstractJdbcDaoImpl.
     */
    @Override
    protected RowMapper getRowMapper() {
        // domainDao must be set before any query runs, since every row mapper gets it.
        return new UserRowMapper(getDomainDao());
    }

    /**
     * Get table names for class validation.
     */
    @Override
    protected Set<String> getTableNames() {
        return TABLE_NAMES;
    }

    @Override
    /**
     * Get the query string by ID.
     * @return The query string to get a user by id.
     */
    protected String getByIdQuery() {
        // Soft-deleted users are excluded. getById(id, true) uses the same query without that
        // condition.
        return COMMON_FIND_PREFIX + " where pi.id = ? and pi.delete_time is null" + COMMON_FIND_SUFFIX;
    }

    @Override
    /**
     * Get the user by ID, and optionally include deleted.
     * @param id The user id.
     * @param includeDeleted Flag is deleted included?
     * @return ListenableFuture<User> The user.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<User> getById(Integer id, boolean includeDeleted) throws DataAccessException {

        // return includes deleted if requested
        return includeDeleted ? get(COMMON_FIND_PREFIX + " where pi.id = ?" + COMMON_FIND_SUFFIX, new Object[]{id}, new int[]{Types.INTEGER} ) : getById(id);
    }

    @Override
    /**
     * Get users by IDs.
     * @param ids The ids to get.
     * @param includeDeleted Flag includes deleted users.
     * @return ListenableFuture<? extends Collection<User>> The users that are found.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<? extends Collection<User>> getByIds(Set<Integer> ids, boolean includeDeleted) throws DataAccessException {
        // All ids are bound as one int4 array. An empty set matches no rows, and a null set throws
        // before any query.
        return getAll(
                COMMON_FIND_PREFIX
                        + " where pi.id = ANY(?)"
                        + (!includeDeleted ? " and pi.delete_time is null" : "")
                        + COMMON_FIND_SUFFIX,
                new Object[]{SqlUtils.convertArrayToSqlArray(ids.toArray(), Types.INTEGER, "int4")},
                new int[]{Types.ARRAY});
    }

    @Override
    /**
     * Get the number of users in the database.
     * @param includeDeleted Flag is deleted included?
     * @return ListenableFuture<Integer> The number of users in the database.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<Integer> getCount(boolean includeDeleted) throws DataAccessException {
        return getCount(includeDeleted, null, null, null, null);
    }

    // Adds the login-stats join when any filter is non-null, and appends its bind values to args
    // and argTypes in place. The join text comes before any where clause, so these values must be
    // added before the caller adds its own.
    private StringBuilder appendLoginFilters(String baseQuery,
                                             List<Object> args,
                                             List<Integer> argTypes,
                                             Long startTimeMs,
                                             Long endTimeMs,
                                             Collection<Integer> machineIds) {
        StringBuilder strb = new StringBuilder().append(baseQuery);
        if (getLog().isTraceEnabled()) {
            getLog().trace("Appending login filters, base query {}, args {}, types {}, start time {}, end time {}, machine ids {}",
                    baseQuery, args, argTypes, startTimeMs, endTimeMs, machineIds);
        }
        // A non-null but empty machineIds with no times still adds the join with only the user
        // match. That keeps just the users who have any login-stats row.
        if (startTimeMs != null || endTimeMs != null || machineIds != null) {
            strb = strb.append(LOGIN_STATS_JOIN_PREFIX);

            // Both times or neither. "between" includes both ends, so start 1000 and end 2000 bind
            // two timestamps and match end_date values from 1000 ms through 2000 ms after the
            // epoch.
            if (startTimeMs != null && endTimeMs != null) {
                strb = strb.append(LOGIN_STATS_JOIN_DATE);
                args.add(new Date(startTimeMs));
                argTypes.add(Types.TIMESTAMP);
                args.add(new Date(endTimeMs));
                argTypes.add(Types.TIMESTAMP);
            } else if (startTimeMs != null || endTimeMs != null) {
                throw new IllegalArgumentException("Start and end time both required currently");
            }

            // Machine filtering requires the time range. The ids go in as one int4 array for
            // ANY(?), so the SQL text does not depend on how many ids there are.
            if (machineIds != null && !machineIds.isEmpty()) {
                if (startTimeMs == null || endTimeMs == null) {
                    throw new IllegalArgumentException("Start and end time currently required for machine filtering");
                }
                strb = strb.append(LOGIN_STATS_JOIN_MACHINE_IDS);
                args.add(
                        SqlUtils.convertArrayToSqlArray(machineIds.toArray(), Types.INTEGER, "int4")
                );
                argTypes.add(Types.ARRAY);
            }

            strb = strb.append(LOGIN_STATS_JOIN_SUFFIX);
        }
        return strb;
    }

    @Override
    /**
     * Get the number of users in the database matching the input parameters and filters
     * @param includeDeleted Flag is deleted included?
     * @return ListenableFuture<Integer> The number of users.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<Integer> getCount(boolean includeDeleted,
                                              String match,
                                              Long startTimeMs,
                                              Long endTimeMs,
                                              Collection<Integer> machineIds) throws DataAccessException {
        // The criteria are built without the keyword, which is added only if at least one
        // condition exists. Login-filter values already sit first in args, matching their place in
        // the SQL.
        StringBuilder criteria = new StringBuilder();
        List<Object> args = new ArrayList<>();
        List<Integer> argTypes = new ArrayList<>();
        StringBuilder strb = appendLoginFilters(
                COMMON_COUNT_PREFIX,
                args,
                argTypes,
                startTimeMs,
                endTimeMs,
                machineIds
        );

        if (!includeDeleted) {
            criteria.append("pi.delete_time is null");
        }

        if (StringUtils.isNotEmpty(match)) {
            if (criteria.length() > 0) {
                criteria.append(" and ");
            }
            criteria.append("pi.name ilike ?");
            args.add("%" + escapeLikeSpecialCharacters(match) + "%");
            argTypes.add(Types.VARCHAR);
        }

        // Null is passed instead of empty arrays when there are no bind values.
        return super.count(
                strb + (criteria.length() > 0 ? " WHERE " + criteria.toString() : ""),
                !args.isEmpty() ? args.toArray() : null,
                !argTypes.isEmpty() ? argTypes.stream().mapToInt(i -> i).toArray() : null);
    }

    // Matching ignores case, so "name" and "NAME" both give "pi.name". An unknown name throws
    // IllegalArgumentException from valueOf, and null throws NullPointerException.
    private String validateField(String field) {
        // throws standard IAE when the field string is not valid
        return SortField.valueOf(field.toUpperCase()).getColumn();
    }

    @Override
    /**
     * Get all users from the database, optionally including deleted ones
     * @param orderBy                   The parameter by which to order the returned results.
     * @param includeDeleted            Flag is deleted included?
     * @param startAt                   The position in order by at which the first item will be returned.
     * @param limit                     The number of items to return.
     * @param nameMatch                 A substring of the names of the users to match.
     * @return ListenableFuture<List<User>> All users from the database.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<List<User>> getAll(String orderBy, boolean includeDeleted, int startAt, int limit, String nameMatch,
                                               Long startTimeMs, Long endTimeMs, Collection<Integer> machineIds) throws DataAccessException {

        List args = new ArrayList();
        List<Integer> argTypes = new ArrayList<>();

        StringBuilder query = appendLoginFilters(
                COMMON_FIND_PREFIX,
                args,
                argTypes,
                startTimeMs,
                endTimeMs,
                machineIds
        );

        // The where clause goes after the login-stats join and before the group by, in the same
        // order as its bind values.
        StringBuilder where = new StringBuilder();
        if (!includeDeleted) {
            where.append(" where pi.delete_time is null");
        }

        if (StringUtils.isNotEmpty(nameMatch)) {
            if (where.length() > 0) {
                where.append(" and ");
            } else {
                where.append(" where ");
            }
            where.append(" pi.name ilike ?");
            // The escaped text is wrapped in % so that ilike does a case-insensitive substring
            // match. For example, "ann" matches "Joanna".
            args.add("%" + escapeLikeSpecialCharacters(nameMatch) + "%");
            argTypes.add(Types.VARCHAR);
        }

        query.append(where);

        query.append(COMMON_FIND_SUFFIX);

        // Giving an offset or limit without orderBy is rejected, so paging always has an order. A
        // startAt or limit of zero or less adds no clause.
        if (StringUtils.isNotEmpty(orderBy) || startAt > 0 || limit > 0) {
            if (StringUtils.isEmpty(orderBy)) {
                throw new IllegalArgumentException("Starting position or limit specified without sort order");
            }
            query.append(" order by " + validateField(orderBy));
        }
        if (startAt > 0) {
            query.append(" offset " + startAt);
        }
        if (limit > 0) {
            query.append(" limit " + limit);
        }
        // Arrays are passed here even when empty, whereas getCount passes null when there are no
        // bind values.
        return super.getAll(query.toString(), args.toArray(), ArrayUtils.toPrimitive(argTypes.toArray(new Integer[ 0 ])));
    }

    @Override
    /**
     * Get users by name.
     * @param name The name of the users to return.
     * @return ListenableFuture<? extends Collection<User>> The users that match the name.
     * @throws DataAccessException if a data access error occurs.
     */
    public ListenableFuture<? extends Collection<User>> getByName(String name) throws DataAccessException {
        // Exact name match that ignores case, with both sides lowercased. A null name throws
        // before any query.
        return super.getAll(
                COMMON_FIND_PREFIX + " where pi.delete_time is null and lower(pi.name) = ?" + COMMON_FIND_SUFFIX,
                new Object[]{name.toLowerCase()},
                new int[]{Types.VARCHAR});
    }

    @Override
    /**
     * Get user by distinguished name.
     * @param dn The distinguished name.
     * @return ListenableFuture<User> The users that match the distinguished name.
     * @throws DataAccessException if a data access error occurs.
     */
    public ListenableFuture<User> getByDn(String dn) throws DataAccessException {
        return super.get(
                COMMON_FIND_PREFIX + " where pi.delete_time is null and lower(pi.dn) = ?" + COMMON_FIND_SUFFIX,
                new Object[]{dn.toLowerCase()},
                new int[]{Types.VARCHAR});
    }

    @Override
    /**
     * Get user by principal name.
     * @param principalName The user principal name.
     * @return ListenableFuture<User> The users that match the principal name.
     * @throws DataAccessException if a data access error occurs.
     */
    public ListenableFuture<User> getByPrincipalName(String principalName) throws DataAccessException {
        return super.get(
                COMMON_FIND_PREFIX + " where pi.delete_time is null and lower(id.principalname) = ?" + COMMON_FIND_SUFFIX,
                new Object[]{principalName.toLowerCase()},
                new int[]{Types.VARCHAR});
    }

    @Override
    /**
     * Get all users with given name within the given domain.
     * @param name   The name to search against.
     * @param domain The domain to limit the search within.
     * @return ListenableFuture<? extends Collection<User>> The users that match.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<? extends Collection<User>> getByName(String name, Domain domain) throws DataAccessException {
        return super.getAll(
                COMMON_FIND_PREFIX + " where pi.delete_time is null and lower(pi.name) = ? and pi.domainid = ?" + COMMON_FIND_SUFFIX,
                new Object[]{name.toLowerCase(), domain.getId()},
                new int[]{Types.VARCHAR, Types.INTEGER});
    }

    // This membership join is separate from the one in COMMON_FIND_PREFIX that gathers group
    // permissions. Only active memberships of non-deleted users are matched.
    @Override
    /**
     * Get all users belonging to the specified group ID.
     * @param groupId The group ID, a.k.a. the identity ID for the group.
     * @return ListenableFuture<? extends Collection<User>> The users that match the group ID.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<? extends Collection<User>> getMembers(Integer groupId) throws DataAccessException {

        // send for trace logging if enabled
        if (getLog().isTraceEnabled()) {
            getLog().trace("Retrieving users for group: " + groupId);
        }

        // return all users that are members of the group
        return super.getAll(
                COMMON_FIND_PREFIX + " join tnt_config.identitygroup_identity igi on (igi.uid = pi.id and igi.delete_time is null) where pi.delete_time is null and igi.groupid = ?" + COMMON_FIND_SUFFIX,
                new Object[]{groupId},
                new int[]{Types.INTEGER});
    }

    @Override
    /**
     * Get the number of users per domain.
     * @param domainId The domain in which the users come from.
     * @return ListenableFuture<Integer> The number of users per domain.
     * @throws DataAccessException if data access error occurs.
     */
    public ListenableFuture<Integer> getCountByDomainId(boolean includeDeleted, int domainId) {
        return super.count(COMMON_COUNT_PREFIX + (!includeDeleted ? " where pi.delete_time is null and" : "where") + " pi.domainid = ?",
                new Object[]{domainId}, new int[]{Types.INTEGER});
    }

    // Only existing users can be saved, and a null id is rejected. Both row updates run inside a
    // single transaction callback, so they are applied together.
    @Override
    // TODO: Facilitate adding users
    public ListenableFuture<User> save(User user) throws DataAccessException {

        // If we're creating a new user
        if (user.getId() == null) {
            throw new IllegalArgumentException("New users not supported yet");
        }


        // convert the id to an integer
        final Integer userId = user != null ? validateId(user.getId()) : null;

        // validate owner id
        final Integer ownerId = user != null ? validateId(user.getOwnerId()) : null;

        // trace log
        if (getLog().isTraceEnabled()) {
            getLog().trace("Saving user: {}", user);
        }

        // initialize and return the update
        return update(new TransactionCallback<User>() {

            // update_time is always set to the current time. domainid is written from the user's
            // owner id.
            @Override
            public User doInTransaction(final TransactionStatus transactionStatus) {

                // update the policy identity row
                getJdbcTemplate(false).update("update tnt_config.policyidentity set name = ?, dn = ?, update_time = ?, delete_time = ?, domainid = ? where id = ?",
                        new Object[]{ user.getName(), user.getDistinguishedName(), new Date(), user.getDeleteTime(), ownerId, userId },
                        new int[]{ Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER});

                // The identity row carries the login state and role. Passwords are not written
                // here.
                getJdbcTemplate(false).update("update tnt_config.identity set status = ?, last_login_node = ?, last_login_time = ?, failed_login_count = ?, last_failed_login_time = ?, roleid = ? where id = ?",
                        new Object[]{ user.getStatus(), user.getLastLoginNodeId(), user.getLastLoginTime(), user.getFailedLoginCount(), user.getLastFailedLoginTime(), user.getRoleId(), userId },
                        new int[]{ Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.INTEGER, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER });

                // The object passed in is returned as given, so it does not reflect the
                // update_time just written.
                return user;
            }
        });
    }
}
