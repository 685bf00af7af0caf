package com.selvirio.stratusphere.api.reporting.impl.query;

import com.selvirio.stratusphere.api.reporting.model.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one query while its SQL is built: the validated fields and the tables already grouped.
 */
public class QueryState {
    /**
     * Fields are kept in the order they are added.
     */
    private final List<QueryField> fields = new ArrayList<>();
    /**
     * Keyed by table name. True means that table's query already has its group by, so it is not
     * added again.
     */
    private final Map<String, Boolean> tableGroupByMap = new HashMap<>();
    private Query query;

    public List<QueryField> getFields() {
        return fields;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * @return The tables whose query already has a group by.
     */
    public Map<String, Boolean> getTableGroupByMap() {
        return tableGroupByMap;
    }
}
