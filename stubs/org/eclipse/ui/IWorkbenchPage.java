/*
 * Stand-in for the IDE workbench: a page and the views it holds.
 */
package org.eclipse.ui;

public interface IWorkbenchPage
{
    int VIEW_ACTIVATE = 1;

    IViewReference[] getViewReferences();

    /** Opens the view, or shows it when it is open already. */
    IViewPart showView(String viewId, String secondaryId, int mode);

    void hideView(IViewReference view);
}
