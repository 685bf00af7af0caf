/*
 * Reads and writes user groups stored as rows in the policyidentity table that also have a row in
 * identitygroup, with membership held in identitygroup_identity. Every find query is built from a
 * shared select prefix, then a where clause, then a closing group-by, so each returned Group
 * carries a count of its live members. Rows become Group objects through the row mapper created
 * when the domain DAO is injected, and getRowMapper returns null until setDomainDao has been
 * called. Writes run on the local executor inside a writable transaction and hand back futures.
 */
package com.selvirio.stratusphere.dao.user.group.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.user.group.UserGroupDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.model.user.group.Group;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * JDBC Implementation
 */
public class JdbcUserGroupDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Group> implements UserGroupDao {
    
    /**
     * Selects one row per group. The left outer joins keep groups that have no members, and
     * count(distinct uid.id) counts only membership links and member identities whose delete_time
     * is null, so a group without live members reports 0. The column aliases match the names
     * UserGroupRowMapper reads.
     */
    private static final String COMMON_FIND_PREFIX = "select pi.id, pi.name, pi.creation_time as creationTime, " +
        "pi.update_time as updateTime, pi.delete_time as deleteTime, pi.domainid as domainId, " + 
        "pi.dn, count(distinct uid.id) as memberCount " +
        "from tnt_config.policyidentity pi "+
        "join tnt_config.identitygroup ig on (ig.id = pi.id) " +
        "left outer join tnt_config.identitygroup_identity igi on (pi.id = igi.groupid and igi.delete_time is null) " +
        "left outer join tnt_config.policyidentity uid on (igi.uid = uid.id and uid.delete_time is null) ";
    /**
     * The group by is needed because of the count aggregate in the prefix. Each find query must
     * put its where clause between the prefix and this suffix, and put any order by, offset or
     * limit after it.
     */
    private static final String COMMON_FIND_SUFFIX = " group by pi.id";
    /**
     * Counts distinct identities that have an identitygroup row, so only groups are counted;
     * callers append their own where clause.
     */
    private static final String COMMON_COUNT_PREFIX = "select count(distinct(pi.id)) from tnt_config.policyidentity pi "+
        "join tnt_config.identitygroup ig on (ig.id = pi.id)";
    
    /**
     * Returned to the base class through getTableNames.
     */
    private static final Set<String> TABLE_NAMES = Sets.newHashSet(
            "tnt_config.policyidentity",
            "tnt_config.identitygroup"
        );

    /**
     * Stays null until setDomainDao creates it.
     */
    private RowMapper<Group> userGroupRowMapper;
    private DomainDao domainDao;
    
    public DomainDao getDomainDao() {
      return domainDao;
    }

    
    public void setDomainDao(DomainDao domainDao) {
      this.domainDao = domainDao;
      // Replacing the domain DAO also replaces the row mapper, so owners are always resolved
      // through the DAO set most recently.
      this.userGroupRowMapper = new UserGroupRowMapper(this.domainDao);
    }


    @Override
    protected RowMapper<Group> getRowMapper() {
      return this.userGroupRowMapper;
    }
    
    @Override
    protected Set<String> getTableNames() {
        return TABLE_NAMES;
    }
    
    @Override
    protected String getByIdQuery() {
        // Leaves out groups whose delete_time is set.
        return COMMON_FIND_PREFIX + " where pi.id = ? and pi.delete_time is null" + COMMON_FIND_SUFFIX;
    }
    
    @Override
    public ListenableFuture<Group> getById(Integer id, boolean includeDeleted) throws DataAccessException {
        // With includeDeleted, the delete_time filter is dropped and the query runs directly.
        // Otherwise the base getById uses getByIdQuery, which keeps the filter.
        return includeDeleted ? get(COMMON_FIND_PREFIX + " where pi.id = ?" + COMMON_FIND_SUFFIX, new Object[] {id}, new int[] {Types.INTEGER}) : getById(id);
    }

    @Override
    public ListenableFuture<Integer> getCount(boolean includeDeleted) throws DataAccessException {
        // A null match adds no name filter.
        return getCount(includeDeleted, null);
    }    
    
