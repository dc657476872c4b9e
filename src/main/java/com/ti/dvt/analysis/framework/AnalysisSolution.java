package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.datamodel.ui.Logger;

import java.beans.ExceptionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.SAXParseException;

/**
 * Implements Analysis Feature configuration and analytics flow. Contains a
 * list of Analysis Feature instances, all feeding a set of views NOT
 * connected to Data Sources. Provides high level controls of Analysis Feature
 * analytics flow scheme, Solution creation and teardown, and connectivity
 * between Analysis Feature instances.
 */
public class AnalysisSolution implements ExceptionListener {

	 public static final boolean DEBUG = false;
	 
	 /**
	  * Read once per class load. Boolean.valueOf yields true only for "true" in any case, so an
	  * unset property means GUI mode. Scripting mode matches features by buffer name, GUI mode by
	  * pane (view) id.
	  */
	 private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
	 
	 public static final String NO_DATA = "<No Data>";


	// the owned Analysis Feature's analysis session
	private AnalysisSessionManager analysisSessionManager = AnalysisSessionManager.getInstance();
	private AnalysisSession analysisSession;
	// this Analysis Feature solution instance
	private SolutionManager solutionManager = SolutionManager.getDefault();
	private Solution solution;
	private String debugContext;
	// this Analysis Feature solution's data model
	private DataModel dataModel;
	private String name = NO_DATA;
	// the list of Analysis Feature instances managed by this class
	private ArrayList<AnalysisFeature> analysisFeaturesList;

	/**
	 * 
	 * @param analysisSession
	 */
	AnalysisSolution(AnalysisSession analysisSession) {
		this.analysisSession = analysisSession;
	}

	public AnalysisSession getAnalysisSession() {
		return analysisSession;
	}

	/**
	 * Resets all Analysis Features of this Analysis Solution.
	 */
	synchronized void reset() {
		for (AnalysisFeature analysisFeature : analysisFeaturesList) {
			resetAnalysisFeature(analysisFeature, false);
		}

	}

	/**
	 * Create a Solution for this Analysis Session in a new temporary path.
	 * @param debugContext
	 * @return
	 */
	boolean create(String debugContext) {
		// Each solution gets its own folder named by the current time in milliseconds, e.g.
		// <temp>/AnalysisSolution12345/AnalysisSolution.
		String analysisSolutionPath = AnalysisRegistry.getAnalysisSolutionsTempPath() + File.separator + "AnalysisSolution" + System.currentTimeMillis() + File.separator;
		String analysisSolutionName = "AnalysisSolution";
		solution = solutionManager.createSolution(analysisSolutionPath + analysisSolutionName);
		this.debugContext = debugContext;
		if (solution == null) {
			Logger.error("Could not create Solution: createSolution failed.");
			return false;
		}
		solution.setAutoSaveEnabled(false);
		// get the data model of this Analysis Feature
		dataModel = solution.getDataModel();
		if (dataModel == null) {
			Logger.error("Could not create Analysis Solution: dataModel is null.");
			return false;
		}
		// Data model errors are routed to exceptionThrown below.
		dataModel.setExceptionListener(this);
		// The list exists only after a successful create. Before that, reset, add, find and close
		// would throw NullPointerException on it.
		analysisFeaturesList = new ArrayList<AnalysisFeature>();
		return true;
	}

	/**
	 * Adds an Analysis Feature to this Analysis Solution. Configures the
	 * Analysis Feature and feeding set of views.
	 * 
	 * @param analysisFeatureName
	 * @param globalInstanceNum
	 * @param debug
	 * @return
	 */
	synchronized AnalysisFeature addAnalysisFeature(AnalysisRegistry.AnalysisLibrary analysisLibrary, String analysisFeatureName, Integer globalInstanceNum, boolean debug) {
		// Null allocates a new global instance number for this name; a non-null value is used as
		// given.
		if (globalInstanceNum == null) {
			globalInstanceNum = analysisSessionManager.getAnalysisFeatureNameInstanceList().addInstance(analysisFeatureName);
		}
		AnalysisFeature analysisFeature = new AnalysisFeature(analysisLibrary, analysisFeatureName, globalInstanceNum, this);
		// On a failed create the feature is not added to the list and null is returned.
		if (!analysisFeature.create(debug)) {
			return null;
		}
		// add it to the end of this Analysis Solution's list
		analysisFeaturesList.add(analysisFeature);
		return analysisFeature;
	}

