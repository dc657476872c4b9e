/*
 * Stand-in for the IDE workbench: the host program that holds the windows.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench
{
    Display getDisplay();

    IWorkbenchWindow getActiveWorkbenchWindow();
}