    @Override
    public ListenableFuture<Integer> getCount(boolean includeDeleted, String match) throws DataAccessException {
        // Criteria are collected without the WHERE keyword, which is added only when they are
        // non-empty. For example, includeDeleted false and match "ab" give WHERE pi.delete_time is
        // null and pi.name ilike ? with the argument %ab%. With includeDeleted true and an empty
        // match, args and argTypes stay null and all groups are counted.
        StringBuilder criteria = new StringBuilder();
        Object[] args = null;
        int[] argTypes = null;
        
        if (!includeDeleted) {
          criteria.append("pi.delete_time is null");
        }
        
        if (StringUtils.isNotEmpty(match)) {
          if (criteria.length() > 0) criteria.append(" and ");
          criteria.append("pi.name ilike ?");
          // LIKE special characters in match are escaped before the text is wrapped in %, so the
          // user's text is matched as a case-insensitive substring.
          args = new Object[] {"%" + escapeLikeSpecialCharacters(match) + "%"};
          argTypes = new int[] {Types.VARCHAR};
        }
        
        return super.count(COMMON_COUNT_PREFIX + (criteria.length() > 0 ? " WHERE " + criteria : ""), args, argTypes);
    }

    
    @Override
    public ListenableFuture<Integer> getCountByDomainId(boolean includeDeleted, int domainId) throws DataAccessException {
        // Always filters on the domain id. includeDeleted decides whether soft-deleted groups are
        // counted as well.
        return super.count(COMMON_COUNT_PREFIX + (!includeDeleted ? " where pi.delete_time is null and" : "where") +
            " pi.domainid = ?", new Object[] {domainId}, new int[] {Types.INTEGER});
    }
    
    /**
     * Maps a caller-supplied sort field to a fixed column name, so only listed columns reach the
     * order by clause. Only "name" is accepted, in any letter case; any other value throws
     * IllegalArgumentException, and a null field throws NullPointerException from toLowerCase.
     */
    private String validateField(String field) {
        String validatedField = null;
        
        switch (field.toLowerCase()) {
        case "name":
          validatedField = "pi.name";
          break;
        default:
          throw new IllegalArgumentException("Unsupported field: " + field);
        }
        
        return validatedField;
    }
    
    @Override
    public ListenableFuture<List<Group>> getAll(String orderBy, boolean includeDeleted, int startAt, int limit, String match) throws DataAccessException {
      List<Object> args = new ArrayList<>();
      List<Integer> argTypes = new ArrayList<>();
        
      // The delete filter, when used, adds the where keyword itself, and otherwise the match
      // branch adds it, so the clause is well formed in either case.
      StringBuilder query = new StringBuilder(COMMON_FIND_PREFIX);
      StringBuilder where = new StringBuilder();
        
      if (!includeDeleted) {
        where.append(" where pi.delete_time is null");
      }
      
      if (StringUtils.isNotEmpty(match)) {
        if (where.length() > 0) where.append(" and ");
        else where.append(" where ");
        args.add("%" + escapeLikeSpecialCharacters(match) + "%");
        argTypes.add(Types.VARCHAR);
        where.append("pi.name ilike ?");
      }
      
      query.append(where);
      query.append(COMMON_FIND_SUFFIX);
           
      // Sorting and paging come after the group by. For example, startAt 20 and limit 10 append
      // offset 20 limit 10, while zero or negative values leave that part out. Without orderBy,
      // the row order is whatever the database returns.
      if (StringUtils.isNotEmpty(orderBy)) query.append(" order by " + validateField(orderBy));
      if (startAt > 0) query.append(" offset " + Integer.toString(startAt));
      if (limit > 0) query.append(" limit " + Integer.toString(limit));
         
      // The boxed type list is unboxed into the int[] the base class takes. With no match, both
      // arrays are empty.
      return super.getAll(query.toString(), args.toArray(), ArrayUtils.toPrimitive(argTypes.toArray(new Integer[] {})));
    }
    
    @Override
    public ListenableFuture<List<Group>> getByName(String name) throws DataAccessException {
      // No % wildcards are added, so after escaping this is a case-insensitive exact-name match
      // across all domains, returning every live group with that name.
      return getAll(COMMON_FIND_PREFIX + " where pi.name ilike ? and pi.delete_time is null" + COMMON_FIND_SUFFIX, new Object[] {escapeLikeSpecialCharacters(name)}, new int[] {Types.VARCHAR});
    }
    