	/**
	 * @param analysisFeature
	 */
	synchronized void removeAnalysisFeature(AnalysisFeature analysisFeature) {
		// Lock order is this solution, then the feature. startAnalysisFeature takes only the
		// feature lock.
		synchronized (analysisFeature) {
			// Captured before tearDown so the parents can prune outputs left without a hooked
			// feature once this one is gone.
			ArrayList<BufferBypassHookInPoint> parentHookInPoints = analysisFeature.getParentHookInPoints();
			analysisSessionManager.getAnalysisFeatureNameInstanceList().removeInstance(analysisFeature.getName(), analysisFeature.getGlobalInstanceNumber());
			analysisFeature.tearDown();
			analysisFeaturesList.remove(analysisFeature);
			for (BufferBypassHookInPoint parentHookInPoint : parentHookInPoints) {
				parentHookInPoint.removeUnhookedOutputs();
			}
		}
	}

	/**
	 * Finds the Analysis Feature associated with the pane Id.
	 * @param paneId not null
	 * @return Analysis Feature; <code>null</code> if the pane Id is not found
	 */
	synchronized AnalysisFeature findAnalysisFeatureByPaneId(String paneId) {

		String[] viewIds;
		// Features are searched in insertion order and the first match wins.
		for (AnalysisFeature analysisFeature : analysisFeaturesList) {
			// get the list of view Ids associated with this Analysis Feature
			viewIds = analysisFeature.getViewIds();
			for (String viewId : viewIds) {
				if (viewId.equals(paneId)) {
					return analysisFeature;
				}
			}
		}
		// return null if there was no pane Id found
		return null;
	}

	synchronized AnalysisFeature findAnalysisFeatureByBufferName(String bufferNameRequested) {
		for (AnalysisFeature analysisFeature : analysisFeaturesList) {
			String[] bufferNames = analysisFeature.getBufferNames();
			for (String bufferName : bufferNames) {
				if (bufferName.equals(bufferNameRequested)) {
					return analysisFeature;
				}
			}
		}
		return null;			
	}

	/**
	 * ExceptionListener implementation. Logs configuration errors reported by
	 * the Data Model; parse warnings are ignored.
	 * 
	 * @see java.beans.ExceptionListener#exceptionThrown(java.lang.Exception)
	 */
	@Override
	public void exceptionThrown(Exception e) {
		// Parse exceptions are dropped, configuration exceptions are logged, and every other
		// exception type is silently ignored.
		if (e instanceof SAXParseException) {
			// ignore this warning
		} else if (e instanceof DataModel.ConfigurationException) {
			e.printStackTrace();
			Logger.error("DVT Analysis Solution Configuration Error", e, this.getAnalysisSession().getFullName());
		}
	}

	void close() {
		// make a copy of AFs so we can clean it up
		ArrayList<AnalysisFeature> analysisFeaturesList_clone = (ArrayList<AnalysisFeature>) analysisFeaturesList.clone();

		for (AnalysisFeature analysisFeature : analysisFeaturesList_clone) {
			removeAnalysisFeature(analysisFeature);
		}
		// The solution is closed only after every feature has been torn down.
		solution.close();
	}

	private void resetAllChildrenOf(IDataProcessor startNode) {
		ArrayList<IDataProcessor> children = dataModel.getDataProcessors(startNode, IDataProcessor.class, true);
		for (int i=0; i<children.size(); i++) {
			IDataProcessor child = children.get(i);
			child.reset();
		}
	}

