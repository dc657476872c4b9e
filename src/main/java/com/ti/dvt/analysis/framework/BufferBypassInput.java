/*
 * Holds an $Input tap that is fed straight from another feature's hook-in tap, together with the
 * BufferBypassOutput it is paired with; BufferBypassOutput.hookTo sets the pairing.
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Tap;

/**
 * 
 * Class to implement the DataProcessor interface of this Analysis
 * Feature $Input for buffer bypass data sources.
 * 
 */
class BufferBypassInput implements Input
{

    private Tap inputTap;

    /**
     * Null until hookTo pairs an output with this input, and set back to null when that output is
     * unhooked.
     */
    private BufferBypassOutput hookedTo;

    private AnalysisFeature analysisFeature;

    BufferBypassInput(Tap inputTap, AnalysisFeature analysisFeature)
    {
        this.inputTap = inputTap;
        this.hookedTo = null;
        this.analysisFeature = analysisFeature;
    }

    void setHookedTo(BufferBypassOutput hookedTo)
    {
        this.hookedTo = hookedTo;
    }

    IDataProcessor.IInput getTapInput()
    {
        return inputTap.getInput(0);
    }

    public IDataProcessor getInputTap()
    {
        return inputTap;
    }

    public BufferBypassOutput getHookedTo()
    {
        return hookedTo;
    }

    public AnalysisFeature getAnalysisFeature()
    {
        return analysisFeature;
    }

    /**
     * Changes nothing in the data model; the connection to this tap is made and removed through
     * BufferBypassOutput.
     */
    @Override
    public void dispose()
    {

    }

}