    @Override
    public ListenableFuture<Group> getByName(String name, Domain domain) throws DataAccessException {
        // Same case-insensitive exact-name match, limited to one domain and returning a single
        // group. domain must not be null, since its id is read here on the caller's thread.
        return get(COMMON_FIND_PREFIX + 
                " where pi.name ilike ? and pi.domainid = ? and pi.delete_time is null" + COMMON_FIND_SUFFIX, 
                new Object[]{escapeLikeSpecialCharacters(name), domain.getId()}, new int[] {Types.VARCHAR, Types.INTEGER});
    }


    @Override
    public ListenableFuture<Group> save(Group group) throws DataAccessException {
        // After validateId, a positive id means an existing group and goes to the update path,
        // which throws. A null or non-positive id is treated as a new group.
        Integer groupId = validateId(group.getId());
        
        if (groupId != null && groupId > 0) {
            throw new UnsupportedOperationException("update() not implemented yet");
        } else {
            return insert(group);
        }
    }
    
    /**
     * The checks run on the caller's thread before any work is submitted, so bad input throws at
     * once instead of failing the future. The owner id comes from getOwnerId, while the null check
     * is made on getOwner.
     */
    private ListenableFuture<Group> insert(Group group) throws DataAccessException {
        Integer groupId = validateId(group.getId());
        Integer ownerId = validateId(group.getOwnerId());
        
       
        if (groupId != null && groupId > 0) {
            throw new IllegalArgumentException("Group already has a valid ID");
        } else if (group.getOwner() == null) {
            throw new IllegalArgumentException("Group does not have an owning Domain");
        } else {
            return getLocalListeningExecutorService().submit(new Callable<Group>() {
                @Override
                public Group call() throws Exception {
                    return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Group>() {
                        @Override
                        public Group doInTransaction(TransactionStatus ts) {
                            // The creation time must be set before the insert, because the same
                            // value is used below to find the new row's id.
                            if (group.getCreationTime() == null) {
                                group.setCreationTime(new Date());
                            }
                            
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Inserting group with name {} in domain {}, created {}",
                                        new Object[] {
                                            group.getName(),
                                            group.getOwner() != null ? group.getOwner().getName() : null,
                                            group.getCreationTime()
                                        });
                            }
                            
                            // policy identity type 2 marks the identity as a group
                            getJdbcTemplate(false).update("insert into tnt_config.policyidentity (creation_time, " +
                                "name, domainid, type) values (?, ?, ?, ?)", new Object[] {
                                        group.getCreationTime(),
                                        group.getName(),
                                        ownerId,
                                        2
                                    }, new int[] {
                                        Types.TIMESTAMP,
                                        Types.VARCHAR,
                                        Types.INTEGER,
                                        Types.INTEGER
                                    });
                            
                            // The new id is found by matching the creation time, name, domain and
                            // type of the row just inserted. queryForObject expects exactly one
                            // matching row.
                            Integer id = getJdbcTemplate(false).queryForObject("select id from tnt_config.policyidentity where "
                                + "creation_time = ? and name = ? and domainid = ? and type = ?",
                                new Object[] {
                                    group.getCreationTime(),
                                    group.getName(),
                                    ownerId,
                                    2
                                }, new int[] {
                                    Types.TIMESTAMP,
                                    Types.VARCHAR,
                                    Types.INTEGER,
                                    Types.INTEGER
                                }, Integer.class);
                            
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("New group has id of: " + id);
                            }
                            
                            group.setId(id);
                            
                            // The identitygroup row with the same id is what makes the identity
                            // appear in this class's queries, since every one of them joins on it.
                            getJdbcTemplate(false).update("insert into tnt_config.identitygroup (id) values (?)", new Object[] {id}, new int[] {Types.INTEGER});
                            
                            // The stored group is read back through getById and its future is
                            // resolved here, so the result carries the member count and owner as
                            // loaded from the database.
                            return getFutureValue(getById(id));
                        }   
                    });
                    
                }
            });
        }
    }
    
    /**
     * Returns the ids of the group's live members. It must run while transaction synchronization
     * is active and throws IllegalStateException otherwise. Duplicate membership rows collapse to
     * a single id in the set.
     */
    private Set<Integer> getGroupMemberIdSet(final Group group) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            throw new IllegalStateException("getGroupmemberIdSet called outside transaction");
        }
        
        final List<Integer> userIdList = getJdbcTemplate(true).query("select uid from tnt_config.identitygroup_identity where groupid = ? and delete_time is null",
                new Object[] {group.getId()},
                new int [] {Types.INTEGER},
                new RowMapper<Integer>() {

                    @Override
                    public Integer mapRow(ResultSet rs, int i) throws SQLException {
                        return rs.getInt(1);
                    }   
        });
        
        return new HashSet<>(userIdList);
    }
    

    @Override
    public ListenableFuture<List<Group>> getGroups(Integer userId) throws DataAccessException {
        if (getLog().isTraceEnabled()) {
            getLog().trace("Retrieving groups for user: " + userId);
        }
        
        // Finds live groups that the user has a live membership link to.
        return super.getAll(COMMON_FIND_PREFIX + " where pi.id in (select groupid from tnt_config.identitygroup_identity where uid = ? and delete_time is null) and pi.delete_time is null" 
                + COMMON_FIND_SUFFIX, new Object[]{userId}, new int[] {Types.INTEGER});
        
    }
    
    
    @Override
    public ListenableFuture<Set<User>> addMembers(final Group group, final User... users) throws DataAccessException {
        // The null checks run before anything is submitted, so they throw straight to the caller.
        if (group == null) {
            throw new IllegalArgumentException("Group must be defined");
        } else if (users == null) {
            throw new IllegalArgumentException("Users must be defined");
        } else {
            // The group id is taken on the caller's thread and used for every inserted row.
            final Integer groupId = validateId(group.getId());
            
            return getLocalListeningExecutorService().submit(new Callable<Set<User>>() {
                @Override
                public Set<User> call() throws Exception {
                    return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Set<User>>() {
                        @Override
                        public Set<User> doInTransaction(TransactionStatus ts) {
                            final Set<User> addedMembers = new HashSet<>(users.length); 
                            // Existing members are read in the same transaction as the insert, so
                            // users who are already present are skipped instead of inserted again.
                            final Set<Integer> userIdSet = getGroupMemberIdSet(group);
                            Integer userId = null;
                            
                            for (User user : users) {
                                userId = validateId(user.getId());
                                // Users without a positive id are logged and skipped. For example,
                                // with existing members {5} and users with ids 5, 7 and none, only
                                // user 7 is added.
                                if (userId != null && userId > 0) {
                                    if (!userIdSet.contains(user.getId())) {
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("User {} will be added to group {}", user, group);
                                        }
                                        addedMembers.add(user);
                                    } else if (getLog().isTraceEnabled()) {
                                        getLog().trace("User {} is already member of {}", user, group);
                                    }
                                } else {
                                    getLog().warn("Ignoring user {} in addMembers to group {}, user has no ID", user, group);
                                }
                            }
                            
                            if (addedMembers.size() > 0) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Adding {} users to group", addedMembers.size());
                                }
                                // The setter takes the next user from this iterator on each
                                // setValues call. It therefore depends on being called once per
                                // row, in order, for exactly getBatchSize rows, and the set must
                                // not change during the batch.
                                final Iterator<User> newUsersIt = addedMembers.iterator();
                                getJdbcTemplate(false).batchUpdate("insert into tnt_config.identitygroup_identity "
                                    + "(groupid, uid) values (?, ?)", new BatchPreparedStatementSetter() {
    
                                        @Override
                                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                                            ps.setInt(1, groupId);
                                            ps.setInt(2, validateId(newUsersIt.next().getId()));
                                        }
    
                                        @Override
                                        public int getBatchSize() {
                                            return addedMembers.size();
                                        }
                                });
                            }
                            
                            // Holds only the users that were inserted, so it is empty when every
                            // user was already a member or had no id.
                            return addedMembers;
                        }
                    });
                }
            });
        }
    }

    @Override
    public ListenableFuture<Set<User>> removeMembers(Group group, User... users) throws DataAccessException {
        return null;
    }

    @Override
    public ListenableFuture<User> removeMemberByUserId(Group group, Integer userId) throws DataAccessException {
        return null;
    }

}
