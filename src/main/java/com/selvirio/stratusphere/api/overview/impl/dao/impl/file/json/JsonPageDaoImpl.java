/*
 * Stores and loads Page definitions as JSON through AbstractJsonDaoImpl, keyed by page ID, and
 * joins each page's embedded metric references with full definitions from the configured
 * MetricDao. On read, a page missing an ID takes its file's base name when the store is a
 * directory. Each named page metric is replaced by a clone of the stored metric overridden with
 * the page's values. On save, the page is cloned and its metrics reduced to name-only references,
 * so resolved details are not written back; readValues rebuilds them by name on the next load.
 * Lookups apply the locale's resource bundle.
 */
package com.selvirio.stratusphere.api.overview.impl.dao.impl.file.json;

import com.google.gson.Gson;
import com.liquidware.stratusphere.ui.page.manager.common.dao.impl.file.json.AbstractJsonDaoImpl;
import com.selvirio.stratusphere.api.overview.impl.dao.MetricDao;
import com.selvirio.stratusphere.api.overview.impl.dao.PageDao;
import com.selvirio.stratusphere.api.overview.om.Metric;
import com.selvirio.stratusphere.api.overview.om.Page;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;
import org.springframework.dao.DataAccessException;

/**
 * A DAO implementation that stores Page values as JSON
 *
 */
public class JsonPageDaoImpl extends AbstractJsonDaoImpl<String, Page> implements PageDao {

    /**
     * Optional; when null, pages are read with their embedded metrics left as written.
     */
    private MetricDao metricDao;

    public MetricDao getMetricDao() {
        return metricDao;
    }

    public void setMetricDao(MetricDao metricDao) {
        this.metricDao = metricDao;
    }

    @Override
    public Page savePage(String pageId, Page page) throws DataAccessException {
        return saveValue(pageId, page);
    }

    @Override
    protected Page prepareForSave(String id, Page value) {
        // Works on a clone so the caller's page is untouched; the ID is forced to the save key so
        // getCacheKey matches it after reload.
        Page clonePage = value != null ? value.clone() : null;
        if (clonePage != null) {
            clonePage.setId(id);
            // Each metric becomes a new Metric carrying only its name, e.g. a resolved metric with
            // data and display values is stored as just its name.
            if (value.getMetrics() != null) {
                clonePage.setMetrics(new ArrayList<>(clonePage.getMetrics().size()));
                for (Metric metric : value.getMetrics()) {
                    Metric cloneMetric = new Metric();
                    cloneMetric.setName(metric.getName());
                    clonePage.getMetrics().add(cloneMetric);
                }
            }
        }
        return clonePage;
    }

    protected Collection<Page> readValues(File file, Reader reader, Gson gson) throws IOException {
        //If the given store is a directory, each file holds a single page
        File daoStoreLocation = new File(getDaoStoreLocation());
        Page[] pages = daoStoreLocation.isDirectory() ?
                new Page[]{gson.fromJson(reader, Page.class)} : gson.fromJson(reader, Page[].class);
        Collection<Page> pageList = new ArrayList<>(pages != null ? pages.length : 0);
        if (pages != null) {
            for (Page page : pages) {
                // Example: in a directory store, a file named cpu.json holding a page without an
                // id gets ID cpu; in a single-file store such a page is skipped.
                if (page.getId() == null) {
                    if (daoStoreLocation.isDirectory()) {
                        if (getLog().isTraceEnabled()) {
                            getLog().trace("Page is missing ID, using basename of {}", file.getName());
                        }
                        page.setId(FilenameUtils.getBaseName(file.getName()));
                    } else {
                        getLog().warn("No ID found for page {}, ignoring", page);
                    }
                }
                if (page.getId() != null) {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Read page: {}", page.getId());
                    }
                    if (page.getMetrics() != null) {
                        // Built fresh so the page ends up with its named metrics in their original
                        // order; unnamed entries are left out.
                        List<Metric> resolvedMetrics = new ArrayList<>(page.getMetrics().size());
                        if (getMetricDao() != null) {
                            Metric metric = null;
                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Populating referenced metrics");
                            }
                            if (page.getMetrics() == null) {
                                page.setMetrics(new ArrayList<Metric>());
                            }
                            for (Metric pageMetric : page.getMetrics()) {
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Populating metric {}", pageMetric);
                                }
                                if (pageMetric.getName() != null) {
                                    // Fetched with a null locale; translation for the requested
                                    // locale is applied to the whole page later in getPage.
                                    metric = getMetricDao().getMetricByName(pageMetric.getName(), null);
                                    if (metric != null) {
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Overwriting metric {} with values from page metric {}", metric, pageMetric);
                                        }
                                        // Cloned before override, which lays the page metric's
                                        // values on top, so only this page's copy changes and not
                                        // the object MetricDao returned.
                                        metric = metric.clone();
                                        metric.override(pageMetric);
                                        if (getLog().isTraceEnabled()) {
                                            getLog().trace("Populated metric {}", metric);
                                        }
                                        resolvedMetrics.add(metric);
                                    } else {
                                        if (getLog().isWarnEnabled()) {
                                            getLog().warn("Failed to find metric with ID: {}, returning page defined", pageMetric.getName());
                                        }
                                        // An unresolvable reference is kept as the page defined it
                                        // rather than dropped.
                                        resolvedMetrics.add(pageMetric);
                                    }
                                } else {
                                    getLog().warn("Embedded page metric {} has no name", pageMetric);
                                }
                            }
                            page.setMetrics(resolvedMetrics);
                        } else {
                            if (getLog().isWarnEnabled()) {
                                getLog().warn("No MetricDao defined, cannot populate from ID");
                            }
                        }
                    }
                    // Pages are still added when they have no metrics list or no MetricDao is set,
                    // with metrics as read.
                    pageList.add(page);
                }
            }
        }
        return pageList;
    }

    @Override
    protected String getCacheKey(Page value) {
        // Matches the ID set by prepareForSave and readValues, so saved and loaded pages share
        // keys.
        return value.getId();
    }

    @Override
    protected Page initI18NValues(Page page, Locale locale) {
        if (page != null) {
            ResourceBundle bundle = getResourceBundle(locale);
            if (bundle != null) {
                page.overrideI18NValues(null, bundle);
            } else {
                getLog().warn("No resource bundle available");
            }
        }
        return page;
    }

    @Override
    public Page getPage(String id, Locale locale) throws DataAccessException {
        // Translation is applied to whatever getValue returns; a null page passes through as null.
        return initI18NValues(getValue(id), locale);
    }
}
