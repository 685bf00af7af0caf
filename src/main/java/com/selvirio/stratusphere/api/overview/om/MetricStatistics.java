/*
 * Holds the minimum, peak, average and peak-average of a metric, each with an optional rating, and
 * can rewrite those values into display form from a resource bundle. The metric-aware
 * overrideI18NValues walks the four statistics and reads each value and rating by reflection
 * through the public getters. It then looks up a format string, fills in the metric's calculated
 * fair and poor thresholds through MetricThreshold, and writes the result back through the
 * matching setter. The result replaces the value field in place, so once formatting has run the
 * object holds display values rather than raw ones.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MetricStatistics extends AbstractI18NOverrideable implements MetricObject<MetricStatistics> {

  /**
   * The minimum value in the metric value
   */
  private Serializable minimum;
  /**
   * The peak value
   */
  private Serializable peak;
  /**
   * The average value calculated from the samples
   */
  private Serializable average;
  /**
   * The peak average value
   */
  private Serializable peakAverage;

  /**
   * The minimum rating from value, null if no rating available for statistic type
   */
  private @JsonIgnore Serializable minimumRating;
  /**
   * The peak rating, null if no rating available for statistic type
   */
  private @JsonIgnore Serializable peakRating;
  /**
   * The average rating calculated from the samples, null if no rating available for statistic type
   */
  private @JsonIgnore Serializable averageRating;
  /**
   * The peak average rating, null if no rating available for statistic type
   */
  private @JsonIgnore Serializable peakAverageRating;

  public Serializable getMinimumRating() {
    return minimumRating;
  }

  public void setMinimumRating(Serializable minimumRating) {
    this.minimumRating = minimumRating;
  }

  public Serializable getPeakRating() {
    return peakRating;
  }

  public void setPeakRating(Serializable peakRating) {
    this.peakRating = peakRating;
  }

  public Serializable getAverageRating() {
    return averageRating;
  }

  public void setAverageRating(Serializable averageRating) {
    this.averageRating = averageRating;
  }

  public Serializable getPeakAverageRating() {
    return peakAverageRating;
  }

  public void setPeakAverageRating(Serializable peakAverageRating) {
    this.peakAverageRating = peakAverageRating;
  }

  /**
   * Copies all eight fields from the source, nulls included, so a null in the source clears the
   * field here; the Serializable values are assigned by reference and are not copied.
   */
  @Override
  public void override(MetricStatistics metricStatistics) {
    setMinimum(metricStatistics.getMinimum());
    setMinimumRating(metricStatistics.getMinimumRating());
    setPeak(metricStatistics.getPeak());
    setPeakRating(metricStatistics.getPeakRating());
    setPeakAverage(metricStatistics.getPeakAverage());
    setPeakAverageRating(metricStatistics.getPeakAverageRating());
    setAverage(metricStatistics.getAverage());
    setAverageRating(metricStatistics.getAverageRating());
  }

  /**
   * Builds an empty instance and fills it through override, so the clone shares the same value and
   * rating objects with this instance.
   */
  @Override
  public MetricStatistics clone() {
    MetricStatistics metricStatistics = new MetricStatistics();
    metricStatistics.override(this);
    return metricStatistics;
  }

  public Serializable getMinimum() {
    return minimum;
  }

  public void setMinimum(Serializable minimum) {
    this.minimum = minimum;
  }

  public Serializable getPeak() {
    return peak;
  }

  public void setPeak(Serializable peak) {
    this.peak = peak;
  }

  public Serializable getAverage() {
    return average;
  }

  public void setAverage(Serializable average) {
    this.average = average;
  }

  public Serializable getPeakAverage() {
    return peakAverage;
  }

  public void setPeakAverage(Serializable peakAverage) {
    this.peakAverage = peakAverage;
  }

  @Override
  public String toString() {
    return "MetricStatistics{" + "minimum=" + minimum + ", peak=" + peak + ", average=" + average + ", peakAverage=" + peakAverage + ", minimumRating=" + minimumRating + ", peakRating=" + peakRating + ", averageRating=" + averageRating + ", peakAverageRating=" + peakAverageRating + '}';
  }

  @Override
  public void overrideI18NValues(String keyPrefix, ResourceBundle resourceBundle) throws MissingResourceException {
    // NO-OP if you don't have a metric, do not use this version
  }

  public void overrideI18NValues(String keyPrefix, ResourceBundle resourceBundle, Metric metric) throws MissingResourceException {
    // Runs the two-argument version, which does nothing in this class unless a subclass overrides
    // it.
    overrideI18NValues(keyPrefix, resourceBundle); //Call default implementation
    final String statCommonPrefix = "metricStats";
    // With keyPrefix "page.cpu" the specific prefix is "page.cpu.metricStats"; with a null or
    // empty keyPrefix it is just "metricStats", the same as the common prefix.
    String statKeyPrefix = (StringUtils.isNotEmpty(keyPrefix) ? keyPrefix + "." : "") + statCommonPrefix;
    String statKeySuffix = ".format";

    List<String> prefixes = null;

    // Index 0 holds the fair threshold and index 1 the poor one; either is null when the metric
    // has no calculated thresholds, and a null leaves its token unreplaced in the format.
    Float[] fairPoorThreshold = MetricThreshold.getCalculatedFairPoorThresholds(metric);

    // Getters and setters are found by building names such as getPeakAverage, getPeakAverageRating
    // and setPeakAverage(Serializable); if one is missing, NoSuchMethodException is logged and
    // only that name is skipped.
    for (String valueName : new String[] { "average", "peak", "peakAverage", "minimum" }) {
      if (getLog().isTraceEnabled()) {
        getLog().trace("Formatting value for " + valueName);
      }
      // Lookups use both the metric-specific prefix and the shared metricStats prefix, combined
      // with each candidate suffix by getUniqueKeys.
      prefixes = Lists.newArrayList(statKeyPrefix, statCommonPrefix).stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());
      try {
        Method getter = getClass().getMethod("get" + StringUtils.capitalize(valueName), null);
        Double currentValue = (Double) getter.invoke(this, null);
        getter = getClass().getMethod("get" + StringUtils.capitalize(valueName) + "Rating", null);
        Integer currentRating = (Integer) getter.invoke(this, null);

        // A statistic is formatted only when it has a value or a rating; with both null no keys
        // are searched and the field keeps its null.
        if (currentValue != null || currentRating != null) {
          if (getLog().isTraceEnabled()) {
            getLog().trace("Current value for {} is {}, rating {}", valueName, currentValue, currentRating);
          }
          //Check for number
          String format = searchKeys(resourceBundle, getUniqueKeys(prefixes, Lists.newArrayList(valueName + ".format", "common.format.value.number")), null);
          // Formats are tried in a fixed order: value as number, value as string, rating as
          // number, rating as string. The first lookup that finds a key wins, and later checks run
          // only while format is still null.
          if (format != null) {
            format = MetricThreshold.replaceI18NThresholdTokens(format, fairPoorThreshold[0], fairPoorThreshold[1]);
            Method setter = getClass().getMethod("set" + StringUtils.capitalize(valueName), Serializable.class);
            // Formats and then parses back to Double: with format "{0,number,#.#}" and value
            // 12.345 the field becomes 12.3. Output that Double.parseDouble rejects, such as text
            // with grouping separators or a decimal comma from the default locale, throws
            // NumberFormatException and leaves the field unchanged.
            setter.invoke(this, Double.parseDouble(MessageFormat.format(format, currentValue)));
          }
          //Check for string
          if (format == null) {
            // The string path stores the formatted text itself, so the field then holds a String
            // rather than a number.
            format = searchKeys(resourceBundle, getUniqueKeys(prefixes, Lists.newArrayList(valueName + ".format", "common.format.value.string")), null);
            if (format != null) {
              format = MetricThreshold.replaceI18NThresholdTokens(format, fairPoorThreshold[0], fairPoorThreshold[1]);
              Method setter = getClass().getMethod("set" + StringUtils.capitalize(valueName), Serializable.class);
              setter.invoke(this, MessageFormat.format(format, currentValue));
            }
          }
          //Check for rating number
          if (format == null) {
            // Rating formats also write into the value field, not the rating field, so the visible
            // value is replaced by a representation of the rating; the rating fields themselves
            // are @JsonIgnore and are not serialized by Jackson.
            format = searchKeys(resourceBundle, getUniqueKeys(prefixes, Lists.newArrayList(valueName + ".format", "common.format.rating.number")), null);
            if (format != null) {
              format = MetricThreshold.replaceI18NThresholdTokens(format, fairPoorThreshold[0], fairPoorThreshold[1]);
              Method setter = getClass().getMethod("set" + StringUtils.capitalize(valueName), Serializable.class);
              setter.invoke(this, Double.parseDouble(MessageFormat.format(format, currentRating)));
            }
            //Check for rating string
            if (format == null) {
              format = searchKeys(resourceBundle, getUniqueKeys(prefixes, Lists.newArrayList(valueName + ".format", "common.format.rating.string")), null);
              if (format != null) {
                format = MetricThreshold.replaceI18NThresholdTokens(format, fairPoorThreshold[0], fairPoorThreshold[1]);
                Method setter = getClass().getMethod("set" + StringUtils.capitalize(valueName), Serializable.class);
                setter.invoke(this, MessageFormat.format(format, currentRating));
              }
            }
          }
        }
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NumberFormatException e) {
        // A failure affects only the current name; the loop goes on to the next statistic, and
        // this one keeps whatever it held before.
        getLog().error("Failed to format metric stat " + valueName + ", could not get/set value", e);
      }
    }
  }
}
