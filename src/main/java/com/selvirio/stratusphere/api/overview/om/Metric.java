/*
 * Metric bean carrying display settings, thresholds, chart, data rows and pages, with two ways to
 * combine instances: clone copies every field of this into a fresh Metric, while override copies
 * only what a source supplies. Both go through setValues, which rebuilds the threshold map, data
 * list and pages and calls clone on nested objects and rows rather than storing the source's
 * references. overrideI18NValues then rewrites the title from a resource bundle and hands
 * localisation down to metadata, page rows and data rows using a prefix built from the metric
 * name.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an actual metric bean for an identifier.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metric extends AbstractI18NOverrideable implements MetricObject<Metric> {
  private String id;
  private String name;
  private String title;

  /**
   * Thresholds by key; under override, keys missing here are added and matching keys are merged,
   * and no key is ever removed.
   */
  private Map<String, MetricThreshold> threshold;
  private MetricLegend legend;
  private Short order;
  private Short severity;
  private Boolean isAcceptable;

  private MetricDetails details;
  private Integer totalRowCount;
  private MetricChart chart;
  private List<MetricData> data;
  private MetricMetadata metadata;
  /**
   * A list of pages, each a list of data rows; a null page is kept null at its position when
   * copied.
   */
  private List<List<MetricData>> pages;
  @JsonIgnore
  private MetricObjectType objectType;
  /**
   * Primitive, so override cannot tell false from unset, which shapes how this flag is merged
   * below.
   */
  private boolean nonZeroAggregates;

  public boolean isNonZeroAggregates() {
    return nonZeroAggregates;
  }

  public void setNonZeroAggregates(boolean nonZeroAggregates) {
    this.nonZeroAggregates = nonZeroAggregates;
  }

  public Integer getTotalRowCount() {
    return totalRowCount;
  }

  public void setTotalRowCount(Integer totalRowCount) {
    this.totalRowCount = totalRowCount;
  }

  public MetricObjectType getObjectType() {
    return objectType;
  }

  public void setObjectType(MetricObjectType objectType) {
    this.objectType = objectType;
  }

  public List<List<MetricData>> getPages() {
    return pages;
  }

  public void setPages(List<List<MetricData>> pages) {
    this.pages = pages;
  }

  public Boolean getAcceptable() {
    return isAcceptable;
  }

  public void setAcceptable(Boolean acceptable) {
    isAcceptable = acceptable;
  }

  public Short getSeverity() {
    return severity;
  }

  public void setSeverity(Short severity) {
    this.severity = severity;
  }

  public Short getOrder() {
    return order;
  }

  public void setOrder(Short order) {
    this.order = order;
  }

  public MetricLegend getLegend() {
    return legend;
  }

  public void setLegend(MetricLegend legend) {
    this.legend = legend;
  }

  public Map<String, MetricThreshold> getThreshold() {
    return threshold;
  }

  public void setThreshold(Map<String, MetricThreshold> threshold) {
    this.threshold = threshold;
  }

  public MetricMetadata getMetadata() {
    return metadata;
  }

  public void setMetadata(MetricMetadata metadata) {
    this.metadata = metadata;
  }

  public MetricChart getChart() {
    return chart;
  }

  public void setChart(MetricChart chart) {
    this.chart = chart;
  }

  public MetricDetails getDetails() {
    return details;
  }

  public void setDetails(MetricDetails details) {
    this.details = details;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public List<MetricData> getData() {
    return data;
  }

  public void setData(List<MetricData> data) {
    this.data = data;
  }

  @Override
  public void override(Metric src) {
    setValues(src, false);
  }

  /**
   * overrideAll true copies every field including nulls, as clone needs; false copies only what
   * the source supplies and merges nested objects. A null source throws IllegalArgumentException.
   */
  private void setValues(Metric m, boolean overrideAll) {
    if (m != null) {
      if (getLog().isTraceEnabled())
        getLog().trace("Setting values from metric {}, override all {}", m, overrideAll);
      if (overrideAll || m.getId() != null)
        this.setId(m.getId());
      if (overrideAll || m.getName() != null)
        this.setName(m.getName());
      if (overrideAll || m.getTitle() != null)
        this.setTitle(m.getTitle());
      // A fresh map of cloned values is built when copying all or when this has none; with no
      // source map the result is null.
      if (overrideAll || this.getThreshold() == null) {
        if (m.getThreshold() != null) {
          this.setThreshold(new HashMap<>(m.getThreshold().size()));
          m.getThreshold().forEach((k, v) -> getThreshold().put(k, v != null ? v.clone() : null));
        } else this.setThreshold(null);
      } else if (this.getThreshold() != null && m.getThreshold() != null) {
        // Merge path, reached when this already has a map and overrideAll is false: with src keys
        // {a, b} and local {a}, local a is overridden in place and a clone of b is added; a null
        // source map changes nothing.
        MetricThreshold sourceThreshold = null;
        for (String key : m.getThreshold().keySet()) {
          sourceThreshold = m.getThreshold().get(key);
          MetricThreshold targetThreshold = this.getThreshold().get(key);
          if (targetThreshold != null)
            targetThreshold.override(sourceThreshold);
          else this.getThreshold().put(key, sourceThreshold.clone());
        }
      }
      // Legend, details, chart and metadata follow one pattern: replaced by a clone, or null, when
      // copying all or when unset here, otherwise merged through the nested override.
      if (overrideAll || this.getLegend() == null) {
        this.setLegend(m.getLegend() != null ? m.getLegend().clone() : null);
      } else if (this.getLegend() != null && m.getLegend() != null) {
        this.getLegend().override(m.getLegend());
      }

      if (overrideAll || m.getOrder() != null)
        this.setOrder(m.getOrder());
      if (overrideAll || m.getSeverity() != null)
        this.setSeverity(m.getSeverity());
      if (overrideAll || m.getAcceptable() != null)
        this.setAcceptable(m.getAcceptable());

      if (overrideAll || this.getDetails() == null) {
        this.setDetails(m.getDetails() != null ? m.getDetails().clone() : null);
      } else if (this.getDetails() != null && m.getDetails() != null) {
        this.getDetails().override(m.getDetails());
      }

      if (overrideAll || this.getChart() == null) {
        this.setChart(m.getChart() != null ? m.getChart().clone() : null);
      } else if (this.getChart() != null && m.getChart() != null) {
        this.getChart().override(m.getChart());
      }

      if (overrideAll || this.getMetadata() == null) {
        this.setMetadata(m.getMetadata() != null ? m.getMetadata().clone() : null);
      } else if (this.getMetadata() != null && m.getMetadata() != null) {
        this.getMetadata().override(m.getMetadata());
      }

      // Unlike thresholds, data is replaced rather than merged: source rows [x] over local rows
      // [y, z] leave only a clone of x.
      if (overrideAll || m.getData() != null) {
        if (m.getData() != null) {
          this.setData(new ArrayList<>(m.getData().size()));
          m.getData().stream().forEach(md -> getData().add(md.clone()));
        } else this.setData(null);
      }

      // Pages are rebuilt the same way, page by page, so each page keeps its index.
      if (overrideAll || m.getPages() != null) {
        if (m.getPages() != null) {
          this.setPages(new ArrayList<>(m.getPages().size()));
          for (int i = 0; i < m.getPages().size(); i++) {
            List<MetricData> srcPage = m.getPages().get(i);
            if (srcPage != null) {
              List<MetricData> destPage = new ArrayList<>(srcPage.size());
              getPages().add(destPage);
              srcPage.stream().forEach(md -> destPage.add(md.clone()));
            } else {
              getPages().add(null);
            }
          }
        } else this.setPages(null);
      }

      if (overrideAll || m.getObjectType() != null)
        this.setObjectType(m.getObjectType());

      if (overrideAll || m.getTotalRowCount() != null)
        this.setTotalRowCount(m.getTotalRowCount());

      // Only a true source value is copied under override, so the result is this flag OR the
      // source's: true from either side sticks.
      if(overrideAll || m.isNonZeroAggregates())
        this.setNonZeroAggregates(m.isNonZeroAggregates());


    } else throw new IllegalArgumentException("Source cannot be null");
  }

  @Override
  public Metric clone() {
    Metric m = new Metric();
    m.setValues(this, true);
    return m;
  }

  @Override
  public String toString() {
    return "Metric{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", title='" + title + '\'' +
            ", threshold='" + threshold + '\'' +
            ", legend='" + legend + '\'' +
            ", order='" + order + '\'' +
            ", severity='" + severity + '\'' +
            ", details=" + details +
            ", chart=" + chart +
            ", data=" + data +
            ", metadata=" + metadata +
            ", pages=" + pages +
            ", objectType=" + objectType +
            '}';
  }

  /**
   * Prefixes are listed in this order with null or empty ones dropped: keyPrefix "p" and name
   * "cpu" give p.metric.cpu, p, metric.cpu, common, while a null keyPrefix gives metric.cpu and
   * common.
   */
  public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
    // A null name still yields a prefix here, "metric.null", through string concatenation.
    final String metricKeyPrefix = "metric." + getName();
    final List<String> prefixes = Lists.newArrayList(keyPrefix != null ? keyPrefix + "." + metricKeyPrefix : null, keyPrefix, metricKeyPrefix, "common").stream().filter(p -> StringUtils.isNotEmpty(p)).collect(Collectors.toList());
    // Candidate suffixes are title.<current title>, only when a title is set, and plain title; the
    // current title is also passed on to searchKeys.
    this.setTitle(searchKeys(bundle, super.getUniqueKeys(prefixes, Lists.newArrayList(StringUtils.isNotEmpty(getTitle()) ? "title." + getTitle() : null, "title")), getTitle()));
    if (this.getMetadata() != null)
      this.getMetadata().overrideI18NValues(metricKeyPrefix, bundle, this);
    if (this.getPages() != null)
      this.getPages().stream().forEach(pl -> pl.stream().forEach(md -> md.overrideI18NValues(metricKeyPrefix, bundle)));
    if (this.getData() != null)
      this.getData().stream().forEach(d -> d.overrideI18NValues(metricKeyPrefix, bundle, this));

  }

}
