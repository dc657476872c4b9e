/*
 * Stand-in for the DVT views: a pane that shows data inside a pane view.
 */
package com.ti.dvt.ui.views;

import com.ti.dvt.ui.views.core.PaneView;

public interface IPane
{
    void setID(String id);

    void init(PaneView paneView);

    /** Loads the pane's properties for the page context. */
    void loadProperties(String context);
}
