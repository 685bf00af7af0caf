package com.selvirio.stratusphere.dao.password;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.password.Password;

/**
 * DAO interface for Password entity.
 * Provides asynchronous data access methods for password-related operations.
 */
public interface PasswordDao {

    /**
     * Saves a password.
     * 
     * @param password Password to save
     * @return Future containing the saved password
     * @throws org.springframework.dao.DataAccessException if a database error occurs
     */
    ListenableFuture<Password> save(Password password) throws org.springframework.dao.DataAccessException;

    /**
     * Retrieves a password by type and associated ID.
     *
     * @param type Type of password
     * @param associatedId ID of the entity the password is associated with
     *
     * @return Future containing the password
     *
     * @throws org.springframework.dao.DataAccessException if a database error occurs
     */
    ListenableFuture<Password> getByTypeAndAssociatedId(String type,
                                                Integer associatedId) throws org.springframework.dao.DataAccessException;

}
