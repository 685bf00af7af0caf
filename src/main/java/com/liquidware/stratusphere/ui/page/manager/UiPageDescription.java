package com.liquidware.stratusphere.ui.page.manager;

/**
 * Marks the description of a UI page.
 */
public interface UiPageDescription {
}
