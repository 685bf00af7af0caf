/*
 * Page persistence contract: the shared page DAO lookups plus saving a Page under a given ID.
 */
package com.selvirio.stratusphere.api.overview.impl.dao;

import com.liquidware.stratusphere.ui.page.manager.common.dao.UIPageDao;
import com.selvirio.stratusphere.api.overview.om.Page;

import org.springframework.dao.DataAccessException;

public interface PageDao extends UIPageDao<Page> {

    public Page savePage(String pageId, Page page) throws DataAccessException;

}
