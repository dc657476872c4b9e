/*
 * Runs a Samples data provider feeding a Select feature through AnalysisPlugin, in one of two
 * modes picked by the scripting system property. Both modes add the two features to a system
 * session, set the provider's data context, and hook the feature to the provider's data. They then
 * run both to end of data, print the buffers, run the provider again for two samples, and remove
 * everything in reverse order. Plug-in mode also starts the activator on the default SWT display,
 * opens the features' views on the active page, and works by pane id instead of buffer name. It
 * prints each view's status and drives a debug-context session with multi-session events. pump
 * drains pending UI events after each step that changes views.
 */
package com.ti.dvt.analysis.framework.example;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.analysis.framework.AnalysisPlugin;
import com.ti.dvt.analysis.framework.AnalysisSession;
import com.ti.dvt.analysis.framework.AnalysisUtil;
import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.ui.views.core.ViewManager;
import com.ti.util.ui.multipane.MultiSessionHelper;
import com.ti.util.ui.multipane.SessionEventListener.SessionEvent;
import com.ti.util.ui.multipane.SessionEventListener.SessionEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the Samples data provider and the Select analysis feature of the factory library: as a
 * script with -Dscripting=true, else as a plug-in on the workbench, playing the host's part.
 */
public class Example
{
    /**
     * Boolean.valueOf is true only for the string "true" (any case); a missing property gives
     * false, so plug-in mode is the default.
     */
    private static final boolean scripting = Boolean.valueOf(System.getProperty("scripting"));

    public static void main(String[] args) throws Exception
    {
        // The activator stays null in scripting mode; every use of it below is guarded by
        // !scripting.
        AnalysisPlugin.Plugin activator = scripting ? null : new AnalysisPlugin.Plugin();
        if (!scripting)
        {
            // Creates the display on this thread before the activator starts, so later pump calls
            // dispatch on the same display.
            Display.getDefault();
            activator.start(null);
        }
        AnalysisPlugin plugin = AnalysisPlugin.getDefault();
        AnalysisSession session = plugin.newSystemAnalysisSession("Example");
        AnalysisFeature provider = plugin.addDataProvider("Samples", session, null, "Example", "Samples", false);
        AnalysisFeature feature = plugin.addAnalysisFeature("Select", session, null, "Example", "Select", false);
        // Scripting mode hooks by the first buffer name, for example "Samples#0/Data"; plug-in
        // mode replaces it with the Data view's pane id below.
        String source = provider.getBufferNames()[0];
        if (!scripting)
        {
            openViews(provider.getViewIds());
            openViews(feature.getViewIds());
            source = provider.getPaneIdByViewName("Data");
            System.out.println("Fields of " + source + ": " + Arrays.toString(provider.getFieldNames(source)));
        }
        // The context is set before the hook-up, so the feature takes "Run 1" from the provider as
        // it is attached.
        plugin.setDataContext(provider, "Run 1");
        // Attaches input 0 without bypass, keeping only the time and value fields in that order.
        plugin.hookUpAnalysisFeature(feature, 0, source, false, new String[] { "time", "value" });

        // Each wait allows 10 s and throws a RuntimeException if end of data has not come by then.
        plugin.startAnalysisFeature(provider, null);
        plugin.startAnalysisFeature(feature, null);
        AnalysisUtil.waitForEndOfData(provider, 10000);
        AnalysisUtil.waitForEndOfData(feature, 10000);
        print(provider, "Data");
        print(feature, "Selection");

        // The second run is limited to 2 samples and signals through the first event the provider
        // sends. The buffer is printed once the latch opens or after 10 s, whichever comes first.
        CountDownLatch done = new CountDownLatch(1);
        provider.addAnalysisFeatureEventListener(done::countDown);
        plugin.startAnalysisFeature(provider, 2L);
        done.await(10, TimeUnit.SECONDS);
        print(provider, "Data");
        plugin.stopAnalysisFeature(provider);

        if (!scripting)
        {
            // Drains queued UI updates so that titles and status fields reflect the runs before
            // they are read.
            pump();
            for (IViewReference view : page().getViewReferences())
            {
                // The cast relies on each view reference on the page being a PaneView.
                PaneView paneView = (PaneView) view;
                // The status field is keyed by the compound id built from the primary and
                // secondary view ids.
                String viewId = ViewManager.getCompoundId(view.getId(), view.getSecondaryId());
                String status = paneView.getStatusField(viewId, 0);
                System.out.println("View '" + paneView.getTitle() + "'" + (status == null ? "" : ", status: " + status));
            }
            // Runs while the system session and its views are still open.
            multicore(plugin);
        }
        plugin.removeAnalysisFeature(feature);
        plugin.removeAnalysisFeature(provider);
        plugin.closeAnalysisSession(session);
        if (!scripting)
        {
            // Pumps after stopping so that the events queued by the stop are dispatched before
            // main returns.
            activator.stop(null);
            pump();
        }
    }

