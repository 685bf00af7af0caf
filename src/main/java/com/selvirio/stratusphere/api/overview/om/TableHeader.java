/*
 * A table column header: data id, unit, title, drill-down data id and a refersTo value kept out of
 * JSON. overrideI18NValues replaces the title with text from the bundle under header, caller and
 * "common" prefixes.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class TableHeader extends AbstractI18NOverrideable {
    private String dataId;
    private String unit;
    private String title;
    private String drillDownDataId;
    /**
     * Ignored on the field and both accessors, so it is neither written to nor read from JSON.
     */
    @JsonIgnore
    private String refersTo;

    public TableHeader(){
    }
    /**
     * Copies all five fields; as they are strings, the copy shares no mutable state with the
     * source.
     */
    public TableHeader(TableHeader header) {
        this.dataId = header.dataId;
        this.title = header.title;
        this.drillDownDataId = header.drillDownDataId;
        this.unit = header.unit;
        this.refersTo = header.refersTo;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDrillDownDataId() {
        return drillDownDataId;
    }

    public void setDrillDownDataId(String drillDownDataId) {
        this.drillDownDataId = drillDownDataId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @JsonIgnore
    public String getRefersTo() {
        return refersTo;
    }
    @JsonIgnore
    public void setRefersTo(String refersTo) {
        this.refersTo = refersTo;
    }
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle)
            throws MissingResourceException {
        // For dataId "cpu" and keyPrefix "dash.table" the prefixes are "dash.table.header.cpu",
        // "dash.table", "header.cpu" and "common". A null dataId gives "header.null".
        String thKeyPrefix = "header."+getDataId();
        List<String> prefixes = Lists.newArrayList(keyPrefix != null ? keyPrefix+"."+thKeyPrefix : null, keyPrefix, thKeyPrefix,"common");
        // The current title is tried as "title.<title>" before plain "title". Whatever searchKeys
        // returns becomes the title, with no empty check.
        this.setTitle(searchKeys(bundle,super.getUniqueKeys(prefixes,Lists.newArrayList(StringUtils.isNotEmpty(getTitle()) ? "title."+getTitle() : null,"title")),this.getTitle()));

    }

    @Override
    public String toString() {
        return "TableHeader{" +
                "dataId='" + dataId + '\'' +
                ", unit='" + unit + '\'' +
                ", title='" + title + '\'' +
                ", drillDownDataId='" + drillDownDataId + '\'' +
                ", refersTo='" + refersTo + '\'' +
                '}';
    }
}
