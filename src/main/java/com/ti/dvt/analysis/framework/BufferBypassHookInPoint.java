package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Tap;
import com.ti.dvt.ui.views.IConnection;
import com.ti.dvt.util.logging.DvtLog;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * 
 * Class to implement the make-shift data flow connections between
 * the $Output(s) and $Input(s) of an analysis feature, bypassing
 * its internal data source.
 * 
 */
class BufferBypassHookInPoint
{
    private Tap hookInTap;

    /**
     * The buffer counts as connected exactly when this tap's output 0 has a connection;
     * getBufferConnection() relies on that.
     */
    private Tap bufferFlowControlTap;

    private IDataProcessor buffer;

    private ArrayList<BufferBypassOutput> bufferBypassOutputs;

    private AnalysisFeature analysisFeature;

    private DataModel analysisDataModel;

    private AnalysisSolution analysisSolution;

    /**
     * Construct the BufferBypassHookInPoint object.
     * @param hookInTap the AF dataflow tap
     * @param bufferFlowControlTap the FlowControl tap for the buffer
     * @param buffer the buffer
     * @param analysisFeature the analysis feature
     */
    BufferBypassHookInPoint(Tap hookInTap, Tap bufferFlowControlTap,
            IDataProcessor buffer, AnalysisFeature analysisFeature)
    {
        this.hookInTap = hookInTap;
        this.bufferFlowControlTap = bufferFlowControlTap;
        this.buffer = buffer;
        this.bufferBypassOutputs = new ArrayList<BufferBypassOutput>();
        this.analysisFeature = analysisFeature;
        analysisSolution = analysisFeature.getAnalysisSolution();
        analysisDataModel = analysisSolution.getDataModel();
    }

    private DataModel.Connection getBufferConnection()
    {
        return analysisDataModel.getConnection(bufferFlowControlTap
                .getOutput(0));
    }
    
    /**
     * Disconnects the buffer from the output of its flow control tap.
     */
    void disconnectBuffer()
    {
        // Acts only when a connection exists, so repeated calls do nothing after the first.
        DataModel.Connection bufferConnection = getBufferConnection();
        if (bufferConnection != null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Disconnecting buffer " + buffer.getName());
            bufferConnection.remove();
        }
    }

    void connectBuffer()
    {
        // Connects only when no connection exists, so calling it while connected does not add a
        // second one.
        DataModel.Connection bufferConnection = getBufferConnection();
        if (bufferConnection == null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Connecting buffer " + buffer.getName());
            analysisDataModel.connectOutput(bufferFlowControlTap.getOutput(0),
                    buffer.getInput(0));
        }
    }

    /**
     * Returns true if the buffer or any of the buffer bypass outputs is connected.
     * @return true if the buffer or any of the buffer bypass outputs is connected
     */
    boolean isConnected()
    {
        // If buffer is connected, return true
        if (getBufferConnection() != null) return true;
        // With no bypass outputs this is false whenever the buffer itself is disconnected.
        return areBufferBypassOutputsConnected();
    }

    boolean areBufferBypassOutputsConnected()
    {
        for (BufferBypassOutput bpo : bufferBypassOutputs)
        {
            if (bpo.getConnection() != null)
            {
                return true;
            }
        }
        return false;
    }    

    public ArrayList<String> getPaneIdList()
    {
        ArrayList<String> paneIdList = new ArrayList<String>();
        String bufferName = buffer.getName();
        // Panes are found through view-model connections whose source is the buffer name. The list
        // is empty if none exist, and each target is expected to be a String.
        ArrayList<? extends IConnection> connections = analysisSolution
                .getSolution().getViewModel().getConnectionMgr()
                .getSourceConnections(bufferName);
        for (IConnection cnnx : connections)
        {
            String paneId = (String) cnnx.getTarget();
            paneIdList.add(paneId);
        }
        return paneIdList;
    }

    String getBufferName()
    {
        return buffer.getName();
    }

    Tap getHookInTap()
    {
        return hookInTap;
    }

    /**
     * Creates an output object for bypassing the AF's internal data flow
     * control.
     * @return a newly allocated BufferBypassOutput object.
     */
    public BufferBypassOutput createOutput()
    {
        // Create an output on the hook-in tap, and use the output to
        // initialize a BufferBypassOutput object;

        hookInTap.addOutput();
        // The code takes the last output as the new one. For example, with 2 outputs before the
        // call, the new output is at index 2.
        int index = hookInTap.getNumOutputs();
        IDataProcessor.IOutput hookInTapOutput = hookInTap.getOutput(index - 1);

        BufferBypassOutput output;
        output = new BufferBypassOutput(hookInTapOutput, this);
        bufferBypassOutputs.add(output);
        return output;
    }
    
    /**
     * Removes a specified output.
     * @param output - the output to remove.
     */
    private void removeOutput(BufferBypassOutput output)
    {
        // The output is disconnected before its tap output is removed from the hook-in tap.
        output.disconnect();
        hookInTap.removeOutput(output.getHookInTapOutput());
        bufferBypassOutputs.remove(output);
        output = null;
    }    

    /**
     * Disconnects and removes the outputs that are not hooked to an input.
     */
    public void removeUnhookedOutputs()
    {
    	// The loop runs over a shallow copy, so removing from bufferBypassOutputs inside it does
    	// not throw ConcurrentModificationException.
    	@SuppressWarnings("unchecked")
        ArrayList<BufferBypassOutput> bufOutputCopy = (ArrayList<BufferBypassOutput>)bufferBypassOutputs.clone();
    	for (BufferBypassOutput bpo : bufOutputCopy)
        {
            // Only outputs with no hooked input are dropped. A hooked output stays even if it is
            // currently disconnected.
            if (bpo.getHookedTo() == null)
            {
                bpo.disconnect();
                hookInTap.removeOutput(bpo.getHookInTapOutput());
                bufferBypassOutputs.remove(bpo);
                bpo = null;
            }
        }
    }
    
    /**
     * Return the array list of buffer bypass outputs created for this 
     * hook-in point tap.
     * @return the bufferBypassOutputs
     */
    public ArrayList<BufferBypassOutput> getBufferBypassOutputs()
    {
        // Returns the live list, so changes a caller makes alter this hook-in point's state.
        return bufferBypassOutputs;
    }

    /**
     * Return the analysis feature to which the hook-in point belongs.
     * @return the analysisFeature
     */
    public AnalysisFeature getAnalysisFeature()
    {
        return analysisFeature;
    }
}
