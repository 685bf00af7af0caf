/*
 * Models one page's configuration: an id, its list of metrics and a map of named option lists.
 * Clone copies each metric through Metric.clone and gives every option key its own list. Override
 * replaces only the parts the source actually sets. Localisation passes a page-scoped key prefix
 * down to every metric.
 */
package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.liquidware.stratusphere.ui.page.manager.UiPageDescription;
import com.selvirio.objectbase.AbstractI18NOverrideable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.sf.oval.constraint.NotNull;

/**
 * Java representation of a page JSON configuration for a single page.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Page extends AbstractI18NOverrideable implements MetricObject<Page>, UiPageDescription {

  public Page() {
  }

  /**
   * The page id
   */
  private String id;

  /**
   * The list of metrics on the page
   */
  @NotNull
  private List<Metric> metrics;

  /**
   * The user defined set of options to customize the page results
   */
  private Map<String, List<PageOption>> options;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public List<Metric> getMetrics() {
    return metrics;
  }

  public void setMetrics(final List<Metric> metrics) {
    this.metrics = metrics;
  }

  public Map<String, List<PageOption>> getOptions() {
    return options;
  }

  public void setOptions(final Map<String, List<PageOption>> options) {
    this.options = options;
  }

  public Page clone() {
    Page p = new Page();
    p.setValues(this, true);
    return p;
  }

  @Override
  public void overrideI18NValues(String keyPrefix, ResourceBundle bundle) throws MissingResourceException {
    // With keyPrefix "app" and id "desktop", each metric gets the prefix "app.page.desktop"; with
    // a null keyPrefix it gets "page.desktop".
    String pageKeyPrefix = (keyPrefix != null ? keyPrefix + '.' : "") + "page." + getId();
    if (getMetrics() != null) {
      getMetrics().stream().forEach(m -> m.overrideI18NValues(pageKeyPrefix, bundle));
    }
  }

  /**
   * Without overrideAll, a non-null metrics list or options map in the source replaces the whole
   * field here rather than merging entry by entry. With overrideAll, a null in the source clears
   * the field.
   */
  private void setValues(final Page p, boolean overrideAll) {
    if (overrideAll || p.getId() != null) {
      setId(p.getId());
    }
    if (overrideAll || p.getMetrics() != null) {
      List<Metric> clonedMetrics = p.getMetrics() != null ? new ArrayList<>(p.getMetrics().size()) : null;
      if (clonedMetrics != null) {
        // Each metric is copied through Metric.clone, so later changes to a metric on one page do
        // not reach the other page.
        p.getMetrics().stream().forEach(m -> clonedMetrics.add(m.clone()));
      }
      setMetrics(clonedMetrics);
    }
    if (overrideAll || p.getOptions() != null) {
      setOptions(p.getOptions() != null ? new HashMap<>(p.getOptions().size()) : null);
      if (getOptions() != null) {
        // Each option list is copied into a new ArrayList, so adding or removing options on one
        // page leaves the other unchanged, though the PageOption elements themselves are shared.
        p.getOptions().keySet().stream().forEach(k -> getOptions().put(k, new ArrayList<>(p.getOptions().get(k))));
      }
    }
  }

  public void override(final Page src) {
    setValues(src, false);
  }
}
