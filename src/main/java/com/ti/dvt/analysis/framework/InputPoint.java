/*
 * Creates and owns the $Input object for one input tap of an analysis feature. newInputPoint
 * checks the tap's shape before building a point. The feature then chooses a bypass or
 * buffer-attached input through the make methods, and the chosen input becomes the held input
 * until destroyInput disposes it.
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Tap;
import com.ti.dvt.datamodel.ui.Logger;

/**
 * 
 * Manages $Input
 * 
 */
public class InputPoint
{
    private int inputIndex;

    private Tap inputTap;

    private Input afInput;

    private AnalysisFeature analysisFeature;

    static InputPoint newInputPoint(int inputIndex, Tap inputTap,
            AnalysisFeature analysisFeature)
    {
        // A valid tap has at most one input, at most one output, and its output 0 connected to a
        // processor; each failed check is logged and returns null instead of an InputPoint.
        if (inputTap.getNumInputs() > 1)
        {
            Logger.error("An $Input Tap must have "
                    + "only one input: " + inputTap.getName());
            return null;
        }

        if (inputTap.getNumOutputs() > 1)
        {
            Logger.error("An $Input Tap must have "
                    + "only one output: " + inputTap.getName());
            return null;
        }

        IDataProcessor upstream = inputTap.getOutput(0).getInput()
                .getDataProcessor();
        if (upstream == null)
        {
            Logger.error("The output of the $Input Tap "
                    + "must be connected.");
            return null;
        }
        
        InputPoint inputPoint = new InputPoint(inputIndex, inputTap,
                analysisFeature);

        return inputPoint;
    }

    private InputPoint(int inputIndex, Tap inputTap,
            AnalysisFeature analysisFeature)
    {
        this.inputIndex = inputIndex;
        this.inputTap = inputTap;
        this.analysisFeature = analysisFeature;
    }

    Input getInput()
    {
        return afInput;
    }    
    
    BufferBypassInput makeBufferBypassInput()
    {
        BufferBypassInput bufferBypassTapSource = new BufferBypassInput(inputTap,
                analysisFeature);
        afInput = bufferBypassTapSource;
        return bufferBypassTapSource;
    }    
    
    BufferAttachedInput makeBufferAttachedInput()
    {
        BufferAttachedInput bufferAttachedTapSource = new BufferAttachedInput(inputIndex,
                inputTap, analysisFeature);
        afInput = bufferAttachedTapSource;
        return bufferAttachedTapSource;
    }    
    
    /**
     * Can be called repeatedly: after the first call the held input is null, so later calls return
     * at once.
     */
    void destroyInput()
    {
        if (afInput == null)
        {
            return;
        }
        afInput.dispose();
        afInput = null;
    }
    
}
