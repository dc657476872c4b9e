/*
 * Wraps an $Input tap so its data comes from a named buffer instead of the upstream flow. The
 * constructor splices a new BufferDataSource between the tap's output and whatever that output
 * fed, then registers it with the analysis feature. attachTo points the source at a buffer, found
 * through a GUI pane or given by name, and dispose undoes the splice.
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.analysis.prototyping.BufferDataSource;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Tap;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.IConnection;

import java.util.ArrayList;

/**
 * 
 * Class to implement the DataProcessor/FlowControl structure of this Analysis
 * Feature $Input for buffer attached data sources.
 * 
 */
class BufferAttachedInput implements Input
{
    /**
     * Read once at class load and true only if the property is "true" in any letter case, so an
     * unset property means GUI mode.
     */
    private static boolean scripting = Boolean.valueOf(System
            .getProperty("scripting"));

    private Tap inputTap;

    private BufferDataSource bufferDataSource;

    /**
     * Both null until attachTo runs and again after dispose; paneId stays null in scripting mode.
     */
    private String paneId;

    private String bufferName;

    private AnalysisFeature analysisFeature;

    BufferAttachedInput(int inputIndex, Tap inputTap,
            AnalysisFeature analysisFeature)
    {
        this.inputTap = inputTap;
        this.analysisFeature = analysisFeature;

        this.bufferDataSource = new BufferDataSource();
        // Index 0 gets no suffix, so for prefix P index 0 gives PBufferDataSource and index 2
        // gives PBufferDataSource.2.
        this.bufferDataSource.setName(analysisFeature.getDataProcessorPrefix()
                + "BufferDataSource"
                + (inputIndex > 0 ? ("." + inputIndex) : ""));

        // The sink must be read before the disconnect below, because afterwards the tap's output
        // no longer leads to it; dispose reconnects the tap to this same sink.
        IDataProcessor.IInput sink = inputTap.getOutput(0).getInput();

        DataModel dataModel = analysisFeature.getAnalysisSolution()
                .getDataModel();
        dataModel.disConnectOutput(inputTap.getOutput(0));
        dataModel.addProcessor(bufferDataSource);
        dataModel.connectOutput(bufferDataSource.getOutput(0), sink);
        try
        {
            bufferDataSource.configure(dataModel);
        }
        catch (DataModel.ConfigurationException e)
        {
            // A configuration failure is only logged, so the source is still registered and stays
            // in the data model.
            Logger.error("DVT Analysis Solution Configuration Error", e,
                    analysisFeature.getAnalysisSolution().getAnalysisSession()
                            .getFullName());
        }

        // Register the internal data source with the analysis feature
        analysisFeature.registerInternalDataSource(bufferDataSource);
    }

    void attachTo(String paneIdOrBufferName, String[] selectedFields)
    {
        if (!scripting) // running in GUI mode
        {
            String paneId = paneIdOrBufferName;
            attachToPane(paneId, selectedFields);
        }
        else
        {
            String bufferName = paneIdOrBufferName;
            attachToBuffer(bufferName, selectedFields);
        }
    }

    private void attachToPane(String paneId, String[] selectedFields)
    {        
        ArrayList<? extends IConnection> connections = analysisFeature
                .getAnalysisSolution().getSolution().getViewModel()
                .getConnectionMgr().getTargetConnections(paneId);
        // Only the first connection targeting the pane is used, and its source is taken as the
        // buffer name, so the list must not be empty.
        bufferName = (String) connections.get(0).getSource();
        this.paneId = paneId;
        
        bufferDataSource.setSourceBuffer(bufferName, selectedFields);
        if (analysisFeature.isAutoUpdate()) {
        	// Once attached, let the internal data source update automatically.
        	bufferDataSource.setAutoUpdate(true);
        }
    }

    private void attachToBuffer(String bufferName, String[] selectedFields)
    {
        // Scripting mode has no pane, so a pane id from an earlier attach is cleared.
        paneId = null;
        this.bufferName = bufferName;
        bufferDataSource.setSourceBuffer(bufferName, selectedFields);
        if (analysisFeature.isAutoUpdate()) {
        	// Once attached, let the internal data source update automatically.
        	bufferDataSource.setAutoUpdate(true);
        }     
    }

    IDataProcessor.IInput getTapInput()
    {
        return inputTap.getInput(0);
    }

    public IDataProcessor getInputTap()
    {
        return inputTap;
    }

    public String getPaneId()
    {
        return paneId;
    }

    public String getBufferName()
    {
        return bufferName;
    }

    public AnalysisFeature getAnalysisFeature()
    {
        return analysisFeature;
    }

    @Override
    public void dispose()
    {
        paneId = null;
        bufferName = null;
        bufferDataSource.disconnectSourceBuffer();
        analysisFeature.unregisterInternalDataSource(bufferDataSource);
        // The data source's sink is read before the source is removed, so that the tap's output 0
        // can be connected back to it.
        IDataProcessor.IInput sink = bufferDataSource.getOutput(0).getInput();
        
        DataModel dataModel = analysisFeature.getAnalysisSolution()
                .getDataModel();
        dataModel.connectOutput(inputTap.getOutput(0), sink);
        dataModel.removeProcessor(bufferDataSource, false);
    }
}
