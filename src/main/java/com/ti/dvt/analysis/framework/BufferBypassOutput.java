package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.util.logging.DvtLog;

import java.util.logging.Level;

/**
 * 
 * This class encapsulates the data flow connection between an output of the
 * hook-in tap of an AnalysisFeature and a BufferBypassInput.
 * 
 * This is added to a BufferBypassHookInPoint.
 * 
 */
public class BufferBypassOutput
{
    private BufferBypassHookInPoint hookInPoint;

    private BufferBypassInput hookedUpInput;

    private IDataProcessor.IOutput hookInTapOutput;

    private DataModel analysisDataModel;

    /**
     * Create a BufferBypassOutput object.
     * @param hookInTapOutput the output of the hook-in tap
     * @param hookInPoint the hook-in point this output belongs to
     */
    public BufferBypassOutput(IDataProcessor.IOutput hookInTapOutput,
            BufferBypassHookInPoint hookInPoint)
    {
        this.hookInTapOutput = hookInTapOutput;
        this.hookInPoint = hookInPoint;
        this.analysisDataModel = hookInPoint.getAnalysisFeature()
                .getAnalysisSolution().getDataModel();
    }

    /**
     * A non-null argument links both sides; null unhooks the current input on both sides. Hooking
     * only records the pairing, and the data flow is made separately by connect().
     */
    public void hookTo(BufferBypassInput inputPoint)
    {
        if (inputPoint != null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Hooking up input " + inputPoint.getInputTap().getName() +
                    " to " + hookInPoint.getAnalysisFeature().getInstanceName());
            inputPoint.setHookedTo(this);
            hookedUpInput = inputPoint;
        }
        else if (inputPoint == null && hookedUpInput != null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Unhooking input " + hookedUpInput.getInputTap().getName() + 
                    "from "+hookInPoint.getAnalysisFeature().getInstanceName());
            hookedUpInput.setHookedTo(null);
            hookedUpInput = null;
        }
    }

    /**
     * Get the input this output is hooked up to.
     * @return the input this is hooked up to. 
     */
    public BufferBypassInput getHookedTo()
    {
        return hookedUpInput;
    }
    
    /**
     * Precondition: an input must be hooked, since both the log and the connection read
     * hookedUpInput. Does nothing if already connected.
     */
    public void connect()
    {
        DataModel.Connection connection = getConnection();
        if (connection == null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Connecting input " + hookedUpInput.getInputTap().getName()
                            + " to "
                            + hookInPoint.getAnalysisFeature().getInstanceName());
            analysisDataModel.connectOutput(hookInTapOutput, hookedUpInput
                    .getTapInput());
        }
    }

    /**
     * Acts only when connected, whether or not an input is still hooked.
     */
    public void disconnect()
    {
        DataModel.Connection connection = getConnection();
        if (connection != null)
        {
            DvtLog.getLogger().log(Level.FINE,
                    "Disconnecting input " + (hookedUpInput == null ? null : hookedUpInput.getInputTap().getName())
                            + " from "
                            + hookInPoint.getAnalysisFeature().getInstanceName());
            connection.remove();
        }
    }

    /**
     * Null when the hook-in tap output is not connected.
     */
    DataModel.Connection getConnection()
    {
        return analysisDataModel.getConnection(hookInTapOutput);
    }

    /**
     * Get the BufferBypassHookInPoint object to which this output has been
     * created for.
     * @return the BufferBypassHookInPoint  to which this output has been
     * created for.
     */
    public BufferBypassHookInPoint getHookInPoint()
    {
        return hookInPoint;
    }

    /**
     * Get the output of the hook-in tap used by this object. 
     * @return the output of the hook-in tap
     */
    public IDataProcessor.IOutput getHookInTapOutput()
    {
        return hookInTapOutput;
    }
}
