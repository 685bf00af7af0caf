/*
 * Builds a Group from one row of the node-group find query, reading columns by the aliases that
 * query defines and resolving the owning VMS and domain through their DAOs. Each instance caches
 * the lookup futures by id without bound, so rows that share a VMS or domain start one DAO call
 * each. Both lookups are started before the scalar columns are read, and their results are awaited
 * only at the end.
 */
package com.selvirio.stratusphere.dao.node.group.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.dao.vms.VirtualManagementSystemDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.node.group.Group;
import com.selvirio.stratusphere.model.vms.VirtualManagementSystem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Rowmapper that produces a node Group based on a ResultSet.
 */
public class NodeGroupRowMapper extends AbstractLoggingObject implements RowMapper<Group> {
  private final VirtualManagementSystemDao virtualManagementSystemDao;
  private final DomainDao domainDao;
  
  /**
   * Futures are cached, not values, so a lookup that fails is kept and fails again for every later
   * row with that id.
   */
  private final LoadingCache<Integer, ListenableFuture<VirtualManagementSystem>> vmsCache = CacheBuilder.newBuilder().build(new CacheLoader<Integer, ListenableFuture<VirtualManagementSystem>>() {
    @Override
    public ListenableFuture<VirtualManagementSystem> load(final Integer id) throws Exception {
      return virtualManagementSystemDao.getById(id);
    }
  });
  
  private final LoadingCache<Integer, ListenableFuture<Domain>> domainCache = CacheBuilder.newBuilder().build(new CacheLoader<Integer, ListenableFuture<Domain>>() {
    @Override
    public ListenableFuture<Domain> load(final Integer id) throws Exception {
      return domainDao.getById(id);
    }
  });
  

  /**
   * Create a new node group row mapper.
   * 
   * @param vmsDao The VMS dao to get a group's associated VMS
   * @param domainDao the domain dao to get a group's associated domain.
   */
  public NodeGroupRowMapper(final VirtualManagementSystemDao vmsDao, final DomainDao domainDao) {
    this.virtualManagementSystemDao = vmsDao;
    this.domainDao = domainDao;
  }

  @Override
  public Group mapRow(final ResultSet rs, final int i) throws SQLException {
    // Start fetching both vms and domain before waiting on either to reduce latency
    
    final Object vmsId = rs.getObject("virtualManagementSystemId");
    ListenableFuture<VirtualManagementSystem> vms = null;
    if (null != vmsId && (Integer)vmsId > 0) {
      try {
        vms = vmsCache.get((Integer)vmsId);
      } catch (ExecutionException e) {
        getLog().warn("Failed to load associated VMS: {}", vmsId, e);
      }
    }
    
    final Object domainId = rs.getObject("domainid");
    ListenableFuture<Domain> domain = null;
    if (null != domainId && (Integer)domainId > 0) {
      try {
        domain = domainCache.get((Integer)domainId);
      } catch (ExecutionException e) {
        getLog().warn("Failed to load associated domain: {}", domainId, e);
      }
    }
    
    // The scalar columns are read while the lookups may still be running.
    final Group group = new Group();
    group.setId(rs.getInt("id"));
    group.setName(rs.getString("name"));
    group.setCreationTime(rs.getTimestamp("creationTime"));
    group.setUpdateTime(rs.getTimestamp("updateTime"));
    group.setDeleteTime(rs.getTimestamp("deleteTime"));
    group.setMemberCount(rs.getInt("memberCount"));
    group.setDistinguishedName(rs.getString("dn"));
    
    // Waits for each lookup; unlike a failure to start the load, a failed lookup here aborts the
    // whole row with SQLException.
    if (null != vms) {
      try {
        group.setOwner(vms.get());
      } catch (InterruptedException | ExecutionException e) {
        throw new SQLException("Error fetching group vms", e);
      }
    }
    
    if (null != domain) {
      try {
        group.setDomain(domain.get());
      } catch (InterruptedException | ExecutionException e) {
        throw new SQLException("Error fetching group domain", e);
      }
    }
    
    return group;
  }
}
