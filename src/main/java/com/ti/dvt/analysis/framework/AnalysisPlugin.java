package com.ti.dvt.analysis.framework;

import com.ti.dvt.core.Activator;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.core.StatusBar;
import com.ti.dvt.ui.views.core.ViewGroup;
import com.ti.dvt.ui.views.core.ViewModel;
import com.ti.dvt.util.logging.DvtLog;
import com.ti.util.diskspacemonitor.DiskSpaceMonitor;
import com.ti.util.ui.PartManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Analysis Plug-in Class.
 * 
 */
public class AnalysisPlugin {

	/**
	 * This variable is used to set this class as DVT scripting API or Eclipse
	 * based. When the system property scripting is set to true, this class is a
	 * DVT scripting API. Otherwise, this class is an Eclipse plug-in.
	 * <p>
	 * NOTE: This attribute is not meant to be changed at run time.
	 * </p>
	 */
	private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));

	/**
	 * Created lazily by getDefault under the class lock. The constructor stays public, so
	 * separately built instances keep their own context maps.
	 */
	private static AnalysisPlugin singleInstance;

	/**
	 * The Eclipse plug-in class of the analysis plug-in.
	 */
	public static class Plugin extends
			AbstractUIPlugin {

		public Plugin() {
			Activator.getDefault();
		}

		@Override
		public void start(
				BundleContext context) throws Exception {
			super.start(context);
		}

		@Override
		public void stop(
				BundleContext context) throws Exception {
			super.stop(context);
		}
	}

	private AnalysisSessionManager analysisSessionManager = null;
	/**
	 * Holds the collection info and hook-up links of each feature added through this plugin. Most
	 * methods fetch a context with get and use it at once, so a feature not added here, or already
	 * removed, ends in a NullPointerException.
	 */
	private Map<AnalysisFeature, AnalysisFeatureContext> analysisFeatureContexts = new HashMap<AnalysisFeature, AnalysisFeatureContext>();

	/**
	 * This private class helps the analysis plugin attach collection
	 * information (that is: dataContextName, analysisUnitName and
	 * analysisActivityName) to the internal representation of the Analysis
	 * Feature.
	 */
	private class AnalysisFeatureContext {
		private String dataContextName;
		private String analysisUnitName;
		private String analysisActivityName;

		/**
		 * A feature lists every source it was hooked to, and each source lists the features hooked
		 * to it. Hooking the same pair twice adds a second entry to each list.
		 */
		private ArrayList<AnalysisFeature> parents = new ArrayList<AnalysisFeature>();
		private ArrayList<AnalysisFeature> children = new ArrayList<AnalysisFeature>();

		void setDataContextName(
				String dataContextName) {
			this.dataContextName = dataContextName;
		}

		String getDataContextName() {
			return dataContextName;
		}

		void setAnalysisUnitName(
				String analysisUnitName) {
			this.analysisUnitName = analysisUnitName;
		}

		String getAnalysisUnitName() {
			return analysisUnitName;
		}

		void setAnalysisActivityName(
				String analysisActivityName) {
			this.analysisActivityName = analysisActivityName;
		}

		String getAnalysisActivityName() {
			return analysisActivityName;
		}

		public ArrayList<AnalysisFeature> getChildrenList() {
			return children;
		}

		public ArrayList<AnalysisFeature> getParentsList() {
			return parents;
		}
	}

	/**
	 * Gets the instance of this analysis plug-in class. This is a synchronized
	 * method to make AnalysisPlugin.getDefault() a singleton.
	 * 
	 * @return AnalysisPlugin object.
	 */
	public static synchronized AnalysisPlugin getDefault() {
		// The check and the creation both run under the class lock, so concurrent first calls
		// still create only one instance.
		if (singleInstance == null) {
			singleInstance = new AnalysisPlugin();
		}
		return singleInstance;
	}

	/**
	 * The Constructor.
	 * <p>
	 * Registers a listener that stops all analysis features when disk space
	 * runs low.
	 * </p>
	 * 
	 */
	public AnalysisPlugin() {
		analysisSessionManager = AnalysisSessionManager.getInstance();
		SolutionManager.getDefault().setAllowMultiple(true);
		DvtLog.getLogger().setLevel(Level.ALL);

		// Stopping is delegated to the session manager field, which must be assigned before this
		// listener is registered.
		DiskSpaceMonitor.getInstance().registerStopAllAFsListener(new DiskSpaceMonitor.IListener() {
			@Override
			public void onLowDiskSpace() {
				analysisSessionManager.stopAllAnalysisFeatures();
			}
		});
	}

	/**
	 * Creates and return a new {@code AnalysisSession}.
	 * 
	 * @param name
	 *            The name of the session.
	 * 
	 * @return The {@code AnalysisSession}.
	 */
	public AnalysisSession newSystemAnalysisSession(
			String name) {
		AnalysisSession analysisSession = analysisSessionManager.newAnalysisSession(name, false);
		return analysisSession;
	}

	/**
	 * Creates and return a new {@code AnalysisSession} in debug context.
	 * 
	 * @param name
	 *            The name of the session.
	 * 
	 * @return The {@code AnalysisSession}.
	 */
	public AnalysisSession newDebugContextAnalysisSession(
			String name) {
		AnalysisSession analysisSession = analysisSessionManager.newAnalysisSession(name, true);
		return analysisSession;
	}

	/**
	 * Closes the specified AnalysisSession.
	 * 
	 * @param analysisSession
	 *            The {@code AnalysisSession} to be closed.
	 */
	public void closeAnalysisSession(
			AnalysisSession analysisSession) {
		analysisSessionManager.closeAnalysisSession(analysisSession);
	}

	/**
	 * Gets an ArrayList of {@code AnalysisSession} objects.
	 * 
	 * @return List of active {@code AnalysisSession} objects
	 */
	public ArrayList<AnalysisSession> getAnalysisSessions() {
		return analysisSessionManager.getAnalysisSessions();
	}

	/**
	 * Add a {@code DataProvider} AnalysisFeature.
	 * 
	 * @param dataProviderName
	 *            The name of the DataProvider to add.
	 * @param analysisSession
	 *            AnalysisSession to add AnalysisFeature to.
	 * @param debugContext
	 *            Debug context passed on to the AnalysisSession.
	 * @param analysisActivityName
	 *            Name of the Analysis Activity associated with AnalysisFeature
	 * @param analysisUnitName
	 *            Name of the Analysis Unit, if specified; Null if not.
	 * @param debugMode
	 *            Debug flag passed on to the AnalysisSession.
	 * 
	 * @return The {@code DataProvider} instance, or null if not able to be
	 *         added.
	 */
	public AnalysisFeature addDataProvider(String dataProviderName,
			AnalysisSession analysisSession, String debugContext, String analysisActivityName, String analysisUnitName,
			boolean debugMode) {

		// Add DataProvider to the analysisSession
		AnalysisFeature analysisFeature = addAnalysisFeature(AnalysisRegistry.AnalysisLibrary.DATA_PROVIDER, dataProviderName,
				analysisSession, debugContext, analysisActivityName, analysisUnitName, debugMode);

		// A null result means the provider was not added, so no view group is made.
		if (analysisFeature == null) {
			return null;
		}

		// If Running in Eclipse on Windows OS then create a ViewGroup for the
		// AnalysisFeature.
		if (!scripting && System.getProperty("os.name").contains("Windows")) {

			// Only in Eclipse on Windows. The group takes the instance name, which
			// removeAnalysisFeature later uses to delete it.
			String groupName = analysisFeature.getInstanceName();

			ViewModel viewModel = (ViewModel) analysisFeature.getAnalysisSolution().getSolution().getViewModel();

			viewModel.getViewGroupMgr().createGroup(groupName);

			// Create a ViewGroup with the analysisFeatures views
			ViewGroup viewGroup = viewModel.getViewGroupMgr().getViewGroups().get(groupName);
			String[] viewIds = analysisFeature.getViewIds();
			// With no view ids, the group is still created but its member set is left as created.
			if (viewIds.length != 0) {
				viewGroup.setMemberIDs(new HashSet<String>(Arrays.asList(viewIds)));
			}
		}

		return analysisFeature;
	}

	/**
	 * Add a {@code AnalysisFeature}.
	 * 
	 * @param analysisFeatureName
	 *            The name of the AnalysisFeature to add.
	 * @param analysisSession
	 *            AnalysisSession to add AnalysisFeature to.
	 * @param debugContext
	 *            Debug context passed on to the AnalysisSession.
	 * @param analysisActivityName
	 *            Name of the Analysis Activity associated with AnalysisFeature.
	 * @param analysisUnitName
	 *            Name of the Analysis Unit, if specified; Null if not.
	 * @param debug
	 *            Debug flag passed on to the AnalysisSession.
	 * 
	 * @return The {@code AnalysisFeature} object, or null if not able to be
	 *         added.
	 */
	public AnalysisFeature addAnalysisFeature(String analysisFeatureName,
			AnalysisSession analysisSession, String debugContext, String analysisActivityName, String analysisUnitName,
			boolean debug) {

		// Return AnalysisFeature's analysisFeature
		return addAnalysisFeature(AnalysisRegistry.AnalysisLibrary.ANALYSIS_FEATURE, analysisFeatureName, analysisSession, debugContext,
				analysisActivityName, analysisUnitName, debug);
	}

	/**
	 * Add a {@code AnalysisFeature}.
	 * 
	 * @param analysisLibrary
	 *            The type of library, AnalysisLibrary.ANALYSIS_FEATURE or
	 *            AnalysisLibrary.DATA_PROVIDER
	 * @param analysisFeatureName
	 *            The name of the AnalysisFeature to add.
	 * @param analysisSession
	 *            AnalysisSession to add AnalysisFeature to.
	 * @param debugContext
	 *            Debug context passed on to the AnalysisSession.
	 * @param analysisActivityName
	 *            Name of the Analysis Activity associated with AnalysisFeature.
	 * @param analysisUnitName
	 *            Name of the Analysis Unit, if specified; Null if not.
	 * @param debug
	 *            Debug flag passed on to the AnalysisSession.
	 * 
	 * @return The {@code AnalysisFeature} object, or null if not able to be
	 *         added.
	 */
	private AnalysisFeature addAnalysisFeature(AnalysisRegistry.AnalysisLibrary analysisLibrary, String analysisFeatureName,
			AnalysisSession analysisSession, String debugContext, String analysisActivityName, String analysisUnitName,
			boolean debug) {

		// A null session is rejected before any context is stored.
		if (analysisSession == null) {
			Logger.error("Unable to add Analysis Feature! The analysisSession is null!");
			return null;
		}

		// Add the AnalysisFeature via the analysisSession.
		AnalysisFeature analysisFeature = analysisSession.addAnalysisFeature(analysisLibrary, analysisFeatureName, debugContext,
				debug);

		// Null from the session means nothing was added, so no context entry is stored.
		if (analysisFeature == null) {
			return null;
		}

		// Construct and save the AnalysisFeatureContext.
		AnalysisFeatureContext analysisFeatureContext = new AnalysisFeatureContext();
		analysisFeatureContext.setAnalysisActivityName(analysisActivityName);
		analysisFeatureContext.setAnalysisUnitName(analysisUnitName);
		analysisFeatureContext.setDataContextName(null); // The context is undefined when the Analysis Feature is added.
		// Stored before the title update, which reads this entry from the map. The data context
		// stays null until a hook-up or setDataContext sets one.
		analysisFeatureContexts.put(analysisFeature, analysisFeatureContext);

		// If running in Eclipse, update the title view.
		if (!scripting) {
			updateAnalysisFeatureViewTitles(analysisFeature);
		}
		return analysisFeature;
	}

	/**
	 * Hook up an {@code AnalysisFeature} to a view of another
	 * {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            AnalysisFeature to connect.
	 * @param inputIndex
	 *            index of the input to use. Typically, start at 0 and increase
	 *            for multiple inputs.
	 * @param paneIdOrBufferName
	 *            ID of the view (Multi Pane View) to tap for input; the buffer
	 *            name in scripting.
	 * @param bufferBypass
	 *            true to create a direct connection; false to attach to buffer.
	 * @param selectedFields
	 *            The fields of the view to draw from.
	 * 
	 * @return true when hooked up successfully, otherwise false.
	 */
	public boolean hookUpAnalysisFeature(AnalysisFeature analysisFeature, int inputIndex,
			String paneIdOrBufferName, boolean bufferBypass, String[] selectedFields) {

		// Both this feature and the source must have been added through this plugin, since their
		// contexts are read and linked below once the connection is made.
		if (analysisFeature == null) {
			Logger.error("Analysis Feature is null!");
			return false;
		}

		// Locate the AnalysisFeature of which the view (represented by paneId)
		// belongs.
		AnalysisFeature sourceAnalysisFeature = findAnalysisFeature(paneIdOrBufferName);
		// The source is looked up across all sessions by pane id in Eclipse or by buffer name in
		// scripting. The first match wins.
		if (sourceAnalysisFeature == null) {
			Logger.error("Unable to hook up Analysis Feature! View/Buffer doesn't belong to an Analysis Feature or Data Provider.");
			return false;
		}

		// Get the hook in point.
		BufferBypassHookInPoint bufferBypassHookInPoint = null;
		// A missing hook-in point is not an error. The code below then attaches through the
		// buffer, even when bypass was requested.
		if (!scripting) {
			// paneId is actually the paneIdOrBufferName
			String paneId = paneIdOrBufferName;
			bufferBypassHookInPoint = sourceAnalysisFeature.getBufferBypassHookInByPaneId(paneId);

		} else {
			// Note paneId is actually a buffername
			String bufferName = paneIdOrBufferName;
			bufferBypassHookInPoint = sourceAnalysisFeature.getBufferBypassHookInByBufferName(bufferName);
		}

		// Is direct buffer bypass needed?
		if (bufferBypassHookInPoint == null || !bufferBypass) {
			// No bypass
			// Obtain BufferAttachedInput of Analysis Feature.
			BufferAttachedInput bufferAttachedInput = analysisFeature.makeBufferAttachedInput(inputIndex);
			if (bufferAttachedInput == null) {
				Logger.error("Analysis Feature " + analysisFeature.getName() + " could not be hooked up!");
				return false;
			}
			// Hook up
			bufferAttachedInput.attachTo(paneIdOrBufferName, selectedFields);
		} else {
			BufferBypassInput bufferBypassInput = analysisFeature.makeBufferBypassInput(inputIndex);
			BufferBypassOutput bufferBypassOutput = bufferBypassHookInPoint.createOutput();
			// hook up
			bufferBypassOutput.hookTo(bufferBypassInput);
		}

		// Update tree with new connection and data context.

		// Locate the data context of the parent analysisFeature.
		String dataContextName = analysisFeatureContexts.get(sourceAnalysisFeature).getDataContextName();

		// Set the data context of the current analysis feature.
		analysisFeatureContexts.get(analysisFeature).setDataContextName(dataContextName);

		// Add the current analysis feature to children of the source analysis feature's children list.
		analysisFeatureContexts.get(sourceAnalysisFeature).getChildrenList().add(analysisFeature);

		// Add the source analysis feature to current analysis feature's parent list.
		analysisFeatureContexts.get(analysisFeature).getParentsList().add(sourceAnalysisFeature);

		if (!scripting) {
			// paneId is actually the paneIdOrBufferName.
			String paneId = paneIdOrBufferName;

			// The data context was copied from the source only here, at hook-up. Later changes
			// reach this feature only through setDataContext walking the source's children list.
			updateAnalysisFeatureViewTitles(analysisFeature);
			setAnalysisFeatureViewStatusBars(analysisFeature, sourceAnalysisFeature, paneId);

			if (System.getProperty("os.name").contains("Windows")) {
				// Connect display GUI group.
				String[] viewIds = analysisFeature.getViewIds();

				// With no views there is no group to join. The tree and title updates above are
				// already done, so this still counts as success.
				if (viewIds.length == 0) {
					return true;
				}

				ViewModel viewModel = (ViewModel) analysisFeature.getAnalysisSolution().getSolution().getViewModel();
				// The source pane may have existing groups.
				Map<String, ViewGroup> viewGroups = viewModel.getViewGroupMgr().getViewGroups();

				// Only the first group found to hold the source pane receives the new views. When
				// several groups hold it, map iteration order decides which one.
				for (ViewGroup viewGroup : viewGroups.values()) {
					if (viewGroup.isMember(paneId)) {
						for (String viewId : viewIds) {
							viewGroup.addMember(viewId);
						}
						break;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Remove an {@code AnalysisFeature} from its {@code AnalysisSession}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to remove.
	 */
	public void removeAnalysisFeature(AnalysisFeature analysisFeature) {

		// Remove AnalysisFeature from analysisSession.
		AnalysisSession session = analysisFeature.getAnalysisSolution().getAnalysisSession();
		session.removeAnalysisFeature(analysisFeature);

		// Manage AnalysisFeatureContexts map.
		ArrayList<AnalysisFeature> parentAnalysisFeatures = analysisFeatureContexts.get(analysisFeature).getParentsList();
		// Each parent drops this feature from its children, so later setDataContext calls on the
		// parent no longer reach it.
		for (AnalysisFeature parent : parentAnalysisFeatures) {
			analysisFeatureContexts.get(parent).getChildrenList().remove(analysisFeature);
		}
		// Each child drops this feature from its parents, so removing the child later still finds a
		// context for every parent it lists.
		for (AnalysisFeature child : analysisFeatureContexts.get(analysisFeature).getChildrenList()) {
			analysisFeatureContexts.get(child).getParentsList().remove(analysisFeature);
		}
		// The context is dropped only after its parent list has been read above.
		analysisFeatureContexts.remove(analysisFeature);

		// If running in Eclipse then remove the ViewGroup for the
		// AnalysisFeature.
		if (!scripting) {

			// Deletes the group named by the instance name, the name addDataProvider uses when it
			// creates one.
			ViewModel viewModel = (ViewModel) analysisFeature.getAnalysisSolution().getSolution().getViewModel();

			String groupName = analysisFeature.getInstanceName();
			viewModel.getViewGroupMgr().deleteGroup(groupName);
		}
	}

	/**
	 * Set the data context name of the analysis feature and its children.
	 * <p>
	 * Calling this method will update the view title automatically.
	 * </p>
	 * 
	 * @param analysisFeature
	 *            the analysisFeature being updated.
	 * @param dataContextName
	 *            the set name of data context to be set.
	 */
	public void setDataContext(AnalysisFeature analysisFeature, String dataContextName) {
		// Get analysisFeature's context
		AnalysisFeatureContext analysisFeatureContext = analysisFeatureContexts.get(analysisFeature);

		// Set Context Name
		analysisFeatureContext.setDataContextName(dataContextName);
		// Titles are refreshed at each level as the recursion goes down the children lists.
		updateAnalysisFeatureViewTitles(analysisFeature);

		// Recursively go through children setting data collection name.
		ArrayList<AnalysisFeature> childrenList = analysisFeatureContext.getChildrenList();

		// The walk keeps no visited set. A feature reachable through two parents is updated once
		// per path, and the children links must not form a cycle.
		for (AnalysisFeature childAnalysisFeature : childrenList) {
			setDataContext(childAnalysisFeature, dataContextName);
		}
	}

	/**
	 * Get the data context name of the analysis feature.
	 * 
	 * @param analysisFeature
	 *            the analysisFeature being updated.
	 *            
	 * @return the data context name of the analysis feature.
	 */
	public String getDataContext(AnalysisFeature analysisFeature) {
		// Null until a hook-up or setDataContext has set a name. The feature must have a context
		// entry.
		AnalysisFeatureContext analysisFeatureContext = analysisFeatureContexts.get(analysisFeature);
		return analysisFeatureContext.getDataContextName();
	}

	/**
	 * Launch a {@code Configuration Dialog} for an {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to configure.
	 */
	public void configureAnalysisFeature(AnalysisFeature analysisFeature) {
		AnalysisSolution solution = analysisFeature.getAnalysisSolution();
		solution.configureAnalysisFeature(analysisFeature);
	}

	/**
	 * Start an {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to start.
	 * @param numberOfSamples
	 *            The number of samples to run the {@code AnalysisFeature}.
	 */
	public void startAnalysisFeature(AnalysisFeature analysisFeature, Long numberOfSamples) {
		// Configuration is not skipped on this path.
		startAnalysisFeature(analysisFeature, numberOfSamples, false);
	}

	/**
	 * Start an {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to start.
	 * @param numberOfSamples
	 *            The number of samples to run the {@code AnalysisFeature}.
	 * @param skipConfigure
	 *            When {@code true} the configuration step is skipped.
	 */
	public void startAnalysisFeature(AnalysisFeature analysisFeature, Long numberOfSamples, boolean skipConfigure) {
		AnalysisSolution solution = analysisFeature.getAnalysisSolution();
		solution.startAnalysisFeature(analysisFeature, numberOfSamples, skipConfigure);
	}

	/**
	 * Stop the {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to stop.
	 */
	public void stopAnalysisFeature(AnalysisFeature analysisFeature) {
		AnalysisSolution solution = analysisFeature.getAnalysisSolution();
		solution.stop(analysisFeature);
	}

	/**
	 * Clear data for an {@code AnalysisFeature}.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to clear data for.
	 */
	public void clearData(AnalysisFeature analysisFeature) {
		AnalysisSolution solution = analysisFeature.getAnalysisSolution();
		// Same call as resetAnalysisFeature, but with the flag set to true.
		solution.resetAnalysisFeature(analysisFeature, true);
	}

	/**
	 * Reset the {@code AnalysisFeature} to the default state.
	 * 
	 * @param analysisFeature
	 *            The AnalysisFeature to reset.
	 */
	public void resetAnalysisFeature(AnalysisFeature analysisFeature) {
		AnalysisSolution solution = analysisFeature.getAnalysisSolution();
		solution.resetAnalysisFeature(analysisFeature, false);
	}

	/**
	 * Find the Analysis Feature with the given bufferName or paneId.
	 * 
	 * @param paneIdOrBufferName
	 *            the paneId in Eclipse, the bufferName in scripting.
	 * 
	 * @return Analysis Feature if found, null if not found.
	 */
	public AnalysisFeature findAnalysisFeature(String paneIdOrBufferName) {
		// Sessions are searched in the order the session manager returns them. The result is null
		// if no session knows the pane or buffer.
		AnalysisFeature analysisFeature = null;

		Iterator<AnalysisSession> it = analysisSessionManager.getAnalysisSessions().iterator();

		while (it.hasNext() == true) {
			AnalysisSession analysisSession = it.next();

			if (!scripting) {
				// paneIdOrBufferName is actually the paneId in Eclipse.
				String paneId = paneIdOrBufferName;
				analysisFeature = analysisSession.findAnalysisFeatureByPaneId(paneId);
			} else {
				// paneIdOrBufferName is actually the bufferName in scripting.
				String bufferName = paneIdOrBufferName;
				analysisFeature = analysisSession.findAnalysisFeatureByBufferName(bufferName);
			}

			if (analysisFeature != null) {
				break;
			}
		}

		return analysisFeature;
	}

	/** To update the title of the views belonging to the analysis feature.
	 * <p>
	 * The title of the view is composed of the analysis activity name and, if
	 * set, " &gt; " and the analysis unit name. When the analysis feature has
	 * more than one view, ": " and the view name follow. When a data context
	 * name is set, " - " and the data context name are appended.
	 * </p>
	 * 
	 * @param analysisFeature
	 *            the analysisFeature to be updated.
	 */
	private void updateAnalysisFeatureViewTitles(AnalysisFeature analysisFeature) {
		
		// View titles are not managed in scripting.
		if (scripting) {
			return;
		}
		
		// Get the context
		AnalysisFeatureContext analysisFeatureContext = analysisFeatureContexts.get(analysisFeature);

		// Get the base view title found in the context
		String analysisActivityName = analysisFeatureContext.getAnalysisActivityName();
		String analysisUnitName = analysisFeatureContext.getAnalysisUnitName();
		String dataContextName = analysisFeatureContext.getDataContextName();

		// Compose the base title for all views belonging to the analysis feature.
		StringBuilder baseTitle = new StringBuilder();
		// Example: activity "Profile", unit "Core0", two views "Summary" and "Detail", and data
		// context "Run1" give "Profile > Core0: Summary - Run1". With a single view the title is
		// "Profile > Core0 - Run1". A null activity name appends the text "null".
		baseTitle.append(analysisActivityName);
		if (analysisUnitName != null) {
			baseTitle.append(" > ").append(analysisUnitName);
		}
		// Get Views and set their names
		for (final String viewName : analysisFeature.getViewNames()) {

			// Each view starts from a fresh copy, so one view's suffixes do not carry into the
			// next.
			final StringBuilder title = new StringBuilder(baseTitle);

			// If there is more than one view in this Analysis Feature then add
			// the View Name onto the title.
			if (analysisFeature.getViewNames().length > 1) {
				title.append(": ").append(viewName);
			}

			// An empty data context name still adds the " - " separator here. The status bar text
			// leaves it out.
			if (dataContextName != null) {
				title.append(" - ").append(dataContextName);
			}

			// Use the viewId for setting the title.
			final String viewId = analysisFeature.getHostViewIdByViewName(viewName);

			final String titleString = title.toString();
			// The title is applied later on the UI thread and this call returns at once. The
			// strings are fixed now, so later context changes need another update.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					PartManager.setViewTitle(viewId, titleString);
				}
			});
		}

	}

	/**
	 * To set up the current analysis feature's status bar message with parent
	 * analysis feature's name and its associated view.
	 * 
	 * @param analysisFeature
	 *            current analysis feature.
	 * @param parentAnalysisFeature
	 *            parent analysis feature.
	 * @param paneId
	 *            pane to tell view title.
	 */
	private void setAnalysisFeatureViewStatusBars(AnalysisFeature analysisFeature, AnalysisFeature parentAnalysisFeature, String paneId) {

		// Get the Context of the parent analysisFeature found in the context
		AnalysisFeatureContext parentAnalysisFeatureContext = analysisFeatureContexts.get(parentAnalysisFeature);

		// Get the base view title found in the context
		String parentAnalysisActivityName = parentAnalysisFeatureContext.getAnalysisActivityName();
		String parentAnalysisUnitName = parentAnalysisFeatureContext.getAnalysisUnitName();
		String parentDataContextName = parentAnalysisFeatureContext.getDataContextName();
		String parentViewName = parentAnalysisFeature.getViewName(paneId);

		// Compose the base status bar messages for all views belonging to the
		// current analysis feature.
		final StringBuilder baseStatusMessage = new StringBuilder();
		baseStatusMessage.append("Launched from ");
		// Example: "Launched from Profile > Core0: Summary - Run1".
		baseStatusMessage.append(parentAnalysisActivityName);
		if (parentAnalysisUnitName != null) {
			baseStatusMessage.append(" > ").append(parentAnalysisUnitName);
		}
		baseStatusMessage.append(": ").append(parentViewName);
		// Null and empty data context names are both left out here.
		if (parentDataContextName != null && parentDataContextName.length() > 0) {
			baseStatusMessage.append(" - ").append(parentDataContextName);
		}

		// Get views and set their names
		for (String viewName : analysisFeature.getViewNames()) {
			// Get viewId
			final String p_paneId = analysisFeature.getViewIdByViewName(viewName);

			// Get hostViewId
			final String hostViewId = analysisFeature.getHostViewIdByViewName(viewName);

			// Get final status message
			final String statusMessageString = baseStatusMessage.toString();

			// Do the job
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					// syncExec blocks the caller until each status bar is set.
					StatusBar statusBar = new StatusBar(p_paneId, hostViewId);
					statusBar.setStatusField(0, statusMessageString);
				}
			});
		}
	}

	/**
	 * Find the Analysis Unit name of the analysis feature that has the given paneId.
	 * 
	 * @param paneId
	 *            the target pane.
	 * 
	 * @return the analysis unit name or null if it's not available.
	 */
	String findAnalysisUnitNameByPaneId(String paneId) {
		AnalysisFeature analysisFeature = findAnalysisFeature(paneId);
		// A null feature from the lookup also gives a null context, since HashMap.get accepts a
		// null key.
		AnalysisFeatureContext analysisFeatureContext = analysisFeatureContexts.get(analysisFeature);
		
		if (analysisFeatureContext == null) {
			return null;  // No known analysis feature owns the pane.
		}
		
		String analysisUnitName = analysisFeatureContext.getAnalysisUnitName();
		return analysisUnitName;
	}
}
