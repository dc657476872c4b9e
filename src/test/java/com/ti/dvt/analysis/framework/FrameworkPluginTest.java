/*
 * Tests AnalysisPlugin in plug-in mode on the default SWT display and the active workbench page.
 * Each test gets a fresh system session named "Test". After each test, every open session is
 * closed and every view hidden, with events pumped, so the next test starts on an empty page. The
 * tests open views by compound id and run features with runToDone and records, shared from
 * FrameworkScriptingTest. They check view ids, titles, status lines, Windows view groups, orphaned
 * views, job progress, and how debug-context solutions react to multi-session events. pump drains
 * queued events without waiting, while pumpUntil sleeps between events until a condition holds.
 */
package com.ti.dvt.analysis.framework;

import static com.ti.dvt.analysis.framework.FrameworkScriptingTest.records;
import static com.ti.dvt.analysis.framework.FrameworkScriptingTest.runToDone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.ui.views.core.ViewGroup;
import com.ti.dvt.ui.views.core.ViewManager;
import com.ti.dvt.ui.views.core.ViewModel;
import com.ti.util.ui.PartManager;
import com.ti.util.ui.multipane.MultiSessionHelper;
import com.ti.util.ui.multipane.SessionEventListener;
import com.ti.util.ui.multipane.SessionEventListener.SessionEvent;
import com.ti.util.ui.multipane.SessionEventListener.SessionEventType;
import com.ti.util.ui.multipane.exception.AlreadyRegistertedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Plug-in mode (scripting=false) on the workbench stand-in, under Xvfb. */
public class FrameworkPluginTest
{
    /**
     * Primary id of the table view; tests append ":" and a secondary id such as
     * "AFF/Samples#0/Data".
     */
    private static final String TABLE = "com.ti.dvt.ui.views.TableView";

    private AnalysisPlugin plugin;

    private AnalysisSession session;

    @Before
    public void newSession()
    {
        // Creates the display on the test thread before the plugin and the first pump use it.
        Display.getDefault();
        plugin = AnalysisPlugin.getDefault();
        session = plugin.newSystemAnalysisSession("Test");
        pump();
    }

    @After
    public void closeSessionAndViews()
    {
        // Iterates over a copy because closing a session removes it from the list being walked.
        for (AnalysisSession open : new ArrayList<AnalysisSession>(plugin.getAnalysisSessions()))
        {
            plugin.closeAnalysisSession(open);
        }
        // Hides every view, including views opened without a feature, such as the orphan view.
        for (IViewReference view : page().getViewReferences())
        {
            page().hideView(view);
        }
        pump();
    }

    private static IWorkbenchPage page()
    {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    private static void pump()
    {
        while (Display.getDefault().readAndDispatch())
        {
        }
    }

    /**
     * Fails the test if the condition is still false after 10 s. Between checks, it dispatches one
     * event or sleeps until the display wakes.
     */
    private static void pumpUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            if (!Display.getDefault().readAndDispatch())
            {
                Display.getDefault().sleep();
            }
        }
        // Asserting after the loop makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static PaneView open(String viewId)
    {
        return (PaneView) page().showView(ViewManager.extractPrimaryId(viewId), ViewManager.extractSecondaryId(viewId),
                IWorkbenchPage.VIEW_ACTIVATE);
    }

    /**
     * "Activity" and "Unit" reappear in view titles as "Activity > Unit".
     */
    private AnalysisFeature addProvider()
    {
        return plugin.addDataProvider("Samples", session, null, "Activity", "Unit", false);
    }

    private static ViewModel viewModel(AnalysisFeature analysisFeature)
    {
        return analysisFeature.getAnalysisSolution().getSolution().getViewModel();
    }

    /**
     * Starting the activator registers the multi-session client, so a second registration under
     * the same name must throw AlreadyRegistertedException. Reaching fail means it was not
     * registered.
     */
    @Test
    public void activatorStartsThePluginAndRegistersTheSessionListener() throws Exception
    {
        AnalysisPlugin.Plugin activator = new AnalysisPlugin.Plugin();
        activator.start(null);
        pump();
        assertSame(plugin, AnalysisPlugin.getDefault());
        try
        {
            MultiSessionHelper.registerFeature(AnalysisSessionManagerUI.MULTI_SESSION_CLIENT_NAME, false,
                    ContextEventListener.getDefault(), new ArrayList<String>());
            fail("registered at start");
        }
        catch (AlreadyRegistertedException expected)
        {
        }
        activator.stop(null);
    }