    /** A debug-context session, and the events the debugger sends about its CPUs. */
    private static void multicore(AnalysisPlugin plugin)
    {
        // The current CPU name is set before the provider is added, and "CPU 1" is passed as its
        // context. The host view id is what the session events address.
        AnalysisSession session = plugin.newDebugContextAnalysisSession("Multicore");
        MultiSessionHelper.setCurrentCpuName("CPU 1");
        AnalysisFeature provider = plugin.addDataProvider("Samples", session, "CPU 1", "Multicore", null, false);
        String hostViewId = provider.getHostViewIdByViewName("Data");
        PaneView hostView = open(hostViewId);
        plugin.startAnalysisFeature(provider, null);
        AnalysisUtil.waitForEndOfData(provider, 10000);
        print(provider, "Data");

        // NEW_CONTEXT adds a solution for CPU 2 to the session and shares it under the host view;
        // the line below reports both.
        send(SessionEventType.NEW_CONTEXT, hostViewId, hostView, "CPU 2");
        System.out.println("After NEW_CONTEXT CPU 2: " + session.getAnalysisSolutions().size() + " solutions, CPU 2 shared with "
                + hostViewId + ": " + (MultiSessionHelper.getSharedSolution(hostViewId, "CPU 2") != null));
        MultiSessionHelper.setCurrentCpuName("CPU 2");
        // The view follows the current CPU name, which has to be switched first, so its page
        // context becomes "CPU 2".
        send(SessionEventType.CONTEXT_CHANGE, hostViewId, hostView, "CPU 2");
        System.out.println("After CONTEXT_CHANGE: view shows " + hostView.getPageContext());
        // Disconnecting CPU 1 empties the provider's Data buffer, so the print shows 0 records.
        send(SessionEventType.CPU_DISCONNECTED, hostViewId, hostView, "CPU 1");
        System.out.print("After CPU_DISCONNECTED CPU 1: ");
        print(provider, "Data");
        plugin.closeAnalysisSession(session);
    }

    /**
     * Wraps the single view id and its pane in one-element lists, then pumps so that listeners
     * have run before the caller reads the state.
     */
    private static void send(SessionEventType type, String viewId, PaneView paneView, String context)
    {
        MultiSessionHelper.sendEvent(new SessionEvent(type, Collections.singletonList(viewId),
                Collections.<Object> singletonList(paneView), context));
        pump();
    }

    /**
     * Looks the buffer up by its short name, such as "Data", and prints the record count followed
     * by each record.
     */
    private static void print(AnalysisFeature analysisFeature, String bufferName)
    {
        Buffer buffer = (Buffer) analysisFeature.getDataProcessor(bufferName);
        System.out.println(buffer.getName() + ": " + buffer.getRecords().size() + " records");
        for (Object[] record : buffer.getRecords())
        {
            System.out.println("  " + Arrays.toString(record));
        }
    }

    private static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /** Opens the views as the workbench would. */
    private static void openViews(String[] viewIds)
    {
        for (String viewId : viewIds)
        {
            open(viewId);
        }
    }

    /**
     * Splits the compound id into primary and secondary ids and activates the view, creating it if
     * it is not open.
     */
    private static PaneView open(String viewId)
    {
        return (PaneView) page().showView(ViewManager.extractPrimaryId(viewId), ViewManager.extractSecondaryId(viewId),
                IWorkbenchPage.VIEW_ACTIVATE);
    }

    private static void pump()
    {
        // readAndDispatch returns false once the queue is empty, so the loop returns without
        // sleeping or waiting for new events.
        Display display = Display.getDefault();
        while (display.readAndDispatch())
        {
        }
    }
}
