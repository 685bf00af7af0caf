/*
 * Declares asynchronous data access for node groups and their machine members. Every method
 * returns a Guava ListenableFuture instead of a value, so callers attach callbacks or block on
 * get.
 */
package com.selvirio.stratusphere.dao.node.group;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.node.Machine;
import com.selvirio.stratusphere.model.node.group.Group;

import java.util.List;
import java.util.Set;

import org.springframework.dao.DataAccessException;

public interface NodeGroupDao {

    ListenableFuture<Group>                     getById            ( Integer id                         ) throws DataAccessException;
    /**
     * The result is a list, not a single group, so callers must handle zero or several matches for
     * one name.
     */
    ListenableFuture<List<Group>>               getByName          ( String name                        ) throws DataAccessException;

    ListenableFuture<Group>                      save              ( Group group                        ) throws DataAccessException;

    ListenableFuture<Set<Machine>>          getMembers             ( Group group                        ) throws DataAccessException;

    /**
     * Machines are passed as varargs, so an empty call is legal. The result comes back as a set.
     */
    ListenableFuture<Set<Machine>>          addMembers             ( Group group, Machine... machines   ) throws DataAccessException;

    /**
     * Deprecated in favour of the three-argument overload below.
     */
    @Deprecated
    ListenableFuture<Integer>                getCount              ( boolean all                        ) throws DataAccessException;
    ListenableFuture<Integer>                getCount              ( boolean exportAll, String field, boolean equality ) throws DataAccessException;

    /**
     * Combines a search value with paging (offset, limit) and sorting (groupField, asc) arguments.
     */
    ListenableFuture< List<Group> >            getAll              ( String searchValue, boolean includeMembers, int offset, int limit, String groupField, boolean asc) throws DataAccessException;

}
