/*
 * Holds a metric's statistic labels keyed by name, in insertion order, with null values left out
 * of JSON. The three-argument overrideI18NValues localizes each label under
 * "<prefix>.statLabel.<name>". It then reorders the map from an "order" key in the bundle. clone
 * and override copy label by label.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.selvirio.objectbase.I18NOverrideable;

import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatisticsLabels extends LinkedHashMap<String, StatisticLabel> implements MetricObject<StatisticsLabels>,I18NOverrideable {
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsLabels.class);

    @Override
    public StatisticsLabels clone(){
        StatisticsLabels ml = new StatisticsLabels();

        keySet().forEach(k -> ml.put(k,get(k).clone()));

        return ml;
    }

    @Override
    public void override(StatisticsLabels src) {
        if(src != null) {
            clear();
            // A null source leaves the map unchanged; otherwise every entry is replaced by a clone
            // of the source's.
            src.keySet().forEach(k -> put(k,src.get(k).clone()));
        }
    }
    private Logger getLog(){
        return LOG;
    }
    public void overrideI18NValues(String keyPrefix, ResourceBundle bundle, Metric metric) throws MissingResourceException {
        // A null prefix gives "statLabel"; "cpu" gives "cpu.statLabel", so label "avg" resolves
        // under "cpu.statLabel.avg".
        String statInfoKeyPrefix = keyPrefix != null ? keyPrefix+".statLabel" : "statLabel";
        if(!isEmpty()) {
            keySet().forEach(k ->get(k).overrideI18NValues(statInfoKeyPrefix + "." + k, bundle,k,metric));

        }
        overrideI18NValues(statInfoKeyPrefix, bundle);
    }

    public void overrideI18NValues(String statInfoKeyPrefix, ResourceBundle resourceBundle)
            throws MissingResourceException {
        if(!isEmpty()) {
            String labelOrder = null;
            try {
                // Falls back to the shared "statLabel.order" key; with neither key present the
                // order is kept.
                labelOrder = resourceBundle.getString(statInfoKeyPrefix + ".order");
            } catch (MissingResourceException e) {
                if (!statInfoKeyPrefix.equals("statLabel")) {
                    try {
                        labelOrder = resourceBundle.getString("statLabel.order");
                    } catch (MissingResourceException e1) {
                    }
                }

            }
            if (labelOrder != null) {
                if(getLog().isTraceEnabled()) getLog().trace("Setting label order to {}", labelOrder);
                // The copy must be taken before clear, as it is the only source for refilling.
                // With keys avg, min, max and order "max, avg" the map becomes max, avg: min is
                // dropped and unknown names are skipped. An empty order value empties the map.
                StatisticsLabels origLabels = clone();
                clear();
                for (String label : StringUtils.split(labelOrder, ",")) {
                    String trimLabel = StringUtils.trim(label);
                    if(getLog().isTraceEnabled()) getLog().trace("Adding label: {}",trimLabel);
                    if (origLabels.containsKey(trimLabel)) put(trimLabel, origLabels.get(trimLabel));
                }
            }
        }
    }
}