    /**
     * The provider's one view id is the table id plus "AFF/" and the prefixed buffer name
     * "Samples#0/Data". That id also serves as its pane id and finds the feature. Select added
     * with debug=false has one view; with debug=true it has two.
     */
    @Test
    public void addingRenamesTheViewsAndInspectsThemByName()
    {
        AnalysisFeature provider = addProvider();
        String viewId = TABLE + ":AFF/Samples#0/Data";
        assertArrayEquals(new String[] { viewId }, provider.getViewIds());
        assertEquals("Samples#0/Data", viewModel(provider).getViewInfo(viewId).getTitle());
        assertEquals(viewId, provider.getViewIdByViewName("Data"));
        assertEquals(viewId, provider.getPaneIdByViewName("Data"));
        assertArrayEquals(new String[] { "time", "channel", "value" }, provider.getFieldNames(viewId));
        assertSame(provider, plugin.findAnalysisFeature(viewId));

        AnalysisFeature select = plugin.addAnalysisFeature("Select", session, null, "Activity", null, false);
        assertEquals(1, select.getViewIds().length);
        assertEquals(2, plugin.addAnalysisFeature("Select", session, null, "Activity", null, true).getViewIds().length);
    }

    /**
     * The provider title combines activity, unit and data context. Select has no unit, so its
     * title shows activity and view name. It also shows "Run", which it inherits through the
     * hook-up.
     */
    @Test
    public void viewTitlesFollowActivityUnitViewNameAndDataContext()
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = plugin.addAnalysisFeature("Select", session, null, "Activity", null, true);
        PaneView data = open(provider.getViewIds()[0]);
        PaneView selection = open(select.getViewIdByViewName("Selection"));
        assertTrue(plugin.hookUpAnalysisFeature(select, 0, provider.getPaneIdByViewName("Data"), false, null));
        plugin.setDataContext(provider, "Run");
        pump();
        assertEquals("Activity > Unit - Run", data.getTitle());
        assertEquals("Activity: Selection - Run", selection.getTitle());
    }

    /**
     * An attached hook-up writes a "Launched from" status line naming the source view and context.
     * A bypass hook-up adds one bypass input. Keeping only the channel field makes the second
     * Selection record {"B"}.
     */
    @Test
    public void hookUpByPaneIdSetsTheStatusLineAndRunsTheData() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = plugin.addAnalysisFeature("Select", session, null, "Activity", null, false);
        AnalysisFeature bypassed = plugin.addAnalysisFeature("Select", session, null, "Activity", null, false);
        String paneId = provider.getPaneIdByViewName("Data");
        String selectionId = select.getViewIdByViewName("Selection");
        PaneView selection = open(selectionId);
        plugin.setDataContext(provider, "Run");

        assertTrue(plugin.hookUpAnalysisFeature(select, 0, paneId, false, new String[] { "channel" }));
        assertEquals("Launched from Activity > Unit: Data - Run", selection.getStatusField(selectionId, 0));
        assertTrue(plugin.hookUpAnalysisFeature(bypassed, 0, paneId, true, null));
        assertEquals(1, bypassed.getBufferBypassInputs().length);

        runToDone(plugin, provider, null, false);
        runToDone(plugin, select, null, false);
        assertArrayEquals(new Object[] { "B" }, records(select, "Selection").get(1));
    }

    /**
     * After removal, the view model no longer knows the view id and no view part is registered
     * under it.
     */
    @Test
    public void removeTakesTheViewsAway()
    {
        AnalysisFeature provider = addProvider();
        String viewId = provider.getViewIds()[0];
        open(viewId);
        ViewModel viewModel = viewModel(provider);
        plugin.removeAnalysisFeature(provider);
        pump();
        assertNull(viewModel.getViewInfo(viewId));
        assertNull(PartManager.getViewPart(viewId));
    }

    /**
     * Walks one host view through each session event type and checks how the debug session
     * changes. VIEW_OPENED registers the view and shares the provider's solution under CPU 1.
     * NEW_CONTEXT adds a third solution, and CONTEXT_REMOVED takes it away again. CONTEXT_CHANGE
     * follows the current CPU. VIEW_VISIBLE makes the view solution-based again. VIEW_CLOSED
     * unregisters it. The final VIEW_CLOSED comes after the listener is removed, so the heard list
     * ends at ANY_CPU_CONNECTED.
     */
    @Test
    public void sessionEventsManageTheContextSolutionsAndReachTheListeners() throws Exception
    {
        final List<SessionEventType> heard = new ArrayList<SessionEventType>();
        SessionEventListener listener = new SessionEventListener()
        {
            @Override
            public void onEvent(SessionEvent event)
            {
                heard.add(event.type);
            }
        };
        AnalysisSessionManagerUI.getInstance().addSessionEventListener(listener);
        AnalysisSession multicore = plugin.newDebugContextAnalysisSession("Multicore");
        MultiSessionHelper.setCurrentCpuName("CPU 1");
        AnalysisFeature provider = plugin.addDataProvider("Samples", multicore, "CPU 1", "Activity", null, false);
        String hostViewId = provider.getHostViewIdByViewName("Data");
        PaneView view = open(hostViewId);
        runToDone(plugin, provider, null, false);
        String client = AnalysisSessionManagerUI.MULTI_SESSION_CLIENT_NAME;

        send(SessionEventType.VIEW_OPENED, hostViewId, view, null);
        assertTrue(MultiSessionHelper.isViewRegistered(client, hostViewId));
        assertSame(provider.getAnalysisSolution().getSolution(), MultiSessionHelper.getSharedSolution(hostViewId, "CPU 1"));
        assertEquals("CPU 1", view.getPageContext());

        send(SessionEventType.NEW_CONTEXT, hostViewId, view, "CPU 2");
        assertEquals(3, multicore.getAnalysisSolutions().size());
        assertNotNull(MultiSessionHelper.getSharedSolution(hostViewId, "CPU 2"));

        MultiSessionHelper.setCurrentCpuName("CPU 2");
        send(SessionEventType.CONTEXT_CHANGE, hostViewId, view, null);
        assertEquals("CPU 2", view.getPageContext());

        send(SessionEventType.CPU_DISCONNECTED, hostViewId, view, "CPU 1");
        assertEquals(0, records(provider, "Data").size());

        send(SessionEventType.CONTEXT_REMOVED, hostViewId, view, "CPU 2");
        assertEquals(2, multicore.getAnalysisSolutions().size());

        view.setSolutionBased(false);
        send(SessionEventType.VIEW_VISIBLE, hostViewId, view, null);
        assertTrue(view.getSolutionBased());
        assertEquals("CPU 2", view.getPageContext());

        send(SessionEventType.VIEW_CLOSED, hostViewId, view, null);
        assertFalse(MultiSessionHelper.isViewRegistered(client, hostViewId));
        send(SessionEventType.ANY_CPU_CONNECTED, hostViewId, view, "CPU 3");

        AnalysisSessionManagerUI.getInstance().removeSessionEventListener(listener);
        send(SessionEventType.VIEW_CLOSED, hostViewId, view, null);
        assertEquals("[VIEW_OPENED, NEW_CONTEXT, CONTEXT_CHANGE, CPU_DISCONNECTED, CONTEXT_REMOVED, VIEW_VISIBLE, VIEW_CLOSED, ANY_CPU_CONNECTED]",
                heard.toString());
    }

    private static void send(SessionEventType type, String viewId, PaneView view, String context)
    {
        MultiSessionHelper.sendEvent(new SessionEvent(type, Collections.singletonList(viewId), Collections.<Object> singletonList(view), context));
        pump();
    }

    /**
     * A view opened before any feature carries instance 7 in its secondary id. The provider added
     * next takes that number, hooks the view and marks it unmanaged. With no data context set, the
     * title after pumping has no " - " suffix.
     */
    @Test
    public void orphanedViewsGiveTheirInstanceNumberAndAreRehooked()
    {
        PaneView orphan = open(TABLE + ":AFF/Samples#7/Data");
        AnalysisFeature provider = addProvider();
        assertEquals(7, provider.getGlobalInstanceNumber());
        assertTrue(orphan.getSolutionBased());
        assertEquals(AnalysisSessionManagerUI.CONTEXT_NOT_MANAGED, orphan.getPageContext());
        pump();
        assertEquals("Activity > Unit", orphan.getTitle());
    }

    /**
     * Pretends to be on Windows so that the provider gets a view group keyed by its instance name.
     * The hooked Select's view joins it, and the group goes away with the provider. os.name is
     * restored in finally so that later tests see the real value.
     */
    @Test
    public void onWindowsEachDataProviderGetsAViewGroupThatHookedFeaturesJoin()
    {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 11");
        try
        {
            AnalysisFeature provider = addProvider();
            ViewGroup group = viewModel(provider).getViewGroupMgr().getViewGroups().get("Samples#0");
            assertTrue(group.isMember(provider.getViewIds()[0]));
            AnalysisFeature select = plugin.addAnalysisFeature("Select", session, null, "Activity", null, false);
            plugin.hookUpAnalysisFeature(select, 0, provider.getViewIds()[0], false, null);
            assertTrue(group.isMember(select.getViewIds()[0]));
            plugin.removeAnalysisFeature(provider);
            assertNull(viewModel(select).getViewGroupMgr().getViewGroups().get("Samples#0"));
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
    }

    /**
     * Progress is set as soon as the job is scheduled and cleared when it ends. pumpUntil waits
     * for that with the display running, after which all 4 samples are in Data.
     */
    @Test
    public void scheduledJobRunsTheSourceAndEndsItsProgress()
    {
        AnalysisFeature provider = addProvider();
        plugin.configureAnalysisFeature(provider);
        final IFlowControl.ISource2 source = (IFlowControl.ISource2) provider.getDataProcessor("Source");
        AnalysisSolutionUI.scheduleJob(source);
        assertNotNull(source.getProgress());
        pumpUntil(() -> source.getProgress() == null);
        assertEquals(4, records(provider, "Data").size());
    }
}
