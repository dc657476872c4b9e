/*
 * Tests the scripting API of AnalysisPlugin with no views, using the factory library's Samples
 * provider and Select feature. Each test opens a fresh system session named "Test" and closes it
 * afterwards. Most tests add a provider and one or more Select instances, hook them by buffer name
 * (attached or bypass), and run them. They then check buffer contents, running state, hook
 * connections, and how clear, reset, remove, data-context and auto-update behave. The static
 * helpers records and runToDone are also used by FrameworkPluginTest; runToDone starts a feature
 * and waits up to 10 s for its first event, and waitUntil polls without asserting.
 */
package com.ti.dvt.analysis.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.IFlowControl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scripting API (scripting=true), job by job, on the factory library's Samples and Select. */
public class FrameworkScriptingTest
{
    private AnalysisPlugin plugin;

    private AnalysisSession session;

    @Before
    public void newSession()
    {
        plugin = AnalysisPlugin.getDefault();
        session = plugin.newSystemAnalysisSession("Test");
    }

    @After
    public void closeSession()
    {
        plugin.closeAnalysisSession(session);
    }

    private AnalysisFeature addProvider()
    {
        return plugin.addDataProvider("Samples", session, null, "Activity", "Unit", false);
    }

    private AnalysisFeature addSelect(boolean debug)
    {
        return plugin.addAnalysisFeature("Select", session, null, "Activity", null, debug);
    }

    /**
     * Returns the named buffer's record list; each record is an Object[] of its field values.
     */
    static List<Object[]> records(AnalysisFeature analysisFeature, String bufferName)
    {
        return ((Buffer) analysisFeature.getDataProcessor(bufferName)).getRecords();
    }

    /** Starts the feature and waits for its done event. */
    static void runToDone(AnalysisPlugin plugin, AnalysisFeature analysisFeature, Long numberOfSamples, boolean skipConfigure)
            throws InterruptedException
    {
        // The listener is added before the start so that a quick done event is not missed, and
        // removed afterwards so that later runs of the same feature start without it. A null
        // numberOfSamples runs to the end (4 records for Samples); skipConfigure=true continues
        // from the current source position.
        final CountDownLatch done = new CountDownLatch(1);
        AnalysisFeatureEventListener listener = done::countDown;
        analysisFeature.addAnalysisFeatureEventListener(listener);
        plugin.startAnalysisFeature(analysisFeature, numberOfSamples, skipConfigure);
        assertTrue("done", done.await(10, TimeUnit.SECONDS));
        analysisFeature.removeAnalysisFeatureEventListener(listener);
    }

    /** Waits up to 5 s for the condition, which the caller then asserts. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // 500 polls of 10 ms bound the wait to 5 s; the loop returns quietly either way.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
    }

    /**
     * Starting the activator again keeps the same singleton and the session it already holds.
     */
    @Test
    public void startsThroughTheActivatorAndTheSingleton() throws Exception
    {
        AnalysisPlugin.Plugin activator = new AnalysisPlugin.Plugin();
        activator.start(null);
        assertSame(plugin, AnalysisPlugin.getDefault());
        assertTrue(plugin.getAnalysisSessions().contains(session));
        activator.stop(null);
    }

