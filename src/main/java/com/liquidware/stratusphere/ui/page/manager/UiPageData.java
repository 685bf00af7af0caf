package com.liquidware.stratusphere.ui.page.manager;

/**
 * Marks the data a UI page shows.
 */
public interface UiPageData {
}
