package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.liquidware.stratusphere.ui.page.manager.UiPageDescription;

import java.util.List;

/**
 * Wrapper to represent an an HTTP instance full page JSON response where a page is represented as a list of metrics.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageResponse extends AbstractResponse<List<Metric>> implements UiPageDescription {

}
