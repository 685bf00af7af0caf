/*
 * Describes one statistic shown for a metric: its label, precision, unit, visibility, type and
 * color, which can be replaced from a resource bundle. The four-argument overrideI18NValues first
 * runs the two-argument form for label, precision, unit and visibility. It then picks a color from
 * a "value.color" key, or failing that a "rating.color" key. The color is filled in with a value
 * read by reflection from the metric's first data entry. Keys are tried under up to four prefixes
 * built from the dotted key prefix.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StatisticLabel extends AbstractI18NOverrideable implements MetricObject<StatisticLabel> {


    public enum StatisticType {
        STRING, NUMBER
    };
    private String label;
    private Short  precision;
    private String unit;
    /**
     * Labels start visible until the bundle or override says otherwise.
     */
    private Boolean visible = Boolean.TRUE;
    private StatisticType type;
    private String color;

    public StatisticType getType() {
        return type;
    }

    public void setType(StatisticType type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Short getPrecision() {
        return precision;
    }

    public void setPrecision(Short precision) {
        this.precision = precision;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle,String labelName, Metric metric) throws MissingResourceException {
        // Prefixes come from the last dotted part: "cpu.statLabel.avg" gives label key "avg" and
        // prefixes "cpu.statLabel.avg", "cpu.statLabel", "statLabel.avg" and "statLabel". A null
        // keyPrefix leaves only "statLabel". They go into a set, so duplicates drop out and
        // lookups follow the set's iteration order.
        String[] keyComp = keyPrefix != null ? keyPrefix.split("\\.") : null;
        String labelKey = keyComp != null && keyComp.length > 0 ? keyComp[keyComp.length-1] : null;
        Set<String> prefixes = Sets.newHashSet(keyPrefix, labelKey != null ? keyPrefix.replaceAll("\\."+labelKey,"") : null,labelKey != null ? "statLabel." + labelKey : null,"statLabel").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toSet());
        // Label, precision, unit and visibility are settled before the color step.
        overrideI18NValues(keyPrefix, bundle);
        // Only the first data entry's statistics feed the color; a null metric, null data or empty
        // data leaves stats null.
        MetricStatistics stats = metric != null && metric.getData() != null && !metric.getData().isEmpty() ? metric.getData().get(0).getStatistics() : null;
        Float[] fairPoorThreshold = MetricThreshold.getCalculatedFairPoorThresholds(metric);
        if(getLog().isTraceEnabled()) getLog().trace("Setting stat label name '{}' visibility for fair threshold {}, poor threshold {}, and value {}",labelName,fairPoorThreshold[0],fairPoorThreshold[1],stats);
        // If the statistics class lacks the getter, or the getter throws, the color step is
        // abandoned silently and the color stays unchanged.
        try {
            String i18nValue = searchKeys(bundle,super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("value.color")),null);
            if(StringUtils.isNotEmpty(i18nValue)) {
                i18nValue = MetricThreshold.replaceI18NThresholdTokens(i18nValue,fairPoorThreshold[0], fairPoorThreshold[1]);
                // The getter name is built from labelName, so "avg" calls getAvg; with no
                // statistics the value is null.
                Object value = stats != null ? stats.getClass().getMethod("get"+ StringUtils.capitalize(labelName)).invoke(stats) : null;
                if(getLog().isTraceEnabled()) getLog().trace("Setting color based on i18nValue {} and value {}",i18nValue,value);
                try {
                    // Only a Number is substituted into the pattern, as MessageFormat argument 0;
                    // other values or null leave the token-replaced text as the color. A malformed
                    // pattern is logged and the old color kept.
                    setColor(value != null && value instanceof Number ? MessageFormat.format(i18nValue, value) : i18nValue);
                }catch(IllegalArgumentException e){
                    getLog().error("Failed to adjust stat label visibility for value " + i18nValue,e);
                }
            }else{
                // Without a value color the rating color is tried, read through get<Name>Rating;
                // if neither key gives text the color is left alone.
                i18nValue = searchKeys(bundle,super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("rating.color")),null);
                if(StringUtils.isNotEmpty(i18nValue)) {
                    i18nValue = MetricThreshold.replaceI18NThresholdTokens(i18nValue,fairPoorThreshold[0], fairPoorThreshold[1]);
                    Object value =  stats != null ? stats.getClass().getMethod("get" + StringUtils.capitalize(labelName) + "Rating").invoke(stats) : null;
                    if(getLog().isTraceEnabled()) getLog().trace("Setting color based on i18nValue {} and rating {}",i18nValue,value);
                    try {
                        setColor(value != null && value instanceof Number ? MessageFormat.format(i18nValue, value) : i18nValue);

                    }catch(IllegalArgumentException e){
                        getLog().error("Failed to adjust stat label visibility for value " + i18nValue,e);
                    }
                }
            }

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) { }
    }
    /**
     * Uses the same prefixes as the four-argument form but as a list, keeping the order built
     * here. Each property passes its current value to searchKeys and is replaced only when
     * non-empty text comes back.
     */
    public void overrideI18NValues(String keyPrefix, ResourceBundle resourceBundle)
            throws MissingResourceException {
        String[] keyComp = keyPrefix != null ? keyPrefix.split("\\.") : null;
        String labelKey = keyComp != null && keyComp.length > 0 ? keyComp[keyComp.length-1] : null;
        List<String> prefixes = Lists.newArrayList(keyPrefix, labelKey != null ? keyPrefix.replaceAll("\\."+labelKey,"") : null,labelKey != null ? "statLabel." + labelKey : null,"statLabel").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());
        String i18nValue = searchKeys(resourceBundle, super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("label")),getLabel());
        if(StringUtils.isNotEmpty(i18nValue)){
            setLabel(i18nValue);
        }else if(labelKey != null && StringUtils.isEmpty(getLabel())){
            setLabel(labelKey);
        }
        i18nValue = searchKeys(resourceBundle, super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("precision")),getPrecision() != null ? getPrecision().toString() : null);
        if(StringUtils.isNotEmpty(i18nValue)) {
            try {
                // Text such as "2.5" fails Short.valueOf; the warning is logged and the old
                // precision kept.
                setPrecision(Short.valueOf(i18nValue));
            } catch (NumberFormatException e) {
                getLog().warn("Invalid precision value {}", i18nValue);
            }
        }
        i18nValue = searchKeys(resourceBundle, super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("unit")),getUnit());
        if(StringUtils.isNotEmpty(i18nValue)){
            setUnit(i18nValue);
        }
        i18nValue = searchKeys(resourceBundle, super.getUniqueKeys(new ArrayList<>(prefixes),Lists.newArrayList("visible")),getVisible() != null ? getVisible().toString() : null);
        if(StringUtils.isNotEmpty(i18nValue)){
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // text, such as "yes", hides the label.
                setVisible(Boolean.parseBoolean(i18nValue));
            }catch(IllegalArgumentException e){
                getLog().error("Failed to adjust stat label visibility for value " + i18nValue,e);
            }
        }

    }

    @Override
    public StatisticLabel clone() {
        StatisticLabel newLabel = new StatisticLabel();
        newLabel.override(this);
        return newLabel;
    }

    @Override
    public void override(StatisticLabel statisticLabel) {
        setLabel(statisticLabel.getLabel());
        setUnit(statisticLabel.getUnit());
        setPrecision(statisticLabel.getPrecision());
        setVisible(statisticLabel.getVisible());
        setType(statisticLabel.getType());
        setColor(statisticLabel.getColor());
    }
}
