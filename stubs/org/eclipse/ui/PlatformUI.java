/*
 * Stand-in for the IDE workbench, the host program of the plug-in: one workbench whose display is
 * Display.getDefault(), with one window whose active page holds the views that the host opened.
 * Views are opened as PaneViews, the view parts of the DVT views.
 */
package org.eclipse.ui;

import com.ti.dvt.ui.views.core.PaneView;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;

public class PlatformUI
{
    private static final Workbench WORKBENCH = new Workbench();

    public static IWorkbench getWorkbench()
    {
        return WORKBENCH;
    }

    private static class Workbench implements IWorkbench, IWorkbenchWindow, IWorkbenchPage
    {
        private final ArrayList<PaneView> views = new ArrayList<PaneView>();

        @Override
        public Display getDisplay()
        {
            return Display.getDefault();
        }

        @Override
        public IWorkbenchWindow getActiveWorkbenchWindow()
        {
            return this;
        }

        @Override
        public IWorkbenchPage getActivePage()
        {
            return this;
        }

        @Override
        public synchronized IViewReference[] getViewReferences()
        {
            return views.toArray(new IViewReference[0]);
        }

        @Override
        public synchronized IViewPart showView(String viewId, String secondaryId, int mode)
        {
            for (PaneView view : views)
            {
                if (view.getId().equals(viewId) && String.valueOf(view.getSecondaryId()).equals(String.valueOf(secondaryId)))
                {
                    return view;
                }
            }
            PaneView view = new PaneView(viewId, secondaryId);
            views.add(view);
            return view;
        }

        @Override
        public synchronized void hideView(IViewReference view)
        {
            views.remove(view);
        }
    }
}
