/*
 * Holds one legend entry, a title and a value, which Jackson writes leaving out null fields.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * A label of a metric's legend.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LegendLabel implements Serializable {

    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds the copy directly rather than through Object.clone, copying both fields; the strings
     * are shared by the original and the copy.
     */
    @Override
    public LegendLabel clone() {
        LegendLabel label = new LegendLabel();
        label.title = title;
        label.value = value;
        return label;
    }

    @Override
    public String toString() {
        return "LegendLabel{" + "title='" + title + '\'' + ", value='" + value + '\'' + '}';
    }
}