	private void resetAllChildrenOf(ArrayList<IDataProcessor> startNodesList) {
		for (IDataProcessor startNode : startNodesList) {
			resetAllChildrenOf(startNode);
		}
	}

	/**
	 * Holds only sources that have at least one listener; emptied lists are removed. Access is not
	 * synchronized.
	 */
	HashMap<IFlowControl.ISource2, ArrayList<DataSourceEventListener>> dataSourceListenersMap = new HashMap<IFlowControl.ISource2, ArrayList<DataSourceEventListener>>();

	public void addDataSourceEventListener(IFlowControl.ISource2 dataSource, DataSourceEventListener listener) {
		if (!dataSourceListenersMap.containsKey(dataSource)) {
			ArrayList<DataSourceEventListener> listenerList = new ArrayList<DataSourceEventListener>();
			dataSourceListenersMap.put(dataSource, listenerList);
		}
		// Duplicates are kept, so a listener added twice is notified twice.
		dataSourceListenersMap.get(dataSource).add(listener);
	}
	public void removeDataSourceEventListener(IFlowControl.ISource2 dataSource, DataSourceEventListener listener) {
		if (!dataSourceListenersMap.containsKey(dataSource))
			return;
		ArrayList<DataSourceEventListener> listenerList = dataSourceListenersMap.get(dataSource);
		if (listenerList != null) {
			// Removes only the first occurrence of the listener.
			listenerList.remove(listener);
			if (listenerList.isEmpty())
				dataSourceListenersMap.remove(dataSource);
		} else
			dataSourceListenersMap.remove(dataSource);
	}

	private void firePreRunAnalysisFeature(IFlowControl.ISource2 dataSource) {
		ArrayList<DataSourceEventListener> listenerList = dataSourceListenersMap.get(dataSource);
		if(listenerList != null){
			for (DataSourceEventListener listener : listenerList)
				if (listener != null)
					listener.onPreRunAnalysisFeature(dataSource);
		}			
	}
	private void firePostRunAnalysisFeature(IFlowControl.ISource2 dataSource) {
		ArrayList<DataSourceEventListener> listenerList = dataSourceListenersMap.get(dataSource);
		if(listenerList != null){
			for (DataSourceEventListener listener : listenerList)
				if (listener != null)
					listener.onPostRunAnalysisFeature(dataSource);
		}
	}

	/*** AnalysisFeature Instance ***/

	/**
	 * @param analysisFeature
	 */
	synchronized void configureAnalysisFeature(AnalysisFeature analysisFeature) {
			// The data model stays locked while paths are connected and the feature configured;
			// the finally block releases it even if configure throws. Non-auto-update features
			// keep their bypass paths only for the duration of this call.
			try {
				solution.getDataModel().lock();
				connectBufferBypassPaths(analysisFeature);
				analysisFeature.configure();
				if (!analysisFeature.isAutoUpdate()) {
					disconnectBufferBypassPaths(analysisFeature);
				}
			} finally {
				solution.getDataModel().unLock();
			}
	}

	/**
	 * @param analysisFeature
	 */
	void stop(AnalysisFeature analysisFeature) {
		analysisFeature.stop();
	}

	/**
	 * 
	 */
	void stopAllAnalysisFeatures() {
		ArrayList<AnalysisFeature> analysisFeaturesList_clone = (ArrayList<AnalysisFeature>) analysisFeaturesList.clone();

		for (AnalysisFeature analysisFeature : analysisFeaturesList_clone) {
			analysisFeature.stop();
		}
	}

	/**
	 * @param analysisFeature
	 * @param excludeDataSources
	 */
	synchronized void resetAnalysisFeature(AnalysisFeature analysisFeature, boolean excludeDataSources) {
		try {
			solution.getDataModel().lock();
			connectBufferBypassPaths(analysisFeature);
			resetAnalysisFeatureStack(analysisFeature, excludeDataSources);
			if (!analysisFeature.isAutoUpdate()) {
				disconnectBufferBypassPaths(analysisFeature);
			}
		} finally {
			solution.getDataModel().unLock();
		}
	}

