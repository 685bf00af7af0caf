package com.selvirio.stratusphere.dao.user.group;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.User;
import com.selvirio.stratusphere.model.user.group.Group;

import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;

/**
 * Every method returns a Guava ListenableFuture, so results arrive asynchronously and callers must
 * wait on or listen to the future.
 */
public interface UserGroupDao {

    /**
     * Get Group associated with id
     * @param id Integer identifier for group
     * @return Group with id equal to id argument
     * @throws DataAccessException
     */
    ListenableFuture<Group> getById(Integer id) throws DataAccessException;
    ListenableFuture<Group> getById(Integer id, boolean extended) throws DataAccessException;

    /**
     * Get count of group base on active state
     * @param active boolean determines whether active or not true or false
     * @return int count of groups stored in database
     * @throws DataAccessException
     */
    @Deprecated
    ListenableFuture<Integer> getCount(boolean active) throws DataAccessException;

    /**
     * Use this overload rather than the deprecated getCount(boolean); it also takes a filter
     * string.
     */
    ListenableFuture<Integer> getCount(boolean active, String filter) throws DataAccessException;
    ListenableFuture<Integer> getCountByDomainId(boolean active, int dId) throws DataAccessException;

    /**
     * Gets paged groups stored in database
     * @param search Optional search subject
     * @param includeDisabled determines whether to include active or inactive groups
     * @param page page number to return
     * @param pageSize size of page
     * @return List<Group> list of groups
     * @throws DataAccessException
     */
    ListenableFuture<List<Group>> getAll(String search, boolean includeDisabled, int page, int pageSize, String sortField) throws DataAccessException;
    /**
     * Gets any group whose name matches the pattern
     * @param name Name or pattern of names to search for Groups
     * @return List<Group> list of groups
     * @throws DataAccessException
     */
    ListenableFuture<List<Group>> getByName(String name) throws DataAccessException;
    /**
     * Unlike the pattern lookup above, this overload narrows by domain and yields one Group, not a
     * list.
     */
    ListenableFuture<Group> getByName(String name, Domain domain) throws DataAccessException;
    /**
     * Persists a Group
     * @param group Group to persist
     * @return The group after it has been updated to include it's sequence Data
     * @throws DataAccessException
     */
    ListenableFuture<Group> save(Group group) throws DataAccessException;

    ListenableFuture<List<Group>> getGroups(Integer userId) throws DataAccessException;

    /**
     * Adds Members to Group
     * @throws DataAccessException
     */
    ListenableFuture<Set<User>> addMembers(Group group, User... members) throws DataAccessException;

    /**
     * Members are varargs, so a call with none passes an empty array; like addMembers, the result
     * is a set of users.
     */
    ListenableFuture<Set<User>> removeMembers(Group group, User... members) throws DataAccessException;

    /**
     * Removes by user id alone and yields a single User rather than a set.
     */
    ListenableFuture<User> removeMemberByUserId(Group group, Integer userId) throws DataAccessException;
}