    /**
     * Builds a user library with a Samples provider that duplicates the factory one and a feature
     * found only there. The duplicate is flagged, and the user DataProviders dir is appended last
     * to the search path. Samples still resolves to the factory copy, OnlyInUser to the user dir,
     * and an unknown name to null. After the location is removed, the dirs are read again before
     * the duplicate flag is checked. The finally block clears user locations so that later tests
     * see only the factory library.
     */
    @Test
    public void librariesResolveFactoryFirstAndFlagDuplicates() throws Exception
    {
        File user = Files.createTempDirectory("userLibrary").toFile();
        new File(user, "DataProviders/Samples").mkdirs();
        new File(user, "AnalysisFeatures/OnlyInUser").mkdirs();
        try
        {
            AnalysisRegistry.addUserLibraryLocation(user.getPath() + File.separator);
            assertTrue(AnalysisRegistry.foundDuplicates());
            assertTrue(AnalysisRegistry.getDataProviderLibraryDirs()
                    .endsWith(user.getPath() + File.separator + "DataProviders" + AnalysisRegistry.DELIMITER));
            String samples = AnalysisRegistry.resolveAbsolutePathFor("Samples", AnalysisRegistry.AnalysisLibrary.DATA_PROVIDER);
            assertFalse(samples.startsWith(user.getPath()));
            assertEquals(user.getPath() + File.separator + "AnalysisFeatures" + File.separator + "OnlyInUser",
                    AnalysisRegistry.resolveAbsolutePathFor("OnlyInUser", AnalysisRegistry.AnalysisLibrary.ANALYSIS_FEATURE));
            assertNull(AnalysisRegistry.resolveAbsolutePathFor("Unknown", AnalysisRegistry.AnalysisLibrary.ANALYSIS_FEATURE));

            AnalysisRegistry.removeUserLibraryLocation(user.getPath());
            AnalysisRegistry.getAnalysisFeatureLibraryDirs();
            assertFalse(AnalysisRegistry.foundDuplicates());
        }
        finally
        {
            AnalysisRegistry.clearAllUserLibraryLocations();
        }
    }

    /**
     * A null name gives "Session", and the next one gets ".1". Closing the first frees its name
     * for reuse. InstanceList reuses the lowest freed suffix: after Graph.1 is removed, the next
     * add gets Graph.1 again, then Graph.3 because Graph.2 is still taken.
     */
    @Test
    public void sessionsGetUniqueNamesThatAreFreedOnClose()
    {
        AnalysisSession first = plugin.newSystemAnalysisSession(null);
        AnalysisSession second = plugin.newSystemAnalysisSession(null);
        assertEquals("Session", first.getFullName());
        assertEquals("Session.1", second.getFullName());
        plugin.closeAnalysisSession(first);
        assertFalse(plugin.getAnalysisSessions().contains(first));
        AnalysisSession third = plugin.newSystemAnalysisSession(null);
        assertEquals("Session", third.getFullName());
        plugin.closeAnalysisSession(second);
        plugin.closeAnalysisSession(third);

        InstanceList names = new InstanceList();
        assertEquals("Graph", names.addInstanceName("Graph"));
        assertEquals("Graph.1", names.addInstanceName("Graph"));
        assertEquals("Graph.2", names.addInstanceName("Graph"));
        names.removeInstanceName("Graph.1");
        names.removeInstanceName("Graph.x"); // not a number: the name "Graph.x", not in the list
        assertEquals("Graph.1", names.addInstanceName("Graph"));
        assertEquals("Graph.3", names.addInstanceName("Graph"));
    }

    /**
     * Adding copies the library into an instance folder, including samples.csv, and prefixes
     * buffer names with "Name#instance/". A debug Select keeps its "$Debug" processor and a second
     * buffer, while the plain one drops them. An unknown feature name or a null session makes the
     * add return null.
     */
    @Test
    public void addingCopiesTheLibraryPrefixesNamesAndDropsDebugParts() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        AnalysisFeature debugSelect = addSelect(true);

        assertArrayEquals(new String[] { "Samples#0/Data" }, provider.getBufferNames());
        assertTrue(new File(provider.getAbsoluteInstancePath(), "samples.csv").isFile());
        assertArrayEquals(new String[] { "Select#0/Selection" }, select.getBufferNames());
        assertEquals(2, debugSelect.getBufferNames().length);
        assertNotNull(debugSelect.getDataProcessor("$Debug"));
        assertEquals(1, select.getInputPoints().size());
        assertEquals(1, provider.getHookInPoints().size());

