/*
 * Stand-in for the DVT solution: a folder holding one data model and one view model.
 */
package com.ti.dvt.datamodel.solution;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.ui.views.core.ViewModel;
import com.ti.util.File.FileUtil;

import java.io.File;

public class Solution
{
    private final String path;

    private final DataModel dataModel = new DataModel();

    private final ViewModel viewModel = new ViewModel();

    private boolean autoSaveEnabled = true;

    Solution(String path)
    {
        this.path = path;
    }

    /** The folder that the solution's files go into. */
    public String getPath()
    {
        return path;
    }

    public DataModel getDataModel()
    {
        return dataModel;
    }

    public ViewModel getViewModel()
    {
        return viewModel;
    }

    public void setAutoSaveEnabled(boolean autoSaveEnabled)
    {
        this.autoSaveEnabled = autoSaveEnabled;
    }

    /** Drops the solution and its folder. */
    public void close()
    {
        SolutionManager.getDefault().remove(this);
        FileUtil.delete(new File(path));
    }
}
