package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.IFlowControl;

import java.util.EventListener;

/**
 * The two callbacks take different source types: ISource before the run and ISource2 after it.
 */
public interface DataSourceEventListener extends EventListener
{
    /**
     * is called just before the analysis feature is run
     * 
     * @param externalDataSource
     *            that caused the onPreRun to be called...
     */
    public void onPreRunAnalysisFeature(IFlowControl.ISource externalDataSource);

    /**
     * is called just after the analysis feature is run
     * 
     * @param externalDataSource
     *            that caused the onPostRun to be called...
     */
    public void onPostRunAnalysisFeature(IFlowControl.ISource2 externalDataSource);
}
