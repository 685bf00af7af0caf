/*
 * Declares a data-access contract for reading domains and their domain controllers, where every
 * lookup returns a Guava ListenableFuture instead of a value, so callers attach callbacks or block
 * on the future; each method also declares Spring's unchecked DataAccessException.
 */
package com.selvirio.stratusphere.dao.domain;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.domain.Domain;
import com.selvirio.stratusphere.model.domain.DomainController;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface DomainDao {
    
    ListenableFuture<Domain> getById(Integer id) throws DataAccessException;
    
    ListenableFuture<Domain> getById(Integer id, boolean showdetail) throws DataAccessException;
    
    ListenableFuture<Domain> getByName(String domainName) throws DataAccessException;
    
    ListenableFuture<Domain> getByName(String domainName, boolean showdetail) throws DataAccessException;
    
    ListenableFuture<Domain> getManualDomain() throws DataAccessException;
    
    ListenableFuture<Iterable<DomainController>> getDomainControllers(Integer domainId) throws DataAccessException;
    
    /**
     * Paging and sorting are passed as raw parameters: a sort key, a boolean flag, a start offset
     * and a quantity.
     */
    ListenableFuture<List<Domain>> getAll(String orderBy, boolean ordering, int start, int quantity,
            boolean showdetail) throws DataAccessException;
    
    /**
     * Takes the same showdetail flag as getAll and the detail overloads of getById and getByName.
     */
    ListenableFuture<Integer> getCount(boolean showdetail) throws DataAccessException;
    
}
