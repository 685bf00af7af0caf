package com.selvirio.stratusphere.api.overview.om;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.liquidware.stratusphere.ui.page.manager.UiPageData;

/**
 * Subclass that implements the interface {@link UiPageData}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricDataResponse extends AbstractResponse<Metric> implements UiPageData {
}
