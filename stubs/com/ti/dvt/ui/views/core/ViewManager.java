/*
 * Stand-in for the DVT view manager: loads the view model of a library entry and deletes views. A
 * view id is compound, "primary:secondary".
 */
package com.ti.dvt.ui.views.core;

import com.ti.util.ui.PartManager;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;

public class ViewManager
{
    private static final String SEPARATOR = ":";

    private static final ViewManager DEFAULT = new ViewManager();

    public static ViewManager getDefault()
    {
        return DEFAULT;
    }

    /** Reads "dir/name.vm"; null when it cannot be read, with the errors in the list. */
    public ViewModel loadSimple(String dir, String name, final List<Exception> errors)
    {
        File file = new File(dir, name + ".vm");
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), null, errors::add))
        {
            return (ViewModel) decoder.readObject();
        }
        catch (IOException | RuntimeException e)
        {
            errors.add(e);
            return null;
        }
    }

    /** Removes the view and the connections to it from the model, and closes it if it is open. */
    public void deleteView(ViewModel viewModel, String viewId)
    {
        viewModel.removeView(viewId);
        viewModel.getConnectionMgr().disconnectTarget(viewId);
        IViewReference view = (IViewReference) PartManager.getViewPart(viewId);
        if (view != null)
        {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view);
        }
    }

    public static String getCompoundId(String primaryId, String secondaryId)
    {
        return secondaryId == null ? primaryId : primaryId + SEPARATOR + secondaryId;
    }

    public static String extractPrimaryId(String viewId)
    {
        int index = viewId.indexOf(SEPARATOR);
        return index == -1 ? viewId : viewId.substring(0, index);
    }

    public static String extractSecondaryId(String viewId)
    {
        int index = viewId.indexOf(SEPARATOR);
        return index == -1 ? null : viewId.substring(index + 1);
    }
}
