/*
 * Describes a table's columns and its sort column and direction. The copy constructor copies every
 * field. override copies only the source's non-null fields, so a partial source adjusts just what
 * it sets. overrideI18NValues passes a "table" prefix to each header so column titles come from
 * the bundle.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class TableInformation  extends AbstractI18NOverrideable implements MetricObject<TableInformation>{
    private List<TableHeader> header;
    private String sortColumn;
    private QueryParameters.SortOrder sortOrder;

    public TableInformation() {
    }

    public TableInformation(TableInformation tableInfo) {
        setValues(tableInfo,true);
    }

    /**
     * Headers are copied through TableHeader's copy constructor into a new list, so no header
     * instances are shared. With overrideAll, null source fields overwrite this object's too.
     */
    private void setValues(TableInformation src,boolean overrideAll) {
        if(overrideAll||  src.getHeader() != null) {
            this.header = src.getHeader() != null ? src.getHeader().stream().map(TableHeader::new).collect(Collectors.toList()) : null;
        }
        if(overrideAll ||  src.getSortColumn() != null) this.sortColumn = src.getSortColumn();
        if(overrideAll || src.getSortOrder() != null) this.sortOrder = src.getSortOrder();
    }

    @Override
    public void override(TableInformation src) {
        setValues(src,false);
    }


    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public QueryParameters.SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(QueryParameters.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public List<TableHeader> getHeader() {
        return header;
    }

    public void setHeader(List<TableHeader> headers) {
        this.header = headers;
    }
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle)
            throws MissingResourceException {
        // A null prefix gives "table"; "dash" gives "dash.table". Only headers are localized; the
        // sort settings are left untouched.
        String tableKeyPrefix = keyPrefix != null ? keyPrefix+".table" : "table";
        if(getHeader() != null){
            getHeader().stream().forEach(th -> th.overrideI18NValues(tableKeyPrefix, bundle));
        }
    }

}
