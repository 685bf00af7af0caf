/*
 * Base for caching DAOs tied to one database table: once registered with a Guava event bus, it
 * clears its whole cache whenever a table-change event names that table.
 */
package com.selvirio.stratusphere.api.overview.impl.dao.impl.jdbc;

import com.google.common.eventbus.Subscribe;
import com.liquidware.stratusphere.ui.page.manager.common.dao.impl.AbstractCachingDao;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;

public abstract class AbstractJdbcCachingDao <K, V> extends AbstractCachingDao<K, V> {
  private String tableName;

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  @Subscribe
  public void databaseTableChanged(DatabaseTableChangeEvent evt) {
    // An unset table name ignores every event; when set, names match without regard to case, so an
    // event for "ORDERS" clears a DAO set to "orders".
    if(getTableName() != null) {
      if(evt.getTableName().equalsIgnoreCase(getTableName())) {
        if (getLog().isTraceEnabled())
          getLog().trace("Invalidating cache on table change: {}", getTableName());
        invalidateCache();
      }
    }
  }
}
