/*
 * Stand-in for the IDE workbench: a reference to an open view.
 */
package org.eclipse.ui;

public interface IViewReference
{
    /** The primary id of the view. */
    String getId();

    String getSecondaryId();

    IViewPart getView(boolean restore);
}
