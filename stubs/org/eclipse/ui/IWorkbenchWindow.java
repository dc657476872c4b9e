/*
 * Stand-in for the IDE workbench: a window and its pages.
 */
package org.eclipse.ui;

public interface IWorkbenchWindow
{
    IWorkbenchPage getActivePage();
}