	/**
	 * Resets this feature's own paths, then recursively resets features attached to its panes or
	 * buffers.
	 */
	private void resetAnalysisFeatureStack(AnalysisFeature startAnalysisFeature, boolean excludeDataSources) {
		// reset this AF's paths
		resetConnectedPaths(startAnalysisFeature, excludeDataSources);

		// reset this AF's buffers' attached AFs
		String[] paneIdsOrBufferNames;
		if (!AnalysisSolution.scripting) {
			paneIdsOrBufferNames = startAnalysisFeature.getViewIds(); // get the list of view Ids associated with this Analysis Feature
		} else {
			paneIdsOrBufferNames = startAnalysisFeature.getBufferNames();
		}
		for (String paneIdOrBufferName : paneIdsOrBufferNames) {
			resetBufferAttachedAnalysisFeatures(paneIdOrBufferName, excludeDataSources);
		}


	}

	private void resetConnectedPaths(AnalysisFeature startAnalysisFeature, boolean excludeDataSources) {
		ArrayList<IFlowControl.ISource2> dataSources = startAnalysisFeature.getFeedingDataSources();
		for (IFlowControl.ISource2 dataSource : dataSources) {
			// With excludeDataSources true, the sources keep their state and only processors
			// downstream of them are reset.
			if (!excludeDataSources) {
				((IDataProcessor) dataSource).reset();
			}
			ArrayList<IDataProcessor> children = dataModel.getDataProcessors((IDataProcessor) dataSource, IDataProcessor.class, true);
			for (int i=0; i<children.size(); i++) {
				IDataProcessor child = children.get(i);
				child.reset();
			}

		}

	}

	/**
	 * @param startPaneIdOrBufferName
	 * @param excludeDataSources
	 */
	private void resetBufferAttachedAnalysisFeatures(String startPaneIdOrBufferName, boolean excludeDataSources) {
		// find the Analysis Features who have a pane attached to the specified pane Id or buffer name
		for (AnalysisFeature analysisFeature : analysisFeaturesList) {
			for (Input bufferAttachedInput : analysisFeature.getBufferAttachedInputs()) {
				boolean match = false;
				if (!AnalysisSolution.scripting) { // GUI
					match = ((BufferAttachedInput) bufferAttachedInput).getPaneId().equals(startPaneIdOrBufferName);
				} else {
					match = ((BufferAttachedInput) bufferAttachedInput).getBufferName().equals(startPaneIdOrBufferName);
				}

				// Only auto-update features are followed; others keep their state.
				if (match && analysisFeature.isAutoUpdate()) {
					// process the Analysis Feature stack
					resetConnectedPaths(analysisFeature, excludeDataSources);
					// reset this feature's extended pane ids
					String[] paneIdsOrBufferNames;
					if (!AnalysisSolution.scripting) {
						paneIdsOrBufferNames = analysisFeature.getViewIds(); // get the list of view Ids associated with this Analysis Feature
					} else {
						paneIdsOrBufferNames = analysisFeature.getBufferNames();
					}
					for (String paneIdOrBufferName : paneIdsOrBufferNames) {
						resetBufferAttachedAnalysisFeatures(paneIdOrBufferName, excludeDataSources);
					}
					// One matching input is enough, so the rest of this feature's inputs are
					// skipped.
					break; // break out of the inner loop since this Analysis Feature has already been processed
				}
			}
		}
	}
	
