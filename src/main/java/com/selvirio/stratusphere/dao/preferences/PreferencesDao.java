package com.selvirio.stratusphere.dao.preferences;

import com.google.common.util.concurrent.ListenableFuture;
import com.selvirio.stratusphere.model.preferences.Preference;

import java.util.Collection;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Every read, write and delete returns a Guava ListenableFuture instead of a value, so callers
 * must wait on it or attach a callback to get the result. setPreferences returns one future per
 * preference, not a combined one, so each must be checked on its own. DataAccessException is
 * unchecked in Spring, so the throws clauses do not force callers to handle it.
 */
public interface PreferencesDao {

    /**
     * Gets a list of preferences for the given user id
     * @param userId the userId to search for
     * @return a list of found preferences
     * @throws DataAccessException
     */
    ListenableFuture<List<Preference>> getPreferences(final Integer userId) throws DataAccessException;

    /**
     * Gets a preference for the given user id and key
     * @param userId the user to search for
     * @param key the key of the preference
     * @return the found preference
     * @throws DataAccessException
     */
    ListenableFuture<Preference> getPreference(final Integer userId, final String key) throws DataAccessException;

    /**
     * Inserts or updates a collection of preferences
     * @param preferences the collection of preferences to insert
     * @return futures for each preference
     * @throws DataAccessException
     */
    Collection<ListenableFuture<Preference>> setPreferences(final Collection<Preference> preferences) throws DataAccessException;

    /**
     * Inserts or updates a preference
     * @param preference to set
     * @return a preference
     * @throws DataAccessException
     */
    ListenableFuture<Preference> setPreference(final Preference preference) throws DataAccessException;

    /**
     * Deletes a preference specified by the user id and key
     * @param userId of the preference to delete
     * @param key of the preference to delete
     */
    ListenableFuture<Integer> deletePreference(final Integer userId, final String key) throws DataAccessException;

    /**
     * Deletes a preference specified by the preference
     * @param preference to delete
     */
    ListenableFuture<Integer> deletePreference(final Preference preference) throws DataAccessException;

    /**
     * Deletes all the users preferences
     * @param userId of the user to delete preferences of
     * @return a future for the result of the delete
     * @throws DataAccessException
     */
    ListenableFuture<Integer> deletePreferences(final Integer userId) throws DataAccessException;
}
