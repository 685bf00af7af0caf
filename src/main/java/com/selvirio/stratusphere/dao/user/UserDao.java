/*
 * Declares the data-access contract for User records: lookups by id, name, DN, principal name and
 * group, counts, paging and saving. Every method returns a Guava ListenableFuture, so results
 * arrive asynchronously and callers either attach callbacks or block on get. Each method also
 * declares Spring's DataAccessException, which is unchecked, so callers need not catch it.
 */
package com.selvirio.stratusphere.dao.user;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;

public interface UserDao {

    ListenableFuture<Integer> getActivatedUserCount() throws DataAccessException;

    ListenableFuture<User> getById(Integer id) throws DataAccessException;

    ListenableFuture<User> getById(Integer id, boolean deleted) throws DataAccessException;

    /**
     * The wildcard return type lets an implementation return any Collection subtype. Callers can
     * read its elements as User but cannot add to it.
     */
    ListenableFuture<? extends Collection<User>> getByIds(Set<Integer> ids, boolean incInactive) throws DataAccessException;

    /**
     * Deprecated; the five-argument overload below takes the same boolean plus filter, time and
     * domain arguments.
     */
    @Deprecated
    ListenableFuture<Integer> getCount(boolean deleted) throws DataAccessException;

    ListenableFuture<Integer> getCount(boolean deleted, String filter, Long createdAfter, Long activation, Collection<Integer> domains) throws DataAccessException;

    ListenableFuture<Integer> getCountByDomainId(boolean deleted, int domainId) throws DataAccessException;

    /**
     * The Long arguments are boxed, so unlike the int ones they can be passed as null.
     */
    ListenableFuture<List<User>> getAll(String page, boolean includeDeleted, int offset, int startIndex, String filter, Long createdAfter, Long activation, Collection<Integer> domains) throws DataAccessException;

    ListenableFuture<? extends Collection<User>> getByName(String name) throws DataAccessException;

    ListenableFuture<User> getByDn(String dn) throws DataAccessException;

    ListenableFuture<User> getByPrincipalName(String name) throws DataAccessException;

    /**
     * Overloads the one-argument getByName with a Domain, and keeps the same wildcard collection
     * return type.
     */
    ListenableFuture<? extends Collection<User>> getByName(String name, Domain domain) throws DataAccessException;

    @Deprecated
    ListenableFuture<String> getPassword(User user) throws DataAccessException;

    ListenableFuture<? extends Collection<User>> getMembers(Integer groupId) throws DataAccessException;

    /**
     * Returns a User through the future rather than void, so callers receive the instance the
     * implementation yields.
     */
    ListenableFuture<User> save(User elem) throws DataAccessException;
}
