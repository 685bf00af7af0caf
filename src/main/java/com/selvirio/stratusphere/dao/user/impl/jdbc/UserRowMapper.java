/*
 * Maps one JDBC result row to a User, including its owner domain, its role and a merged permission
 * set. Domain lookups go through a per-instance cache keyed by domain id that holds the futures
 * returned by DomainDao, so rows sharing a domain reuse one lookup. The user, role and group
 * permission definition strings from the row are parsed and combined into the user's final
 * permissions. The cache is the only state kept between calls to mapRow.
 */
package com.selvirio.stratusphere.dao.user.impl.jdbc;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.objectbase.AbstractLoggingObject;
import com.selvirio.stratusphere.dao.domain.DomainDao;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.Permission;
import com.selvirio.stratusphere.model.user.Role;
import com.selvirio.stratusphere.model.user.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class UserRowMapper extends AbstractLoggingObject implements RowMapper<User> {

    private final DomainDao domainDao;

    /**
     * Values are the futures themselves, created on first request by DomainDao.getById; no size or
     * expiry limit is set, so entries live as long as this mapper.
     */
    private final LoadingCache<Integer, ListenableFuture<Domain>> domainCache = CacheBuilder.newBuilder()
                                                                                            .build(new CacheLoader<Integer, ListenableFuture<Domain>>() {
                                                                                                @Override
                                                                                                public ListenableFuture<Domain> load(Integer id) throws Exception {
                                                                                                    return domainDao.getById(id);
                                                                                                }
                                                                                            });

    public UserRowMapper(final DomainDao domainDao) {
        this.domainDao = domainDao;
    }

    @Override
    public User mapRow(ResultSet rs, int rowNum) throws SQLException {
        int domainId = rs.getInt("domainId");
        ListenableFuture<Domain> domain = null;
        // getInt returns 0 for SQL NULL, so a missing domainId and a zero id both mean no owner
        // and skip the lookup.
        if (domainId > 0) {
            try {
                domain = domainCache.get(domainId);
            } catch (ExecutionException e) {
                // A failed cache load is only logged; the user is still built, just without an
                // owner.
                this.getLog().warn("Failed to load associated domain: {}", domainId, e);
            }
        }
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setName(rs.getString("name"));
        user.setCreationTime(rs.getTimestamp("creationTime"));
        user.setUpdateTime(rs.getTimestamp("updateTime"));
        user.setDeleteTime(rs.getTimestamp("deleteTime"));
        // getObject with a cast keeps SQL NULL as null, whereas getInt would turn it into 0.
        user.setLastLoginNodeId((Integer) rs.getObject("last_login_node"));
        user.setLastLoginTime(rs.getTimestamp("last_login_time"));
        user.setLastSeenNodeId((Integer) rs.getObject("last_seen_node"));
        user.setLastSeenTime(rs.getTimestamp("last_seen_time"));
        user.setFailedLoginCount(rs.getInt("failed_login_count"));
        user.setLastFailedLoginTime(rs.getTimestamp("last_failed_login_time"));

        if (domain != null) {
            try {
                // get blocks until the domain lookup completes; a lookup failure here becomes a
                // SQLException and aborts mapping of this row.
                user.setOwner(domain.get());
            } catch (InterruptedException | ExecutionException e) {
                throw new SQLException("Error fetching user domain", e);
            }
        }

        // Identity-based, so two Permission objects are kept apart unless they are the same
        // reference.
        Set<Permission> allUserPermissions = Sets.newIdentityHashSet();

        user.setDistinguishedName(rs.getString("dn"));

        user.setStatus(rs.getInt("status"));

        String perms = rs.getString("user_perms");
        // Null and empty strings are both skipped, so a user with no direct permissions adds
        // nothing.
        if (StringUtils.isNotEmpty(perms)) {
            allUserPermissions.addAll(Permission.toSet(Permission.fromPermissionCollectionDefinition(perms)));
        }

        // User role--the role they are assigned to.
        Role role = new Role();
        // A Role is always attached, even when the row has no role; then its id is 0 and its name
        // may be null.
        role.setId(rs.getInt("role_id"));
        role.setName(rs.getString("role_name"));

        perms = rs.getString("role_perms");
        if (StringUtils.isNotEmpty(perms)) {
            role.setPermissions(Permission.toSet(Permission.fromPermissionCollectionDefinition(perms)));

            if (role.getPermissions() != null && !role.getPermissions().isEmpty()) {
                allUserPermissions.addAll(role.getPermissions());
            }
        }

        user.setRole(role);

        String groupPerms = rs.getString("group_perms");
        if (getLog().isTraceEnabled()) {
            getLog().trace("Group perms are: {}", groupPerms);
        }

        if (StringUtils.isNotEmpty(groupPerms)) {
            allUserPermissions.addAll(Permission.toSet(Permission.fromPermissionCollectionDefinition(groupPerms)));
        }

        // The identity set is passed through Permission.toCollection and Permission.toSet before
        // being stored on the user.
        user.setPermissions(Permission.toSet(Permission.toCollection(allUserPermissions)));


        if (this.getLog().isTraceEnabled()) {
            this.getLog().trace("User permission set finalized at: {}", user.getPermissions());
        }

        return user;
    }
}
