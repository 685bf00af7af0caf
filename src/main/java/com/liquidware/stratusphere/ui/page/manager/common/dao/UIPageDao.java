package com.liquidware.stratusphere.ui.page.manager.common.dao;

import java.util.Locale;

import org.springframework.dao.DataAccessException;

/**
 * Gives UI pages by their identifier.
 *
 * @param <T> The type of the page.
 */
public interface UIPageDao<T> {

	/**
	 * @param id The identifier of the page.
	 * @param locale The locale of its texts; null for the default.
	 * @return The page, or null when there is none.
	 * @throws DataAccessException When the store cannot be read.
	 */
	T getPage(String id, Locale locale) throws DataAccessException;
}
