/*
 * Describes the good, fair and poor score bands of a metric, each a HighLowThreshold, and provides
 * static helpers used when formatting statistics. One helper pulls the upper bounds of the fair
 * and poor bands from the metric's threshold named "calculated". The other substitutes those
 * bounds for the %FT% and %PT% tokens in a format string. Cloning copies every band, while
 * override merges only the bands present in the source.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricThreshold implements MetricObject<MetricThreshold> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MetricThreshold.class);
  public static final String CALCULATED_THRESHOLD_NAME = "calculated";
  private static final String POOR_THRESHOLD_I18N_TOKEN = "%PT%";
  private static final String FAIR_THRESHOLD_I18N_TOKEN = "%FT%";
  private static final Pattern POOR_THRESHOLD_PATTERN = Pattern.compile(POOR_THRESHOLD_I18N_TOKEN);
  private static final Pattern FAIR_THRESHOLD_PATTERN = Pattern.compile(FAIR_THRESHOLD_I18N_TOKEN);


  /**
   * The score threshold range with the upper and lower values
   */
  private HighLowThreshold good;

  /**
   * The score threshold range with the upper and lower values
   */
  private HighLowThreshold fair;

  /**
   * The score threshold range with the upper and lower values
   */
  private HighLowThreshold poor;

  /**
   * Returns a two-element array with fair first and poor second. An element is null when the
   * metric, its data, its threshold map, the calculated entry or that band is missing, so callers
   * always get both slots.
   */
  public static Float[] getCalculatedFairPoorThresholds(Metric metric) {
    MetricThreshold calculatedThresholds = metric != null && metric.getData() != null && metric.getThreshold() != null ? metric.getThreshold().get(MetricThreshold.CALCULATED_THRESHOLD_NAME) : null;
    Float fairThreshold = calculatedThresholds != null && calculatedThresholds.getFair() != null ? calculatedThresholds.getFair().getHigh() : null;
    Float poorThreshold = calculatedThresholds != null && calculatedThresholds.getPoor() != null ? calculatedThresholds.getPoor().getHigh() : null;
    return new Float[] { fairThreshold, poorThreshold };
  }

  /**
   * A token is replaced only when its threshold is non-null, and otherwise stays in the text:
   * "above %PT%" with poor 80.0f and fair null becomes "above 80.0". The parameters come as fair
   * then poor, while the loop handles poor first.
   */
  public static String replaceI18NThresholdTokens(final String value, final Float fairThreshold, final Float poorThreshold) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Adjusting value {} with poor threshold {}, fair threshold {}", value, poorThreshold, fairThreshold);
    }
    final String newValue;
    String tmp = value;
    final Float[] values = new Float[] { poorThreshold, fairThreshold };
    final Pattern[] patterns = new Pattern[] { POOR_THRESHOLD_PATTERN, FAIR_THRESHOLD_PATTERN };
    Matcher m = null;
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("checking matcher {}", patterns[i]);
        }
        // Float.toString produces only digits, a sign, a point, an exponent, NaN or Infinity, none
        // of which have special meaning in a replaceAll replacement string.
        tmp = patterns[i].matcher(tmp).replaceAll(values[i].toString());
      }
    }
    newValue = tmp;
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Adjusted value from {} to {}", value, newValue);
    }
    return newValue;
  }

  /**
   * Uses overrideAll, so each band of the copy is made by HighLowThreshold.clone and null bands
   * stay null.
   */
  @Override
  public MetricThreshold clone() {
    MetricThreshold mt = new MetricThreshold();
    mt.setValues(this, true);
    return mt;
  }

  @Override
  public String toString() {
    return "MetricThreshold{" + "good=" + good + ", fair=" + fair + ", poor=" + poor + '}';
  }

  @Override
  public void override(MetricThreshold src) {
    setValues(src, false);
  }

  /**
   * With overrideAll, each band is replaced by a clone of the source band, or set to null when the
   * source has none. Otherwise a null source band leaves the existing band alone, and a present
   * one is merged into the existing band or cloned into an empty slot.
   */
  private void setValues(MetricThreshold mt, boolean overrideAll) {
    if (overrideAll) {
      setGood(mt.getGood() != null ? mt.getGood().clone() : null);
      setFair(mt.getFair() != null ? mt.getFair().clone() : null);
      setPoor(mt.getPoor() != null ? mt.getPoor().clone() : null);
    } else {
      if (mt.getGood() != null) {
        if (getGood() != null) {
          getGood().override(mt.getGood());
        } else {
          setGood(mt.getGood().clone());
        }
      }
      if (mt.getFair() != null) {
        if (getFair() != null) {
          getFair().override(mt.getFair());
        } else {
          setFair(mt.getFair().clone());
        }
      }
      if (mt.getPoor() != null) {
        if (getPoor() != null) {
          getPoor().override(mt.getPoor());
        } else {
          setPoor(mt.getPoor().clone());
        }
      }
    }
  }

  public HighLowThreshold getGood() {
    return good;
  }

  public void setGood(HighLowThreshold good) {
    this.good = good;
  }

  public HighLowThreshold getFair() {
    return fair;
  }

  public void setFair(HighLowThreshold fair) {
    this.fair = fair;
  }

  public HighLowThreshold getPoor() {
    return poor;
  }

  public void setPoor(HighLowThreshold poor) {
    this.poor = poor;
  }
}