	/**
	 * With kontinue true, nothing is stopped, reset or reconfigured. With it false, the stop and
	 * reset happen only when every feeding source is stopped or halted, which includes an empty
	 * source list. If any source is still running, only configure() runs.
	 */
	void startAnalysisFeature(final AnalysisFeature analysisFeature, Long numberOfSamples, boolean kontinue) {
	  synchronized(analysisFeature) {
		 try {
			 solution.getDataModel().lock();
			 connectBufferBypassPaths(analysisFeature);
			 
			 final ArrayList<IFlowControl.ISource2> dataSourcesList = analysisFeature.getFeedingDataSources();
			 // Shared countdown for the listeners below. With no feeding sources it starts at 0
			 // and no listener is registered, so this method never calls doneRunning or fires
			 // post-run events.
			 final AtomicInteger numDataSources = new AtomicInteger(dataSourcesList.size());
			 
			 boolean skipStopAndReset;
			 if (!kontinue) {
				 skipStopAndReset = false;
				 for (IFlowControl.ISource2 dataSource : dataSourcesList) {
					 if (!dataSource.isStoppedOrHalted()) {
						 skipStopAndReset = true;
						 break;
					 }
				 }
			 } else {
				 skipStopAndReset = true;
			 }
			 if (!skipStopAndReset) {
				 stop(analysisFeature);
				 resetAnalysisFeatureStack(analysisFeature, false);
			 }	
			 for (IFlowControl.ISource2 dataSource : dataSourcesList) {
				 firePreRunAnalysisFeature(dataSource);
			 }
			 for (IFlowControl.ISource2 dataSource : dataSourcesList) {
				 // reports the feature as done once all of its data sources have completed
				 class AnalysisFeatureHaltedListener implements IBuffer.IDiscontinuityEvent {
					 IFlowControl.ISource2 dataSource;

					 public AnalysisFeatureHaltedListener(IFlowControl.ISource2 dataSource) {
						 this.dataSource = dataSource;
					 }

					 public void onDiscontinuity(String msg) {
						 // Only these two messages count as completion; any other discontinuity is
						 // ignored.
						 if (msg.equals("End of Data") || msg.equals("Request Complete")) {
							 // Each listener removes itself on its first completion message, so a
							 // source counts down at most once.
							 this.dataSource.removeDiscontinuityEventListener(this);
							 // The last source to finish calls doneRunning, disconnects
							 // non-auto-update paths and fires post-run events for every source.
							 if (numDataSources.decrementAndGet() == 0) {
								 analysisFeature.doneRunning();
								 if (!analysisFeature.isAutoUpdate()) {							
										disconnectBufferBypassPaths(analysisFeature);
								 }
								 for (IFlowControl.ISource2 source : dataSourcesList)
									 firePostRunAnalysisFeature(source);

							 }
						 }

					}
				 }
				 // Listeners are registered before configure() and run(), so a completion during
				 // the run is not missed.
				 dataSource.addDiscontinuityEventListener(new AnalysisFeatureHaltedListener(dataSource));
			 }
			 if (!kontinue)
				 analysisFeature.configure();

		 } finally {
			 solution.getDataModel().unLock();
		 }

		 // Runs after the data model is unlocked but still under the feature's lock.
		 analysisFeature.run(numberOfSamples);
	  }
	}

	/**
	 * With inUseTestOnly true, this only reports whether affected connections exist; nothing is
	 * disconnected.
	 */
	private boolean isolate(AnalysisFeature analysisFeature, boolean inUseTestOnly) {
		boolean affectedUpstreamAFsInUse = isolateUpstreamAFs(analysisFeature, inUseTestOnly);
		boolean affectedChildAFsInUse = isolateChildAFs(analysisFeature, inUseTestOnly);
		// Non-short-circuit OR, so both passes always run even when the first reports an in-use
		// connection.
		return affectedUpstreamAFsInUse | affectedChildAFsInUse;
	}

	private boolean isolateUpstreamAFs(AnalysisFeature analysisFeature, boolean inUseTestOnly) {
		boolean affectedUpstreamAFsInUse = false;
		for (BufferBypassHookInPoint parentHookInPoint : analysisFeature.getParentHookInPoints()) {
			affectedUpstreamAFsInUse |= parentHookInPoint.isConnected();
			for (AnalysisFeature analysisFeatureToDisconnect : findAnalysisFeaturesHookedTo(parentHookInPoint)) {
				if (!inUseTestOnly) {
					analysisFeatureToDisconnect.disconnectInputs();
				}
			}
			if (!inUseTestOnly) {
				parentHookInPoint.disconnectBuffer();
			}
			// Walks up through every ancestor feature, applying the same test or disconnect at
			// each level.
			affectedUpstreamAFsInUse |= isolateUpstreamAFs(parentHookInPoint.getAnalysisFeature(), inUseTestOnly);
		}
		return affectedUpstreamAFsInUse;
		
	}
	
