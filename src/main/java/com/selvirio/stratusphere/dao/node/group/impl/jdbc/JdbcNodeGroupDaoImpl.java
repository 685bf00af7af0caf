/*
 * Reads and writes node groups, each stored as a tnt_config.policynode row paired with a
 * tnt_config.nodegroup row of the same id, with membership kept in tnt_config.nodegroup_node. The
 * find queries share a prefix that joins live membership rows and live member nodes and groups by
 * group id to yield a member count, and NodeGroupRowMapper turns each row into a Group. save and
 * addMembers run on the local listening executor inside a writable transaction and return futures,
 * while getMembers uses a read-only one. The three DAO setters must be called before use, because
 * the row mapper and getMembers use them.
 */
package com.selvirio.stratusphere.dao.node.group.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.impl.jdbc.AbstractIntegerIdentifiableJdbcDaoImpl;
import com.selvirio.stratusphere.dao.node.NodeDao;
import com.selvirio.stratusphere.dao.node.group.NodeGroupDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.group.Group;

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
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class JdbcNodeGroupDaoImpl extends AbstractIntegerIdentifiableJdbcDaoImpl<Group> implements NodeGroupDao {
  /**
   * The membership joins are left outer joins with the delete_time filters inside the ON clauses,
   * so groups with no live members still appear with memberCount 0. COMMON_FIND_SUFFIX's group by
   * is required because of the count aggregate.
   */
  private static final String COMMON_FIND_PREFIX = "select pn.id, pn.name, pn.creation_time as creationTime, pn.update_time as updateTime, pn.delete_time as deleteTime, pn.domainid, pn.dn, pn.vmsid as virtualManagementSystemId, count(distinct nid.id) as memberCount from tnt_config.policynode pn join tnt_config.nodegroup ng on (ng.id = pn.id) left outer join tnt_config.nodegroup_node ngn on (ng.id = ngn.nodegroupid and ngn.delete_time is null)left outer join tnt_config.policynode nid on (nid.id = ngn.nodeid and nid.delete_time is null)";
  private static final String COMMON_FIND_SUFFIX = " group by pn.id";
  /**
   * Counts distinct group ids without joining membership; getCount appends its WHERE clause, which
   * may refer to the alias ng.
   */
  private static final String COMMON_COUNT_PREFIX = "select count(distinct(pn.id)) from tnt_config.policynode pn join tnt_config.nodegroup ng on (ng.id = pn.id)";
  private static final Set<String> TABLE_NAMES = Sets.newHashSet("tnt_config.policynode", "tnt_config.nodegroup");
  /**
   * Maps sort keys accepted by getAll to columns, so caller text is never appended to the SQL as
   * is; NAME is the only key.
   */
  private enum SortField {
    NAME("pn.name");
    
    String column;
    
    SortField(String column) {
      this.column = column;
    }
    
    public String getColumn() {
      return column;
    }
  }
  /**
   * Set through the setters below and null until then; getRowMapper passes the first two to every
   * new NodeGroupRowMapper.
   */
  private VirtualManagementSystemDao virtualManagementSystemDao;
  private DomainDao domainDao;
  private NodeDao nodeDao;

  /**
   * @return the virtualManagementSystemDao
   */
  public VirtualManagementSystemDao getVirtualManagementSystemDao() {
    return virtualManagementSystemDao;
  }

  /**
   * @param virtualManagementSystemDao the virtualManagementSystemDao to set
   */
  public void setVirtualManagementSystemDao(final VirtualManagementSystemDao virtualManagementSystemDao) {
    this.virtualManagementSystemDao = virtualManagementSystemDao;
  }

  /**
   * @return the domainDao
   */
  public DomainDao getDomainDao() {
    return domainDao;
  }

  /**
   * @param domainDao the domainDao to set
   */
  public void setDomainDao(final DomainDao domainDao) {
    this.domainDao = domainDao;
  }

  /**
   * @return the nodeDao
   */
  public NodeDao getNodeDao() {
    return nodeDao;
  }

  /**
   * @param nodeDao the nodeDao to set
   */
  public void setNodeDao(final NodeDao nodeDao) {
    this.nodeDao = nodeDao;
  }

  @Override
  protected String getByIdQuery() {
    // Groups with delete_time set are not matched by id.
    return COMMON_FIND_PREFIX+" where pn.id = ? and pn.delete_time is null"+COMMON_FIND_SUFFIX;
  }

  @Override
  protected RowMapper<Group> getRowMapper() {
    // A new mapper for each call means its VMS and domain lookup caches live only for one query's
    // rows.
    return new NodeGroupRowMapper(getVirtualManagementSystemDao(), getDomainDao());
  }

  @Override
  protected Set<String> getTableNames() {
    return TABLE_NAMES;
  }

  @Override
  public ListenableFuture<List<Group>> getByName(final String name) throws DataAccessException {
    // The name is escaped and not wrapped in %, so this is a case-insensitive exact match: "web_1"
    // matches "WEB_1" but not "web11". A list is returned because names are not unique here.
    return getAll(COMMON_FIND_PREFIX+" where pn.name ilike ? and pn.delete_time is null"+COMMON_FIND_SUFFIX, new Object[]{escapeLikeSpecialCharacters(name)}, new int[]{Types.VARCHAR});
  }

  @Override
  public ListenableFuture<Group> save(final Group group) throws DataAccessException {
    final Integer groupId = this.validateId(group.getId());
    final Integer ownerId = this.validateId(group.getOwnerId());
    // A positive id means an existing group, which is rejected; a null or non-positive id means
    // insert.
    if (null != groupId && groupId > 0) {
      throw new UnsupportedOperationException("Update not supported yet");
    } else {
      // insert
      return this.getLocalListeningExecutorService().submit(new Callable<Group>() {
        @Override
        public Group call() throws Exception {
          return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Group>() {
            @Override
            public Group doInTransaction(final TransactionStatus ts) {
              // The creation time must be set before the insert, because the id lookup below keys
              // on it.
              if (null == group.getCreationTime()) {
                // default creation time
                group.setCreationTime(new Date());
              }
              
              if (getLog().isTraceEnabled()) {
                getLog().trace("Inserting group with name {} in VMS {}, created {}", group.getName(), group.getOwner() != null ? group.getOwner().getName() : null, group.getCreationTime());
              }
              
              // The literal type 5 must stay equal to the one used in the id lookup that follows;
              // driver_options is copied from the global default in the same statement.
              getJdbcTemplate(false).update("insert into tnt_config.policynode (creation_time, name, vmsid, type, status, driver_options) values (?, ?, ?, ?, ?, (select default_driver_options from tnt_config.globaloptions))",
                      new Object[]{group.getCreationTime(), group.getName(), ownerId, 5, 0},
                      new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER}
              );

              // The new id is found again by creation time, name, type and owner; a null owner
              // needs "vmsid is null" because "= ?" never matches null. If two such rows share all
              // four values, queryForObject gets more than one row and throws.
              Integer id = getJdbcTemplate(false).queryForObject("select id from tnt_config.policynode where creation_time = ? and name = ? and type = ?"
                  +(ownerId != null ? " and vmsid = ? " : " and vmsid is null"),
                  ownerId != null ? new Object[]{group.getCreationTime(), group.getName(), ownerId, 5} : new Object[]{group.getCreationTime(), group.getName(), 5},
                  ownerId != null ? new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER, Types.INTEGER} : new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.INTEGER}, 
                  Integer.class);
              
              if (getLog().isTraceEnabled()) {
                getLog().trace("New group has id of: " + id);
              }
              
              // set the id of the group
              group.setId(id);

              // now insert the node group
              getJdbcTemplate(false).update("insert into tnt_config.nodegroup (id) values (?)", new Object[]{id}, new int[]{Types.INTEGER});
              
              // Waits for a fresh read, so the returned Group carries memberCount and the resolved
              // owner and domain rather than just the inserted fields.
              return getFutureValue(getById(id));
            }
          });
        }
      });
    }
  }

  /**
   * Get the member node id set of this group. Must not be called outside of
   * a transaction; it is assumed to be in a transaction somewhere higher up in the 
   * code, but could be for both a read-only or a writeable transaction, so the
   * method of whatever called this function must make that determination (for
   * instance if this was called in an add method then we have a readwrite
   * permission so addMembers shall make the determination but a getMembers
   * method will always retrieve only with read-only).
   * 
   * @param group the group to check
   * @return the set (possibly empty) of member ids
   * @throws IllegalStateException if this is called outside of a transaction
   * @throws DataAccessException on error
   */
  private Set<Integer> getGroupMemberIdSet(final Group group) {
    final Integer groupId = this.validateId(group.getId());
    
    // Callers must already be inside a transaction such as those opened by getMembers and
    // addMembers.
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      throw new IllegalStateException("getGroupmemberIdSet called outside transaction");
    }
    
    // transaction in progress, get the members of the group
    List<Integer> memberIdList = getJdbcTemplate(true).query("select nodeid from tnt_config.nodegroup_node where nodegroupid = ? and delete_time is null", new Object[]{groupId}, new int[]{Types.INTEGER}, new RowMapper<Integer>() {
      @Override
      public Integer mapRow(final ResultSet rs, final int i) throws SQLException {
        return rs.getInt(1);
      }
    });
    
    // Duplicate nodeid rows collapse into one id.
    return new HashSet<>(memberIdList);
  }

  @Override
  public ListenableFuture<Set<Machine>> getMembers(final Group group) throws DataAccessException {
    if (getLog().isTraceEnabled()) {
      getLog().trace("Retrieving members for group: " + group);
    }
    
    return this.getLocalListeningExecutorService().submit(new Callable<Set<Machine>>() {
      @Override
      public Set<Machine> call() throws Exception {
        return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Set<Machine>>() {
          @Override
          public Set<Machine> doInTransaction(final TransactionStatus ts) {            
            // Fetches member ids, then loads each Machine one at a time and waits for each.
            final Set<Integer> nodeIdSet = getGroupMemberIdSet(group);
            final Set<Machine> nodeSet = new HashSet<>(nodeIdSet.size());
            for (final Integer nodeId : nodeIdSet) {
              try {
                // A failed lookup is logged and skipped, so the result can be smaller than the id
                // set.
                nodeSet.add(getNodeDao().getById(nodeId).get());
              } catch (InterruptedException | ExecutionException e) {
                getLog().warn("Failed to retrieve user "+nodeId+" by id", e);
              }
            }
            
            return nodeSet;
          }
        });
      }
    });
  }

  @Override
  public ListenableFuture<Set<Machine>> addMembers(final Group group, final Machine ... machines) throws DataAccessException {
    // Null arguments and the group id are checked on the caller's thread, so these errors are
    // thrown directly rather than through the future.
    if (null == group) {
      throw new IllegalArgumentException("Group must be defined");
    } else if (null == machines) {
      throw new IllegalArgumentException("Machines must be defined");
    }
    
    final Integer groupId = this.validateId(group.getId());
    return this.getLocalListeningExecutorService().submit(new Callable<Set<Machine>>() {
      @Override
      public Set<Machine> call() throws Exception {        
        return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Set<Machine>>() {
          @Override
          public Set<Machine> doInTransaction(final TransactionStatus ts) {
            final Set<Machine> addedMembers = new HashSet<>(machines.length);
            
            // ensure the machines aren't already in the group
            final Set<Integer> nodeIdSet = getGroupMemberIdSet(group);
            for (final Machine machine : machines) {
              final Integer machineId = validateId(machine.getId());
              
              // Machines with non-positive ids are logged and skipped, not inserted.
              if (machineId > 0) {
                if (!nodeIdSet.contains(machineId)) {
                  if (getLog().isTraceEnabled()) {
                    getLog().trace("Machine {} will be added to group {}", machine, group);
                  }
                  
                  addedMembers.add(machine);
                } else {
                  if (getLog().isTraceEnabled()) {
                    getLog().trace("Machine {} is already member of {}", machine, group);
                  }
                }
              } else {
                getLog().warn("Ignoring user {} in addMembers to group {}, user has no ID", machine, group);
              }
            }
            
            // No batch is sent when every machine was already a member or was skipped.
            if (addedMembers.size() > 0) {
              if (getLog().isTraceEnabled()) {
                getLog().trace("Adding {} machines to group", addedMembers.size());
              }
              
              // The iterator is shared with setValues, which relies on batchUpdate calling it once
              // per index in order 0..size-1; getBatchSize returns the same size, so each added
              // machine is consumed exactly once.
              final Iterator<Machine> newMachinesIt = addedMembers.iterator();
              getJdbcTemplate(false).batchUpdate("insert into tnt_config.nodegroup_node (nodegroupid, nodeid) values (?, ?)", new BatchPreparedStatementSetter() {
                @Override
                public void setValues(final PreparedStatement ps, final int i) throws SQLException {
                  ps.setInt(1, groupId);
                  ps.setInt(2, validateId(newMachinesIt.next().getId()));
                }
                
                @Override
                public int getBatchSize() {
                  return addedMembers.size();
                }
              });
            }
            
            // Only newly inserted machines are returned, not those already in the group.
            return addedMembers;
          }
        });
      }
    });
  }

  @Override
  public ListenableFuture<Integer> getCount(final boolean includeDeleted) throws DataAccessException {
    // Counts groups with no name filter and with empty groups included.
    return getCount(includeDeleted, null, false);
  }

  @Override
  public ListenableFuture<Integer> getCount(boolean includeDeleted, String match, boolean excludeEmpty) throws DataAccessException {
    final StringBuilder criteria = new StringBuilder();
    Object[] args = null;
    int[] argTypes = null;
    
    if (!includeDeleted) {
      criteria.append("pn.delete_time is null");
    }
    
    if (excludeEmpty) {
      // Non-empty means at least one live membership row; deletion of the member node itself is
      // not checked.
      criteria.append(criteria.length() > 0 ? " and " : "").append("exists (select 1 from tnt_config.nodegroup_node ngn where ngn.nodegroupid = ng.id and ngn.delete_time is null)");
    }
    
    if (StringUtils.isNotEmpty(match)) {
      if (criteria.length() > 0) {
        criteria.append(" and ");
      }
      
      criteria.append("pn.name ilike ?");
      
      // The match is escaped and wrapped in %, making a case-insensitive substring test: "db"
      // matches "prod-DB-1".
      args = new Object[]{"%"+escapeLikeSpecialCharacters(match)+"%"};
      argTypes = new int[]{Types.VARCHAR};
    }
    
    // WHERE is added only when some criterion was built; args and argTypes stay null when there is
    // no match.
    return super.count(COMMON_COUNT_PREFIX+(criteria.length() > 0 ? " WHERE "+criteria : ""), args, argTypes);
  }
  
  /**
   * Takes a field specified by the service and ties it to a DAO field.
   */
  private String validateField(final String field) {
    // "name" becomes NAME and yields "pn.name"; any other key makes valueOf throw
    // IllegalArgumentException.
    return SortField.valueOf(field.toUpperCase()).getColumn();
  }

  @Override
  public ListenableFuture<List<Group>> getAll(final String orderBy, final boolean includeDeleted, final int startAt, final int limit, final String match, boolean excludeEmpty) throws DataAccessException {
    final List<Object> args = new ArrayList<>();
    final List<Integer> argTypes = new ArrayList<>();
    
    final StringBuilder query = new StringBuilder(COMMON_FIND_PREFIX);
    final StringBuilder whereClause = new StringBuilder();
    StringBuilder having = new StringBuilder();
    
    if (!includeDeleted || StringUtils.isNotEmpty(match)) {
      if (!includeDeleted) {
        whereClause.append(" pn.delete_time is null");
      }
      
      if (StringUtils.isNotEmpty(match)) {
        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }

        whereClause.append(" pn.name ilike ?");
        args.add("%"+escapeLikeSpecialCharacters(match)+"%");
        argTypes.add(Types.VARCHAR);
      }
    }

    if (whereClause.length() > 0) {
      query.append(" where ").append(whereClause);
    }
    
    query.append(COMMON_FIND_SUFFIX);
    
    // HAVING must come after the group by suffix; it counts distinct live membership rows,
    // matching getCount's exists test.
    if (excludeEmpty) {
      having.append("count(distinct ngn.nodeid) > 0");
    }
    
    if (having.length() > 0) {
      query.append(" HAVING " + having);
    }
    
    // Paging without an order is rejected. Example: orderBy "name", startAt 20, limit 10 appends "
    // order by pn.name offset 20 limit 10".
    if (StringUtils.isNotEmpty(orderBy) || startAt > 0 || limit > 0) {
      if (StringUtils.isEmpty(orderBy)) {
        throw new IllegalArgumentException("offset or limit specified without order, behavior unpredictable");
      }
              
      query.append(" order by ").append(validateField(orderBy));
    }
    
    if (startAt > 0) {
      query.append(" offset ").append(startAt);
    }
    
    if (limit > 0) {
      query.append(" limit ").append(limit);
    }
    
    // The parameter lists become arrays, which are empty when there is no match.
    return super.getAll(query.toString(), args.toArray(), ArrayUtils.toPrimitive(argTypes.toArray(new Integer[0])));
  }
}