        assertNull(plugin.addAnalysisFeature("NoSuchFeature", session, null, "Activity", null, false));
        assertNull(plugin.addDataProvider("Samples", null, null, "Activity", null, false));
    }

    /**
     * The selected fields keep the given order, so the second record reads {value "12", time "1"}.
     * Hook-up fails for an unknown buffer name and for input index 1, which Select does not have.
     */
    @Test
    public void hookUpAttachedKeepsTheSelectedFieldsAndPassesTheDataContext() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.setDataContext(provider, "Run");
        assertTrue(plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, new String[] { "value", "time" }));
        assertEquals("Run", plugin.getDataContext(select));

        plugin.startAnalysisFeature(provider, null);
        plugin.startAnalysisFeature(select, null);
        AnalysisUtil.waitForEndOfData(select, 10000);
        List<Object[]> selection = records(select, "Selection");
        assertEquals(4, selection.size());
        assertArrayEquals(new Object[] { "12", "1" }, selection.get(1));

        assertFalse(plugin.hookUpAnalysisFeature(select, 0, "NoSuchBuffer", false, null));
        assertFalse(plugin.hookUpAnalysisFeature(select, 1, "Samples#0/Data", false, null));
    }

    /**
     * With bypass, running Select alone runs the provider's Source, which feeds both. Select then
     * holds all 4 records with all 3 fields, since no fields were selected, and the provider's
     * Data holds 4 too.
     */
    @Test
    public void hookUpByBypassRunsTheSourceFeatureIntoTheHookedFeature() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        assertTrue(plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", true, null));
        assertEquals(1, select.getBufferBypassInputs().length);

        runToDone(plugin, select, null, false);
        assertEquals(provider.getDataProcessor("Source"), select.getFeedingDataSources().get(0));
        assertEquals(4, records(select, "Selection").size());
        assertEquals(3, records(select, "Selection").get(0).length);
        assertEquals(4, records(provider, "Data").size());
    }

    /**
     * A run of 3 samples stops with data available but no end of data, and the source listener
     * sees pre before post. The attached Select then follows a source that never reaches end of
     * data, so a 200 ms wait throws and Select keeps running. Its BufferDataSource halts after
     * stopAnalysisFeature returns, which is why the check waits first.
     */
    @Test
    public void startRunsNSamplesTellsListenersAndStopHalts() throws Exception
    {
        AnalysisFeature provider = addProvider();
        IFlowControl.ISource2 source = (IFlowControl.ISource2) provider.getDataProcessor("Source");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch postRun = new CountDownLatch(1);
        provider.getAnalysisSolution().addDataSourceEventListener(source, new DataSourceEventListener()
        {
            @Override
            public void onPreRunAnalysisFeature(IFlowControl.ISource externalDataSource)
            {
                events.add("pre");
            }

            @Override
            public void onPostRunAnalysisFeature(IFlowControl.ISource2 externalDataSource)
            {
                events.add("post");
                postRun.countDown();
            }
        });
        plugin.configureAnalysisFeature(provider);
        runToDone(plugin, provider, 3L, false);
        assertEquals(3, records(provider, "Data").size());
        assertFalse(provider.isRunning());
        assertTrue(provider.isDataAvailable());
        assertFalse(((Buffer) provider.getDataProcessor("Data")).isEndOfData());
        assertTrue(postRun.await(10, TimeUnit.SECONDS));
        assertEquals("[pre, post]", events.toString());

        // An attached feature that follows its source runs until the source's end of data.
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, null);
        plugin.startAnalysisFeature(select, null);
        try
        {
            AnalysisUtil.waitForEndOfData(select, 200);
            fail("no end of data yet");
        }
        catch (RuntimeException expected)
        {
        }
        assertTrue(select.isRunning());
        plugin.stopAnalysisFeature(select);
        assertFalse(select.isRunning());
        IFlowControl.ISource2 bufferDataSource = (IFlowControl.ISource2) select.getDataProcessor("BufferDataSource");
        waitUntil(bufferDataSource::isStoppedOrHalted);
        assertTrue("stopped", bufferDataSource.isStoppedOrHalted());
    }

    /**
     * A wait that times out must leave the test thread's interrupt flag clear; Thread.interrupted
     * both reads and clears it. The racing buffer ends its data on another thread the moment the
     * wait registers its listener, and spins until the end is seen. The end of data therefore
     * arrives before the wait blocks, and the thread is joined before the flag is checked.
     */
    @Test
    public void waitForEndOfDataLeavesNoInterruptBehind() throws Exception
    {
        AnalysisFeature provider = addProvider();
        try
        {
            AnalysisUtil.waitForEndOfData(provider, 100);
            fail("timed out");
        }
        catch (RuntimeException expected)
        {
        }
        runToDone(plugin, provider, null, false);
        assertFalse("no interrupt after a timed-out wait", Thread.interrupted());

        // End of data that comes as the wait starts.
        final Thread[] ender = new Thread[1];
        Buffer racing = new Buffer()
        {
            @Override
            public void addDiscontinuityEventListener(IDiscontinuityEvent listener)
            {
                super.addDiscontinuityEventListener(listener);
                ender[0] = new Thread(() -> onDiscontinuity("End of Data"));
                ender[0].start();
                while (!isEndOfData())
                {
                    Thread.yield();
                }
            }
        };
        AnalysisUtil.waitForEndOfData(racing, 10000);
        ender[0].join();
        assertFalse("no interrupt after the wait returned", Thread.interrupted());
    }

    /**
     * Clearing empties the provider and the attached Select but keeps the source position. With
     * configure skipped, the next 2-sample run starts at "2". Resetting rewinds the position, so
     * the next run starts at "0" again.
     */
    @Test
    public void clearKeepsTheSourcePositionAndResetRewindsIt() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, null);
        runToDone(plugin, provider, 2L, false);
        runToDone(plugin, select, 2L, false);
        assertEquals(2, records(select, "Selection").size());

        plugin.clearData(provider);
        assertEquals(0, records(provider, "Data").size());
        assertEquals("attached features are cleared too", 0, records(select, "Selection").size());
        runToDone(plugin, provider, 2L, true);
        assertEquals("2", records(provider, "Data").get(0)[0]);

        plugin.resetAnalysisFeature(provider);
        runToDone(plugin, provider, 2L, true);
        assertEquals("0", records(provider, "Data").get(0)[0]);
    }

    /**
     * A change of input data clears the bypass-hooked Select's buffer and leaves the provider's
     * Data with its 4 records.
     */
    @Test
    public void inputDataChangedResetsTheBypassHookedFeature() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", true, null);
        runToDone(plugin, select, null, false);
        provider.fireInputDataChanged();
        assertEquals(0, records(select, "Selection").size());
        assertEquals(4, records(provider, "Data").size());
    }

    /**
     * With auto-update on, Select reads the 2 existing records, keeps running, and follows the
     * provider's remaining run to 4. With it off, a run reads only the 2 records present at the
     * time and ignores what the provider adds later.
     */
    @Test
    public void autoUpdateFollowsTheSourceLiveAndOffReadsOnlyWhatIsThere() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, null);
        runToDone(plugin, provider, 2L, false);
        plugin.startAnalysisFeature(select, null);
        waitUntil(() -> records(select, "Selection").size() >= 2);
        runToDone(plugin, provider, null, false);
        AnalysisUtil.waitForEndOfData(select, 10000);
        assertEquals(4, records(select, "Selection").size());

        AnalysisFeature fixed = addSelect(false);
        plugin.hookUpAnalysisFeature(fixed, 0, "Samples#0/Data", false, null);
        fixed.setAutoUpdate(false);
        runToDone(plugin, provider, 2L, false);
        runToDone(plugin, fixed, null, false);
        assertEquals(2, records(fixed, "Selection").size());
        runToDone(plugin, provider, null, false);
        assertEquals("not followed when off", 2, records(fixed, "Selection").size());
    }

    /**
     * With auto-update off, configuring leaves the bypass output unconnected. The output is joined
     * during a run, as the pre-run listener checks, and disconnected once the run ends. Turning
     * auto-update on and configuring again connects it. The last steps unhook an output that is
     * still connected and check that removing unhooked outputs disconnects it.
     */
    @Test
    public void bypassPathsStayJoinedOnlyWhileRunningWhenAutoUpdateIsOff() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", true, null);
        final BufferBypassOutput output = provider.getHookInPoints().get(0).getBufferBypassOutputs().get(0);
        select.setAutoUpdate(false);
        plugin.configureAnalysisFeature(select);
        assertNull(output.getConnection());

        final CountDownLatch postRun = new CountDownLatch(1);
        IFlowControl.ISource2 source = (IFlowControl.ISource2) provider.getDataProcessor("Source");
        select.getAnalysisSolution().addDataSourceEventListener(source, new DataSourceEventListener()
        {
            @Override
            public void onPreRunAnalysisFeature(IFlowControl.ISource externalDataSource)
            {
                assertNotNull(output.getConnection());
            }

            @Override
            public void onPostRunAnalysisFeature(IFlowControl.ISource2 externalDataSource)
            {
                postRun.countDown();
            }
        });
        plugin.startAnalysisFeature(select, null);
        assertTrue(postRun.await(10, TimeUnit.SECONDS));
        assertEquals(4, records(select, "Selection").size());
        assertNull(output.getConnection());
        assertFalse(select.getHookInPoints().get(0).isConnected());

        select.setAutoUpdate(true);
        plugin.configureAnalysisFeature(select);
        assertNotNull(output.getConnection());

        // An output unhooked while still connected is disconnected when the unhooked are removed.
        output.hookTo(null);
        provider.getHookInPoints().get(0).removeUnhookedOutputs();
        assertNull(output.getConnection());
    }

    /**
     * Removing the bypass-hooked Select deletes its instance folder, its prefixed buffer and its
     * bypass output. The tap keeps the one output of the attached Select, and instance number 0
     * becomes free for the next Select. Removing the source before the feature hooked to it still
     * lets that feature be removed afterwards.
     */
    @Test
    public void removeDropsProcessorsFilesAndHooksAndFreesTheInstanceNumber() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        AnalysisFeature attached = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", true, null);
        plugin.hookUpAnalysisFeature(attached, 0, "Samples#0/Data", false, null);
        File instanceFolder = new File(select.getAbsoluteInstancePath());
        BufferBypassHookInPoint hookIn = provider.getHookInPoints().get(0);

        plugin.removeAnalysisFeature(select);
        assertFalse(instanceFolder.exists());
        assertNull(provider.getAnalysisSolution().getDataModel().findProcessorByName("Select#0/Selection"));
        assertEquals(0, hookIn.getBufferBypassOutputs().size());
        assertEquals(1, hookIn.getHookInTap().getNumOutputs());
        assertEquals(0, addSelect(false).getGlobalInstanceNumber());

        // The source goes first: the feature hooked to it is unhooked and can still be removed.
        plugin.removeAnalysisFeature(provider);
        plugin.removeAnalysisFeature(attached);
        assertNull(plugin.findAnalysisFeature("Select#1/Selection"));
    }

    /**
     * The provider has no context until one is set. A context set on the source reaches the hooked
     * Select, but one set on Select does not flow back up.
     */
    @Test
    public void dataContextGoesDownToTheChildren()
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        assertNull(plugin.getDataContext(provider));
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, null);
        plugin.setDataContext(provider, "Run 2");
        assertEquals("Run 2", plugin.getDataContext(select));
        plugin.setDataContext(select, "Own");
        assertEquals("Run 2", plugin.getDataContext(provider));
    }

    /**
     * findAnalysisFeature matches buffer names only, so the Source processor, though prefixed the
     * same way, finds nothing. Scripting mode creates no views.
     */
    @Test
    public void findAndInspectByBufferName()
    {
        AnalysisFeature provider = addProvider();
        assertSame(provider, plugin.findAnalysisFeature("Samples#0/Data"));
        assertNull(plugin.findAnalysisFeature("Samples#0/Source"));
        assertEquals("Samples#0/Source", provider.getDataProcessor("Source").getName());
        assertEquals(0, provider.getViewIds().length);
        assertEquals(0, provider.getViewNames().length);
    }

    /**
     * A threshold of Long.MAX_VALUE puts any free disk space below it, so the running Select is
     * stopped and its BufferDataSource halted. The property is cleared in finally so that later
     * tests run normally.
     */
    @Test
    public void lowDiskSpaceStopsEveryRunningFeature() throws Exception
    {
        AnalysisFeature provider = addProvider();
        AnalysisFeature select = addSelect(false);
        plugin.hookUpAnalysisFeature(select, 0, "Samples#0/Data", false, null);
        plugin.startAnalysisFeature(select, null);
        assertTrue(select.isRunning());
        System.setProperty("dvt.diskspace.threshold", String.valueOf(Long.MAX_VALUE));
        try
        {
            waitUntil(() -> !select.isRunning());
            assertFalse(select.isRunning());
            assertTrue(((IFlowControl.ISource2) select.getDataProcessor("BufferDataSource")).isStoppedOrHalted());
        }
        finally
        {
            System.clearProperty("dvt.diskspace.threshold");
        }
    }
}