	private boolean isolateChildAFs(AnalysisFeature analysisFeature, boolean inUseTestOnly) {
		boolean affectedChildAFsInUse = false;
		for (BufferBypassHookInPoint hookInPoint : analysisFeature.getHookInPoints()) {
			affectedChildAFsInUse |= hookInPoint.areBufferBypassOutputsConnected();
			for (AnalysisFeature analysisFeatureToDisconnect : findAnalysisFeaturesHookedTo(hookInPoint)) {
				if (!inUseTestOnly) {
					analysisFeatureToDisconnect.disconnectInputs();
				}
			}
		}
		return affectedChildAFsInUse;
	}

	/**
	 * Inputs, including the upstream chain, come first, then this feature's own hook-in buffers.
	 */
	private void connectBufferBypassPaths(AnalysisFeature analysisFeature) {
		connectBufferBypassInputPathsTo(analysisFeature);
		connectInternalBypassBuffersOf(analysisFeature);
	}

	private void disconnectBufferBypassPaths(AnalysisFeature analysisFeature) {
		analysisFeature.disconnectInputs();
		disconnectInternalBuffersOf(analysisFeature);
	}

	private void connectBufferBypassInputPathsTo(AnalysisFeature analysisFeature) {

		// Ancestors are connected before this feature's own inputs, so the chain is completed from
		// the topmost feature down.
		for (BufferBypassHookInPoint parentHookInPoint : analysisFeature.getParentHookInPoints()) {
			connectBufferBypassInputPathsTo(parentHookInPoint.getAnalysisFeature());
		}

		analysisFeature.connectInputs();

	}

	private void connectInternalBypassBuffersOf(AnalysisFeature analysisFeature) {
		for (BufferBypassHookInPoint hookInPoint : analysisFeature.getHookInPoints()) {
			hookInPoint.connectBuffer();
		}
	}

	private void disconnectInternalBuffersOf(AnalysisFeature analysisFeature) {
		for (BufferBypassHookInPoint hookInPoint : analysisFeature.getHookInPoints()) {
			hookInPoint.disconnectBuffer();
		}
	}

	private ArrayList<AnalysisFeature> findAnalysisFeaturesHookedTo(BufferBypassHookInPoint hookInPoint) {
		ArrayList<AnalysisFeature> foundList = new ArrayList<AnalysisFeature>();
		for (BufferBypassOutput output : hookInPoint.getBufferBypassOutputs()) {
			AnalysisFeature analysisFeature = output.getHookedTo().getAnalysisFeature();
			foundList.add(analysisFeature);
		}
		return foundList;
	}

	boolean isRunning() {
		// Always reports not running.
		return false;
	}

	/**
	 * Gets the Solutions data model
	 * 
	 * @return
	 */
	DataModel getDataModel() {
		return dataModel;
	}
	
	/**
	 * @deprecated
	 * @return
	 */
	@Deprecated
	public String getName() {
		return name;
	}

	/**
	 * Gets the DVT Solution managed by this class.
	 * 
	 * @return
	 */
	public Solution getSolution() {
		return solution;
	}

	String getDebugContext() {
		return debugContext;
	}

	void setDebugContext(String debugContext) {
		this.debugContext = debugContext;
	}
	
	/**
	 * Gets the list of AnalysisFeature instances contained in this analysisSolutions.
	 * @return array list of AnalysisFeature; null if this Analysis Solution has not been created
	 */
	public ArrayList<AnalysisFeature> getAnalysisFeatures() {
		// Returns the live list, not a copy; null until create succeeds.
		return analysisFeaturesList;
	}
}
