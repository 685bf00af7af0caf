/*
 * Turns one row of the group find queries into a Group, reading the aliased columns and loading
 * the owning domain through the domain DAO.
 */
package com.selvirio.stratusphere.dao.user.group.impl.jdbc;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.group.Group;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import org.springframework.jdbc.core.RowMapper;

public class UserGroupRowMapper implements RowMapper<Group> {
  
  private final DomainDao domainDao;

  public UserGroupRowMapper(DomainDao domainDao) {
    this.domainDao = domainDao;
  }
  
  @Override
  public Group mapRow(ResultSet rs, int i) throws SQLException {
    int domainId = rs.getInt("domainId");
    ListenableFuture<Domain> domain = null;
    
    // getInt returns 0 for a SQL NULL, so a group without a domain gets no owner. Otherwise the
    // domain lookup starts before the other columns are read.
    if (domainId > 0) domain = this.domainDao.getById(domainId);
    
    Group group = new Group();
    group.setId(rs.getInt("id"));
    group.setName(rs.getString("name"));
    group.setCreationTime(rs.getTimestamp("creationTime"));
    group.setUpdateTime(rs.getTimestamp("updateTime"));
    group.setDeleteTime(rs.getTimestamp("deleteTime"));
    
    // Blocks until the domain has loaded. An interruption or a failed lookup is rethrown as
    // SQLException, which fails the whole query.
    if (domain != null) try {
      group.setOwner(domain.get());
    } catch (InterruptedException | ExecutionException e) {
        throw new SQLException("Error fetching group domain", e);
    }
    
    group.setMemberCount(rs.getInt("memberCount"));
    group.setDistinguishedName(rs.getString("dn"));
    
    return group;
  }   
  
}
