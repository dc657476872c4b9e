package com.ti.dvt.analysis.framework;

import com.ti.dvt.analysis.framework.AnalysisRegistry.AnalysisLibrary;
import com.ti.dvt.datamodel.analysis.prototyping.BufferDataSource;
import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataModel.ConfigurationException;
import com.ti.dvt.datamodel.core.DataModel.IDetachEvent;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.IDataProcessor.IOutput;
import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.core.IFlowControl.ISource;
import com.ti.dvt.datamodel.core.IFlowControl.ISource2;
import com.ti.dvt.datamodel.core.Sink;
import com.ti.dvt.datamodel.core.Tap;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.core.PaneInfo;
import com.ti.dvt.ui.views.core.ViewConnection;
import com.ti.dvt.ui.views.core.ViewConnectionMgr;
import com.ti.dvt.ui.views.core.ViewInfo;
import com.ti.dvt.ui.views.core.ViewManager;
import com.ti.dvt.ui.views.core.ViewModel;
import com.ti.util.File.FileUtil;

import java.beans.ExceptionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

/**
 * An instance takes one feature from an analysis library into a solution. It loads the feature's
 * shadow data and view models, renames them with an instance prefix, registers its hook-in and
 * input taps, and moves processors and views into the solution's models.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AnalysisFeature implements ExceptionListener
{
	public static final boolean DEBUG = false;
	
	// Read once at class load; Boolean.valueOf gives false when the property is absent. When true,
	// nothing touches a view model, and the view ID/title prefixes stay null.
	static private boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
	
	static final String AFF_SIGNATURE = "AFF";
	static final String SEP = "/";
	static final String INSTANCE_NUMBER_PREFIX = "#";
	private static final String HOOK_IN_TAP_NAME = "$HookIn";
	private static final String INPUT_TAP_NAME = "$Input";
	private static final String DEBUG_LABEL = "$Debug";
	
	// The AnalysisFeature preceding us, hosting the views referenced by this instance.
	private	AnalysisFeature viewHostingAnalysisFeature;
		
	// The host library
	private AnalysisLibrary analysisLibrary;

	// The host AnalysisSolution the actual data is stored in
	private AnalysisSolution analysisSolution;

	// The "real" data model of the analysis task which is already transferred in the target solution
	private DataModel analysisDataModel;

	// The "real" view model of the analysis task which is already transferred in the target solution
	private ViewModel analysisViewModel;
	
	// Analysis Feature Data Model file as in the library
	private DataModel shadowAfDataModel;

	// Analysis Feature View Model file as in the library
	private ViewModel shadowAfViewModel;
	
	// The name of the Analysis Feature (e.g. FFT)
	private String name;

	// Absolute path of the Analysis Feature in the library; 'null' until first resolved
	private String libraryPath = null;
	
	// Globally increasing instance number within the entire solution (used for view ID creation)
	private int globalInstanceNumber;
	
	// {@link ViewModel} and Widgets are auto-updating
	private boolean autoUpdate = true;

	// Analysis is currently running 
	private boolean running = false;

	// Analysis has been run and data is available
	private boolean dataAvailable = false;
		
	// Glue point that must be hooked into for bypassing one buffer in the analysis flow.
	private ArrayList<BufferBypassHookInPoint> bufferBypassHookInPoints = new ArrayList<BufferBypassHookInPoint>();

	// Glue point(s) that must be hooked into for attaching an external buffer to the analysis flow, in other words, the Analysis Feature is "self inserting".
	private ArrayList<InputPoint> inputPoints = new ArrayList<InputPoint>();

	// list of all data sources starting this dataflow
	private ArrayList<ISource2> internalDataSources = new ArrayList<ISource2>();
	
	// mapping of internal view names to their respective IDs - used to derive the IDs from the names when only (internal) view names are available 
	private Map<String, String> viewIds = new HashMap<String, String>();

	// prefix for all data processor names in an instance of an analysis feature
	private String dataProcessorPrefix;
	
	// prefix for all 'secondary' ids in an instance of an analysis feature
	private String viewSecondaryIdPrefix;

	// prefix for all view titles in an instance of an analysis feature
	private String viewTitlePrefix;
	
	// list of AnalysisFeature event listeners
	private	ArrayList<AnalysisFeatureEventListener> analysisFeatureEventListeners = new ArrayList<AnalysisFeatureEventListener>();
	
	/**
	 * Events that can be sent to this and other connected Analysis Feature(s).
	 */
	private	enum AnalysisFeatureEvent
	{
		INPUT_DATA_CHANGED		
	}
	
	/**
	 * Default constructor.
	 *  
	 * @param analysisLibrary	The analysis library the analysis feature belongs to.
	 * @param name				Name of the analysis feature, e.g. 'FFT'.
	 * @param globalInstanceNumber	Global instance number for view naming.
	 * @param analysisSolution	The solution where the feature is instantiated. Contains the actual data.
	 */
	AnalysisFeature(AnalysisLibrary analysisLibrary, String name, int globalInstanceNumber, AnalysisSolution analysisSolution)
	{
		this.analysisLibrary = analysisLibrary;
		this.name = name;
		this.globalInstanceNumber = globalInstanceNumber;
		this.analysisSolution = analysisSolution;

		// get a reference to the data model
		this.analysisDataModel = analysisSolution.getDataModel();
		
		// In scripting mode analysisViewModel stays null; every view-related path must be guarded
		// by !scripting.
		if (!scripting)
			this.analysisViewModel = (ViewModel) analysisSolution.getSolution().getViewModel();
	}
	
	public AnalysisSolution getAnalysisSolution() 
	{
		return analysisSolution;
	}

	/**
	 * Gets the data processor whose original name (library name; without instance name
	 * prefix) equals {@code originalName} in the actual analysis solution.
	 * 
	 * @param originalName	Original name of the searched data processor, without instance name prefix.
	 */
	public IDataProcessor getDataProcessor(String originalName)
	{
		IDataProcessor dataProcessor = analysisDataModel.findProcessorByName(dataProcessorPrefix + originalName);
		return dataProcessor;
	}
	
	/**
	 * Get all data processors in this Analysis Feature instance of the actual analysis solution.
	 *
	 * @return	All data processors of this instance in the actual analysis solution.
	 */
	private ArrayList<IDataProcessor> getDataProcessors()
	{
		ArrayList<IDataProcessor> dataProcessorList = new ArrayList<IDataProcessor>();
		
		for (IDataProcessor dataProcessor : analysisDataModel.getDataProcessors(null, IDataProcessor.class, true))
		{
			// The prefix ends in SEP, so "FFT#1/" does not match processors of "FFT#10/".
			if (dataProcessor.getName().startsWith(dataProcessorPrefix))
			{
				dataProcessorList.add(dataProcessor);
			}
		}

		return dataProcessorList;
	}
	
	/**
	 * Gets all view IDs for this Analysis Feature instance in the actual analysis solution.
	 * 
	 * @return all view IDs
	 */
	public String[] getViewIds()
	{
		String[] emptyArray = {};
		return viewIds.values().toArray(emptyArray);
	}

	/**
	 * Gets all buffer names for this Analysis Feature instance in the actual analysis solution.
	 * 
	 * @return all buffer names
	 */
	public String[] getBufferNames()
	{
		ArrayList<String> bufferNames = new ArrayList<String>();
		
		for (IDataProcessor buffer : analysisDataModel.getDataProcessors(null, Buffer.class, true))
		{
			if (buffer.getName().startsWith(dataProcessorPrefix))
			{
				bufferNames.add(buffer.getName());
			}
		}
		
		return bufferNames.toArray(new String[0]);
	}
	
	/**
	 * Get the view ID of a view in this instance of an Analysis Feature with a certain name.
	 * 
	 * @param viewName	A view's name as defined in the Analysis Feature library.
	 * @return			The instance specific view ID as present in the actual analysis solution.
	 */
	public String getViewIdByViewName(String viewName)
	{
		return viewIds.get(viewName);
	}

	/**
	 * This can be used to derive the view ID of the Analysis Task as referenced in this instance from the internal name of the referenced view.
	 * The view IDs used by both Analysis Features are *different*.<br>
	 * 
	 * @param viewName	A view's name as defined in the library of the 'host' (i.e., preceding) Analysis Feature.
	 * @return			The instance specific view ID in the actual analysis solution of the 'host', as it is present in the Analysis Task.
	 */
	public String getHostViewIdByViewName(String viewName)
	{
		// Needs setViewHostingAnalysisFeature() to have been called with a non-null feature.
		return viewHostingAnalysisFeature.viewIds.get(viewName);
	}

	void setViewHostingAnalysisFeature(AnalysisFeature viewHostingAnalysisFeature)
	{
		this.viewHostingAnalysisFeature = viewHostingAnalysisFeature;
	}

	/**
	 * Get the Pane ID of the 0th pane of a view in this instance of an Analysis Feature with a certain name.
	 * 
	 * @param viewName	A view's name as defined in the Analysis Feature library.
	 * @return			The pane ID of the view's first pane in the actual analysis solution.
	 */
	public String getPaneIdByViewName(String viewName)
	{
		// Always uses pane 0 of the view.
		return analysisViewModel.getViewInfo(getViewIdByViewName(viewName)).getPaneInfo(0).getID();
	}
	
	/**
	 * 
	 * Initializes this Analysis Feature, loading a new data and view model
	 * as a template from the library.
	 * 
	 * @return {@code true} if creation was successful
	 */
	boolean create(boolean debug)
	{
		// First copies all the Analysis Feature files
		// from the library to the instance's directory in the solution.
		if (!copyAnalysisFeatureSolution())
		{
			return false;
		}
		
		// Loads the Analysis Feature data model.
		String analysisFeatureDataModelFile = getAbsoluteLibraryPath() + File.separator + getName() + ".sol" + ".dm";
		// The model file is read from the library directory, not the copied instance directory;
		// for feature "FFT" it is "<library path>/FFT.sol.dm".
		try
		{
			// Passing this as the ExceptionListener routes load errors to exceptionThrown(), which
			// only logs them.
			this.shadowAfDataModel = DataModel.load(analysisFeatureDataModelFile, this);
		}
		catch (FileNotFoundException e)
		{
			Logger.error("Analysis Feature not found in Library: " + analysisFeatureDataModelFile, e);
			e.printStackTrace();
		}
		
		// After a FileNotFoundException the model stays null, so this check is what aborts
		// create().
		if (shadowAfDataModel == null)
		{
			Logger.error("Analysis Feature Data Model is null.");
			return false;
		}

		if (!scripting)
		{
			// Loads the Analysis Feature's view model file.
			ArrayList<Exception> viewModelExceptionList = new ArrayList<Exception>();
			this.shadowAfViewModel = (ViewModel) ViewManager.getDefault().loadSimple(getAbsoluteLibraryPath(), getName() + ".sol", viewModelExceptionList);
			if (shadowAfViewModel == null)
			{
				Logger.error("Analysis Feature View Model is null.");
				return false;
			}
		}
		
		// Removes all $Debug data processors and views from the shadow Data and View Models.
		if (!debug)
		{
			// Debug removal runs before prefixProcessorNames and view renaming because it matches
			// the library names; after prefixing a name becomes e.g. "FFT#3/$Debug" and would no
			// longer start with "$Debug".
			removeDebugProcessors();
			if (!scripting)
				removeDebugViews();
		}

		// precache prefixes
		dataProcessorPrefix = getInstanceName() + SEP;
		if (!scripting)
		{
			// The secondary-ID prefix for "FFT" instance 3 is "AFF/FFT#3/". tearDown() deletes
			// views by this prefix, and extractInstanceNumberFromViewId() parses the number back
			// from it.
			viewSecondaryIdPrefix = getViewIdSignature(getName()) + getGlobalInstanceNumber() + SEP;
			viewTitlePrefix = getInstanceName() + SEP;
			
            // Rename all view IDs to the 'real' IDs as they will be stored in the actual ViewModel.
            for (String viewId : shadowAfViewModel.getViewIDs())
            {
                // Only the secondary ID changes; e.g. secondary "x" becomes "AFF/FFT#3/x", while
                // the primary ID is kept.
                String primaryId = ViewManager.extractPrimaryId(viewId);
                String secondaryId = ViewManager.extractSecondaryId(viewId);
                
                String newSecondaryId = viewSecondaryIdPrefix + secondaryId;
                shadowAfViewModel.changeViewId(viewId, ViewManager.getCompoundId(primaryId, newSecondaryId));
            }
			
            // build mapping for view IDs used in the scope of the Analysis Feature
            for (String viewId : shadowAfViewModel.getViewIDs())
            {
                // The map is built after the ID rename but before the title prefix, so its keys
                // are the library titles (e.g. "Spectrum") and its values the final IDs. Swapping
                // the two loops would key it by "FFT#3/Spectrum". When two views share a title,
                // the later one overwrites the earlier.
                ViewInfo viewInfo = shadowAfViewModel.getViewInfo(viewId);
                viewIds.put(viewInfo.getTitle(), viewId);
            }

            // Rename all view titles to the 'real' ones as they will be stored in the actual ViewModel.
            for (String viewId : shadowAfViewModel.getViewIDs())
            {
                ViewInfo viewInfo = shadowAfViewModel.getViewInfo(viewId);
                try 
				{
					// E.g. "Spectrum" becomes "FFT#3/Spectrum". On veto the title stays unprefixed
					// and the loop goes on.
					viewInfo.setTitle(viewTitlePrefix + viewInfo.getTitle());
				} 
				catch (PropertyVetoException e) 
				{
					Logger.error("Prefixing view titles failed.", e);
				}
            }
        }
		
		// Prefix all data processor with their instance name.
		prefixDataProcessorNames(dataProcessorPrefix);

		// Internal data sources, i.e. data sources that are connected directly, at the start of the dataflow
		// we internally need to keep track of; 
		// NOTE: do this before removing and transfer data elements.
		ArrayList<IDataProcessor> allDataSources = shadowAfDataModel.getDataProcessors(null, ISource2.class, false);
		for (IDataProcessor dataSource : allDataSources)
		{
			boolean exclude = false;
			// check if the $Input Tap of this data source exists
			ArrayList<IDataProcessor> taps = analysisDataModel.getDataProcessors(dataSource, Tap.class, true);
			for (IDataProcessor tap : taps)
			{
				String tapName = tap.getName();
				// Sources that have an "$Input" tap below them are not registered as internal data
				// sources.
				if (tapName.startsWith(dataProcessorPrefix + INPUT_TAP_NAME))
				{
					// if it exists, skip registration
					exclude = true;
					break;
				}
			}
			
			if (!exclude)
			{
				registerInternalDataSource((ISource2)dataSource);
			}
		}
		
		// List of Taps acting as the "glue" interface between the analysis feature and the actual analysis solution
		ArrayList<IDataProcessor> allTaps = shadowAfDataModel.getDataProcessors(null,Tap.class, true);
		
		// For all Taps which are Hook-In points
		for (IDataProcessor tap : allTaps)
		{
			String tapName = tap.getName();
			// Hook-in taps are matched by the prefixed name, e.g. "FFT#3/$HookIn".
			if (tapName.startsWith(dataProcessorPrefix + HOOK_IN_TAP_NAME))
			{
				registerBufferBypassHookIn((Tap)tap);
			}
		}
		
		// For all Taps which are the Self-Insert Input points
		for (IDataProcessor tap : allTaps)
		{
			String tapName = tap.getName();
			if (tapName.startsWith(dataProcessorPrefix + INPUT_TAP_NAME))
			{
				// first, parse the Input Tap number (i.e. for inserting the Tap to the inputs list at the correct position)
				int inputIndex = 0;
				int dotPosition = tapName.lastIndexOf(".");

				if (dotPosition != -1)
				{
					String indexString = tapName.substring(dotPosition + 1);
					inputIndex = Integer.valueOf(indexString);
				}

				registerInputPoint(inputIndex, (Tap)tap);
			}
		}
		
		// Copies the root elements (data processors) of the Analysis Feature's Data Model to the 
		// root of the Analysis Solution's Data Model.
		transferDataProcessors(shadowAfDataModel, analysisDataModel);
		
		if (!scripting)
			// Copies the views of the Analysis Feature into the actual analysis solution's view model.
			transferViews(shadowAfViewModel, analysisViewModel);
		
		// Let data processors configure themselves w.r.t. the analysis solution.
		ArrayList<IDataProcessor> dataProcessors = shadowAfDataModel.getDataProcessors(null, IDataProcessor.class, true);
		for (IDataProcessor dataProcessor : dataProcessors)
		{
			// A configuration failure is logged and the remaining processors are still configured;
			// create() still returns true.
			try 
			{
				dataProcessor.configure(analysisDataModel);
			} 
			catch (ConfigurationException e) 
			{
				Logger.error("Analysis Feature could not configured with the Analysis Solution DataModel", e);
				e.printStackTrace();
			}
		}
		
		return true;
	}

	
	private void removeDebugProcessors() 
	{
		ArrayList<IDataProcessor> dataProcessors = shadowAfDataModel.getDataProcessors(null, IDataProcessor.class, true);
		
		for (IDataProcessor dataProcessor : dataProcessors)
		{
			String dpName = dataProcessor.getName();
		
			// Matches "$Debug" exactly or "$Debug.<suffix>"; a name such as "$Debugger" is kept.
			if (dpName.startsWith(DEBUG_LABEL + ".") || dpName.equals(DEBUG_LABEL))
			{
				shadowAfDataModel.removeProcessor(dataProcessor, false);
			}
		}
	}

	private void removeDebugViews() 
	{
        ViewConnectionMgr vcm = (ViewConnectionMgr) shadowAfViewModel.getConnectionMgr();

		for (String viewId : shadowAfViewModel.getViewIDs())
		{
			ViewInfo viewInfo = shadowAfViewModel.getViewInfo(viewId);
			String viewTitle = viewInfo.getTitle();
			// Same naming rule as for processors, applied to view titles; connections targeting
			// the view are dropped too.
			if (viewTitle.startsWith(DEBUG_LABEL + ".") || viewTitle.equals(DEBUG_LABEL))
			{
				ViewManager.getDefault().deleteView(shadowAfViewModel, viewId);
				vcm.disconnectTarget(viewId);
			}
		}
		
	}

	/**
	 * Prefixes all data processor names in this data model with the instance name.
	 */
	private void prefixDataProcessorNames(String prefix)
	{
		ArrayList<IDataProcessor> dataProcessors = shadowAfDataModel.getDataProcessors(null, IDataProcessor.class, true);
		
		for (IDataProcessor dataProcessor : dataProcessors)
		{
			String dPname = dataProcessor.getName();
			// E.g. "Buffer1" becomes "FFT#3/Buffer1".
			String newName = prefix + dPname;
			dataProcessor.setName(newName);
			
			// Fix Sinks' connections ingoing from Taps.
			if (!scripting && dataProcessor instanceof Sink)
			{
		        ViewConnectionMgr vcm = (ViewConnectionMgr) shadowAfViewModel.getConnectionMgr();
		        // Sink connections still carry the library name, so they are looked up by the old
		        // name dPname and repointed to the prefixed name. Otherwise the panes would refer
		        // to a processor name that no longer exists in the model.
		        ArrayList<ViewConnection> connections = vcm.getSourceConnections(dPname);
		        for (ViewConnection connection : connections)
		        {
		        	// @see com.ti.dvt.ui.views.core.ViewConnection 'setSource()'
		        	connection.setSource(newName);
		        }
			}
		}
	}
	
	/**
	 * Copies all files from the library fileSystem, sub-tree of a single Analysis Feature, to the directory to which
	 * this Analysis Feature instance refers in the fileSystem of the target Solution.
	 * 
	 * @return 	{@code true} if copying was successful
	 */
	private boolean copyAnalysisFeatureSolution()
	{
		// Gets the absolute path for the Analysis Feature library sub-tree.
		String libraryPath = getAbsoluteLibraryPath();
		if (libraryPath == null)
		{
			return false;
		}
		
		// Gets the absolute path for the Analysis Feature instance sub-tree.
		String instancePath = getAbsoluteInstancePath();
		try 
		{
			// The whole library directory is copied to "<solution path>/<instance name>", e.g.
			// ".../FFT#3".
			FileUtil.copyFiles(new File(libraryPath), new File(instancePath));
		} 
		catch (IOException e) 
		{
			Logger.error("Failed to copy Analysis Feature solution files to Analysis Solution folder.", e);
			return false;
		}
		
		return true;
	}
	

	/**
	 * Gets the absolute file path of the directory to which this Analysis Feature instance refers in the host Analysis Solution.
	 * 
	 * @return	Absolute file path of the Analysis Feature instance in the Analysis Solution.
	 */
	String getAbsoluteInstancePath()
	{
		String instancePath = analysisSolution.getSolution().getPath() + File.separator + getInstanceName();
		return instancePath;
	}
	
	/**
	 * Gets the absolute file path of the directory to which this Analysis Feature instance refers in the host Analysis Library.
	 * 
	 * @return	Absolute file path of the Analysis Feature instance in the Analysis Library.
	 */
	public String getAbsoluteLibraryPath()
	{
		// If the path has not been found already
		if (libraryPath == null)
		{
			// Get the absolute path of the instance library fileSystem
			libraryPath = AnalysisRegistry.resolveAbsolutePathFor(getName(), analysisLibrary);
		}
		return libraryPath;
	}
	
	/**
	 * Transfers all data elements from the root of one data model as a parents of 
	 * the root object in another.
	 * 
	 * @param fromDm	The source data model.
	 * @param toDm		The target data model.
	 */
	private static void transferDataProcessors(DataModel fromDm, DataModel toDm) 
	{
		ArrayList<IDataProcessor> rootDataProcessors = fromDm.getDataProcessors(null, IDataProcessor.class, false);
		
		for (IDataProcessor rootDataProcessor : rootDataProcessors)
		{
			// register data processors with the actual analysis solution data model
			toDm.addSource(rootDataProcessor);
		}
	}

	/**
	 * Transfers the  
	 * 	-views
	 *  -Pane Info
	 *  -View Connections
	 * from one view model to the another.
	 * 
	 * @param viewModel		The source view model.
	 * @param toViewModel	The target view model.
	 */
	private static void transferViews(ViewModel viewModel, ViewModel toViewModel) 
	{
		// For all views in the source view model
		for (String viewId : viewModel.getViewIDs()) 
		{
			ViewInfo viewInfo = viewModel.getViewInfo(viewId);
			
			String viewTitle = viewInfo.getTitle();
			ArrayList<PaneInfo> paneInfoColl = viewInfo.getPaneInfoColl();
			
			// create the view in the target view model
			boolean success = toViewModel.createView(viewId, viewTitle, false);
			// A failed view stops the transfer: later views and all connections are not copied.
			if (!success)
			{
				Logger.error("Fatal error: Could not create view '" + viewId + "'.");
				return;
			}
			
			// get that newly created view
			ViewInfo toViewInfo = toViewModel.getViewInfo(viewId);

			// transfer the pane info to the target view
			toViewInfo.setPaneInfoColl(paneInfoColl);
		}
	
		ViewConnectionMgr vcm = (ViewConnectionMgr) viewModel.getConnectionMgr();
		ViewConnectionMgr toVcm = (ViewConnectionMgr) toViewModel.getConnectionMgr();

		ArrayList<ViewConnection> viewConnections = vcm.getConnections();
		// The same ViewConnection objects are appended to the target list, not copies of them.
		toVcm.getConnections().addAll(viewConnections);
	}
	
	/**
	 * Removes this Analysis Feature instance as a whole from the actual analysis solution.<br> 
	 * This will destroy all data processors with views and view connections. 
	 * Also, all file system objects referenced by this Analysis Feature 
	 * will be deleted from the file system.
	 */
	public void tearDown()
	{
		//Notify the Analysis Feature domain before removing to allow teardown operations.
		unhookAndDetach();
		
		// remove data processors from actual data model
		for (IDataProcessor dataProcessor : getDataProcessors())
		{
			// unhookAndDetach() has already run, so links to other features are cut before any
			// processor is notified and removed.
			if (dataProcessor instanceof IDetachEvent)
			{
				((IDetachEvent) dataProcessor).onDetached();
			}
			
			analysisDataModel.removeProcessor(dataProcessor, false);
		}
		
		if (!scripting)
		{
			// remove views
			Display.getDefault().asyncExec(new Runnable() 
			{
				@Override
				public void run() 
				{
					for (String viewId : analysisViewModel.getViewIDs()) 
					{
						// The trailing separator in the prefix keeps instance 3 ("AFF/FFT#3/")
						// from matching instance 30 ("AFF/FFT#30/").
						if (ViewManager.extractSecondaryId(viewId).startsWith(viewSecondaryIdPrefix))
						{
							ViewManager.getDefault().deleteView(analysisViewModel, viewId);
						}
					}
				}
			});
			// Both runnables are queued on the SWT UI thread and run after tearDown() returns, in
			// posting order. Solution views are deleted before the shadow view model is torn down.
			// The instance files below are already deleted by then.
			Display.getDefault().asyncExec(new Runnable() 
			{
				@Override
				public void run() 
				{
					shadowAfViewModel.tearDown(true);
				}
			});
		}
		
		// remove the instance's files from the solution
        FileUtil.delete(new File(getAbsoluteInstancePath()));
         
        // Finally clears the root processors still held by the shadow data model.
        ArrayList<IDataProcessor> roots = shadowAfDataModel.getDataProcessors(null, IDataProcessor.class, false);
        for (int j = 0; j < roots.size(); j++)
        {
            shadowAfDataModel.removeProcessor(roots.get(j), true);
        }
		
			
		// Resets all internal state of the Analysis Feature
		running = false;
		dataAvailable = false;
	}
		
	
	/**
	 * Registers a new internal data source with all loose ends of the dataflow graph; usually the semantic starting tap connected to a buffer.
	 * See {@link ISource2}.
	 * 
	 * @param dataSource
	 */
	void registerInternalDataSource(ISource2 dataSource)
	{
		internalDataSources.add(dataSource);
	}

	/**
	 * Remove a data source with all loose ends of the dataflow graph; usually the semantic starting tap connected to a buffer.
	 * See {@link ISource2}.
	 * 
	 * @param dataSource
	 */
	void unregisterInternalDataSource(ISource2 dataSource)
	{
		internalDataSources.remove(dataSource);
	}

	/**
	 * Get all view names of this Analysis feature instance.
	 * 
	 * @return	An array of view names.
	 */
	public String[] getViewNames()
	{
		String[] emptyArray = new String[0];
		return viewIds.keySet().toArray(emptyArray);
	}

	/**
	 * Get the name of a view in this Analysis feature instance given its id.
	 * 
	 * @return	The name of the view.
	 */
	String getViewName(String viewId)
	{
		// Linear reverse lookup; returns the first title mapped to viewId, or null if none is.
		Iterator<String> iterator = viewIds.keySet().iterator();
	    while (iterator.hasNext()) 
	    {
	        String viewName = iterator.next();
	        String candidateViewId = viewIds.get(viewName);
	        if (candidateViewId.equals(viewId)) return viewName;
	    }
		return null;
	}

	/**
	 * Get all field names from a single pane view this instance of an Analysis feature.
	 * 
	 * @param paneId	The pane that corresponds to a field source.
	 * @return			An array of field names.
	 */
	public String[] getFieldNames(String paneId)
	{
		ArrayList<String> fieldNames = new ArrayList<String>();

		ViewConnectionMgr vcm = (ViewConnectionMgr) analysisViewModel.getConnectionMgr();
		ArrayList<ViewConnection> connections = vcm.getTargetConnections(paneId);
		for (ViewConnection connection : connections)
		{
			// Each connection into the pane comes from a sink in the solution model. The field
			// names of all connected sinks are concatenated in connection order, and duplicates
			// are kept.
			String sinkName = (String)connection.getSource();
			IBuffer sink = (IBuffer)analysisDataModel.findProcessorByName(sinkName);
			IChannelDescriptor channelDescriptor = sink.getFormat();
			for (int i = 0; i < channelDescriptor.fieldCount(); i++)
			{
				fieldNames.add(channelDescriptor.fieldName(i));
			}
		}
		
		return fieldNames.toArray(new String[0]);
	}
	
	/**
	 * Creates a hook-in point that consists in a bypassable buffer and a buffer
	 * flow control Tap.
	 * 
	 * @param hookInTap	The hook-in Tap inside the Analysis Feature's Data Model.
	 */
	private void registerBufferBypassHookIn(Tap hookInTap)
	{
		//Cannot have more than 1 output a hook in Tap inside an Analysis Feature library.
		if (hookInTap.getNumOutputs() > 1)
		{
			Logger.error("The buffer bypass hook-in Tap must have only one output.");
			return;
		}

		// Gets the Tap downstream of the hook-in Tap, which should be the buffer flow control Tap.
		IDataProcessor dp = hookInTap.getOutput(0).getInput().getDataProcessor();

		//Cannot be other than a Tap
		if (!(dp instanceof Tap))
		{
			Logger.error("The buffer bypass hook-in Tap must be immediately followed by a buffer flow control Tap.");
			return;
		}
		
		Tap bufferFlowControlTap = (Tap) dp;

		//Cannot have more than 1 output
		if (bufferFlowControlTap.getNumOutputs() > 1)
		{
			Logger.error("The buffer flow control Tap must have only one output.");
			return;
		}
		
		// Get the DataProcessor downstream of the buffer flow control Tap, which should 
		// be a Sink (the buffer).
		IDataProcessor dp1 = bufferFlowControlTap.getOutput(0).getInput().getDataProcessor();
		
		if (!(dp1 instanceof Sink))
		{
			Logger.error("The buffer flow control Tap must be immediately followed by a Buffer.");
			return;
		}
		IDataProcessor buffer = dp1;

		//Creates a new hook-in point.
		BufferBypassHookInPoint bufferBypassHookInPoint = new BufferBypassHookInPoint(hookInTap, bufferFlowControlTap, buffer, this);
		
		// Adds the new Hook-In point to the Analysis Feature's list of such objects.
		bufferBypassHookInPoints.add(bufferBypassHookInPoint);
	}
	
	/**
	 * Registers a new Input hook-in point.
	 * 
	 * @param inputIndex	The input index to which the Input point connects.
	 * @param inputTap	The input Tap in the shadow Data Model slot.
	 */
	private void registerInputPoint(int inputIndex, Tap inputTap)
	{
		InputPoint inputPoint = InputPoint.newInputPoint(inputIndex, inputTap, this);
		
		if (inputPoint != null)
		{
			// ArrayList.add(index, e) needs 0 <= index <= size, so the "$Input" taps must be met
			// in ascending order without gaps. With an empty list, "$Input.1" seen before
			// "$Input.0" throws IndexOutOfBoundsException. A repeated index shifts the earlier
			// point one place to the right.
			inputPoints.add(inputIndex, inputPoint);
			
			// Disconnect the first parent of the input Tap in the Analysis Feature's
			// Data Model from its output.
			IOutput dmOutput = ((IDataProcessor) shadowAfDataModel.getParents(inputTap).get(0)).getOutput(0);
			// Cuts output 0 of the input tap's first parent in the shadow model. This detaches the
			// library-side feed from the input point.
			shadowAfDataModel.disConnectOutput(dmOutput);
		}
	}

	/**
	 * Creates a new BufferBypass input for an Analysis Feature.
	 * 
	 * @param inputPointIndex	The index of the new BufferBypass.
	 */
	BufferBypassInput makeBufferBypassInput(int inputPointIndex)
	{
		// The index must be within inputPoints; ArrayList.get throws IndexOutOfBoundsException
		// otherwise.
		InputPoint inputPoint = inputPoints.get(inputPointIndex);
		BufferBypassInput bufferBypassInput = inputPoint.makeBufferBypassInput();
		
		return bufferBypassInput;
	}
	
	/**
	 * Creates a new BufferAttached Input for an Analysis Feature.
	 * 
	 * @param inputPointIndex	The new index of the BufferAttached Input.
	 */
	BufferAttachedInput makeBufferAttachedInput(int inputPointIndex)
	{
		BufferAttachedInput bufferAttachedInput;
		if (inputPoints == null)
		{
			Logger.error("Analysis Feature " + getName() + " does not have any input points registered!");
			return null;
		}
		
		// Valid indices are 0..size-1; e.g. with 2 input points, index 2 logs an error and returns
		// null.
		if ((inputPoints.size() - 1) < inputPointIndex)
		{
			Logger.error("Analysis Feature " + getName() + " has only " + inputPoints.size() + " input points but input index " + inputPointIndex + " was requested!");
			return null;
		}
		
		InputPoint inputPoint = inputPoints.get(inputPointIndex);
		bufferAttachedInput = inputPoint.makeBufferAttachedInput();
		return bufferAttachedInput;
	}

	/**
	 * @return	All buffer bypass inputs in this Analysis Feature instance.
	 */
	Input[] getBufferBypassInputs()
	{
		return getInputsByType(BufferBypassInput.class);
	}
	
	/**
	 * @return	All Buffer Attached inputs in that Analysis Feature instance.
	 */
	Input[] getBufferAttachedInputs()
	{
		return getInputsByType(BufferAttachedInput.class);
	}
	
	/**
	 * Returns an array of Input objects of the specified type.
	 * 
	 * @param inputType	The specified Input type to filter by.
	 * @return			An array of Inputs with the specified Input type.
	 */
	Input[] getInputsByType(Class<? extends Input> inputType)
	{
		ArrayList<Input> inputs = new ArrayList<Input>();
		
		for (InputPoint inputPoint : inputPoints)
		{
			// isInstance(null) is false, so input points without an input are skipped.
			if (inputType.isInstance(inputPoint.getInput()))
			{
				inputs.add(inputPoint.getInput());
			}
		}
		return inputs.toArray(new Input[inputs.size()]);
	}

	/**
	 * Disconnects this analysis feature instance from the parent hooked-on to, if any, and
	 * from all of its child analysis features conversely, if any.<br>
	 * Also destroys the inputs of all input points.
	 */
	private void unhookAndDetach()
	{
		// From this Analysis Feature's buffer bypass inputs, unhook from any Analysis Feature, if any.
		for (Input input : getBufferBypassInputs())
		{
			// Each parent output is disconnected first and then its hook is cleared.
			BufferBypassOutput parentBufferBypassOutput = ((BufferBypassInput)input).getHookedTo();
			
			if (parentBufferBypassOutput != null)
			{
				parentBufferBypassOutput.disconnect();
				parentBufferBypassOutput.hookTo(null);
			}
		}
		
		//From this Analysis Feature's hook-in points, unhook from any child Analysis Features, if any.
		for (BufferBypassHookInPoint bufferBypassHookInPoint : bufferBypassHookInPoints)
		{
			for (BufferBypassOutput bufferBypassOutput : bufferBypassHookInPoint.getBufferBypassOutputs())
			{
				bufferBypassOutput.disconnect();
				bufferBypassOutput.hookTo(null);
			}
		}
		
		//Tell each input point to destroy its input.
		for (InputPoint inputPoint : getInputPoints())
		{
			inputPoint.destroyInput();
		}
	}
	
	/**
	 * Disconnects the outputs all bypass inputs are hooked to.
	 */
	void disconnectInputs() 
	{
		for (Input input : getBufferBypassInputs())
		{
			BufferBypassOutput output = ((BufferBypassInput)input).getHookedTo();
			if (output != null)
			{
				output.disconnect();
			}
		}
	}

	/**
	 * Connects the outputs all bypass inputs are hooked to.
	 */
	void connectInputs() 
	{
		for (Input input : getBufferBypassInputs())
		{
			BufferBypassOutput output = ((BufferBypassInput)input).getHookedTo();
			if (output != null)
			{
				output.connect();
			}
		}
	}
	
	/**
	 * Configure the sources of the Analysis Feature in the Analysis Task's Data Model.
	 */
	void configure()
	{
		try
		{
			// unLock() is in finally, so an exception from configureProcessor still releases the
			// lock.
			analysisDataModel.lock();

			// for all registered internal data sources
			ArrayList<ISource2> dataSources = getFeedingDataSources();
			for (ISource2 dataSource : dataSources)
			{
				analysisDataModel.configureProcessor((IDataProcessor)dataSource);
			}
		}
		finally 
		{
			analysisDataModel.unLock();
		}
	}
	
	/**
	 * Sets the {@link IFlowControl} on all feeding data sources as stopped.
	 */
	void stop()
	{
		try
		{
			// Flow is switched off under the lock; running is cleared only after the lock is
			// released.
			analysisDataModel.lock();
			
			ArrayList<ISource2> dataSources = getFeedingDataSources();
			for (ISource2 dataSource : dataSources)
			{
				dataSource.setFlow(false);
			}
		}
		finally 
		{
			analysisDataModel.unLock();
		}
		
		running = false;
	}
	
	/**
	 * Will reset all data processors *downstream* of all feeding {@link ISource2} components of the actual analysis solution.
	 */
	private void resetExclDataSources() 
	{
		ArrayList<ISource2> dataSources = getFeedingDataSources();

		for (ISource2 dataSource : dataSources)
		{
			ArrayList<IDataProcessor> children = analysisDataModel.getDataProcessors((IDataProcessor) dataSource, IDataProcessor.class, true);

			for (int i = 0; i < children.size(); i++)
			{
				IDataProcessor child = children.get(i);
				child.reset();
			}
		}

		running = false;
		dataAvailable = false;
	}
	
	/**
	 * Will reset all data processors present in this analysis feature.
	 */
	private void resetLocal()
	{
		// Resets every processor carrying this instance's prefix; INPUT_DATA_CHANGED from a
		// preceding feature triggers this.
		for (IDataProcessor dataProcessor : getDataProcessors())
		{
			dataProcessor.reset();
		}
	
		running = false;
		dataAvailable = false;
	}

	/**
	 * Instructs the {@link IFlowControl} Framework that should run the dataflow graph AND/OR stop after a certain number of samples from all feeding data sources;
	 * does not enclose awaiting termination! If the number of samples is {@code null} no explicit stopping will happen.
	 * 
	 * @param numberOfSamples
	 */
	void run(Long numberOfSamples)
	{
		// Set before the sources are started, as a source may end, and doneRunning() clear the
		// flag, before the loop below returns; completion is reported through doneRunning().
		running = true;
		dataAvailable = true;
		try
		{
			analysisDataModel.lock();

			if (numberOfSamples == null)
			{
				for (ISource dataSource : getFeedingDataSources())
				{
					dataSource.setFlow(true);
				}
			}
			else
			{
				for (ISource dataSource : getFeedingDataSources())
				{
					// intValue() keeps only the low 32 bits, so a count of 4,294,967,301 (2^32 +
					// 5) reaches the sources as 5.
					dataSource.runAndStopAfter(numberOfSamples.intValue());
				}
			}
		}
		finally 
		{
			analysisDataModel.unLock();
		}
	}
	
	void doneRunning()
	{
		running = false;
		
		// running is cleared before listeners are called, so they see the stopped state.
		fireAnalysisFeatureDoneEvent();
	}

	public void setAutoUpdate(boolean autoUpdate)
	{
		this.autoUpdate = autoUpdate;
		
		// notify internal data sources of updating behavior
		for (ISource2 dataSource : internalDataSources)
		{
			// Only BufferDataSource sources receive the flag; other sources are unaffected.
			if (dataSource instanceof BufferDataSource)
			{
				((BufferDataSource)dataSource).setAutoUpdate(autoUpdate);
			}
		}
	}

	public boolean isAutoUpdate()
	{
		return autoUpdate;
	}
	
	public boolean isDataAvailable()
	{
		return dataAvailable;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public String getInstanceName()
	{
		// E.g. "FFT#3" for feature "FFT", instance 3.
		return getName() + INSTANCE_NUMBER_PREFIX + getGlobalInstanceNumber();
	}

	public String getName()
	{
		return name;
	}

	public int getGlobalInstanceNumber()
	{
		return globalInstanceNumber;
	}

	static String getViewIdSignature(String analysisFeatureName)
	{
		// E.g. "AFF/FFT#" for "FFT".
		return AFF_SIGNATURE + SEP + analysisFeatureName + INSTANCE_NUMBER_PREFIX;
	}

	/**
	 * Extracts an Analysis Feature's instance number from a given view ID.
	 * @param viewId		A view's ID.
	 * @param analysisFeatureName
	 * @return				Instance number of the view.
	 */
	static int extractInstanceNumberFromViewId(String viewId, String analysisFeatureName)
	{
		String viewIdSignature = getViewIdSignature(analysisFeatureName);
		
		// E.g. an ID containing "AFF/FFT#12/x" gives 12. It returns -1 when the signature or the
		// following "/" is missing. Non-numeric text in between throws NumberFormatException.
		int index = viewId.indexOf(viewIdSignature);
		
		if (index == -1)
		{
			return -1;
		}
		
		int start = index + viewIdSignature.length();
		int end = viewId.indexOf(SEP, start);
		
		if (end == -1)
		{
			return -1;
		}
		
		String sInstanceNumber = viewId.substring(start, end);
		int instanceNumber = Integer.parseInt(sInstanceNumber);
		
		return instanceNumber;
	}

	/**
	 * @return	The hook-in points this Analysis Feature instance's
	 * buffer bypass inputs are hooked to.
	 */
	ArrayList<BufferBypassHookInPoint> getParentHookInPoints()
	{
		ArrayList<BufferBypassHookInPoint> parentHookInsList = new ArrayList<BufferBypassHookInPoint>();
		
		for (Input input : getBufferBypassInputs())
		{
			BufferBypassOutput output = ((BufferBypassInput)input).getHookedTo();
			if (output != null)
			{
				parentHookInsList.add(output.getHookInPoint());
			}
		}
		return parentHookInsList;
	}

	/**
	 * @return	All hook-in points for this Analysis Feature instance.
	 */
	ArrayList<BufferBypassHookInPoint> getHookInPoints()
	{
		return bufferBypassHookInPoints;
	}

	/**
	 * Find the hook-in point whose pane ID list contains the passed-in pane ID.
	 * 
	 * @param paneId	The pane ID to search for in all the hook-in point's lists of 
	 * 					pane ID.
	 * @return			The hook-in point with the requested, if found, {@code null} otherwise.
	 */
	BufferBypassHookInPoint getBufferBypassHookInByPaneId(String paneId)
	{
		for (BufferBypassHookInPoint bufferBypassHookInPoint : bufferBypassHookInPoints)
		{
			if (bufferBypassHookInPoint.getPaneIdList().contains(paneId))
			{
				return bufferBypassHookInPoint;
			}
		}
		return null;
	}

	/**
	 * Find the hook-in point whose buffer name equals the passed-in buffer name.
	 * 
	 * @param bufferName	The buffer name to search for.
	 * @return			The hook-in point with the requested buffer name, if found, {@code null} otherwise.
	 */
	BufferBypassHookInPoint getBufferBypassHookInByBufferName(String bufferName)
	{
		for (BufferBypassHookInPoint bufferBypassHookInPoint : bufferBypassHookInPoints)
		{
			if (bufferBypassHookInPoint.getBufferName().equals(bufferName))
			{
				return bufferBypassHookInPoint;
			}
		}
		return null;
	}

	ArrayList<ISource2> getFeedingDataSources()
	{
		ArrayList<ISource2> feedingDataSources = new ArrayList<ISource2>();
		
		// add all data sources feeding buffer bypass inputs
		feedingDataSources.addAll(getDataSourcesForBufferBypassInputs());
		
		for (ISource2 internalDataSource : internalDataSources)
		{
			ArrayList<IDataProcessor> sinks = analysisDataModel.getDataProcessors(
					(IDataProcessor) internalDataSource,	Sink.class, false);
			// An internal source counts as feeding only if the query finds at least one Sink for
			// it. Sources behind bypass inputs are listed first.
			if (sinks != null && sinks.size() > 0)
			{
				feedingDataSources.add(internalDataSource);
			}
		}

		return feedingDataSources;
	}

	/**
	 * Finds all root data sources whose downstream Taps feed one of the buffer bypass inputs.
	 */
	private ArrayList<ISource2> getDataSourcesForBufferBypassInputs()
	{
		ArrayList<ISource2> dataSourcesList = new ArrayList<ISource2>();
		
		ArrayList<IDataProcessor> allDataSources = analysisDataModel.getDataProcessors(null, IDataProcessor.class, false);
		for (IDataProcessor dataSource : allDataSources)
		{
			ArrayList<IDataProcessor> taps = analysisDataModel.getDataProcessors(dataSource, Tap.class, true);
			for (IDataProcessor tap : taps)
			{
				for (Input bufferBypassInput : getBufferBypassInputs())
				{
					// A source is added once, when one of its taps takes input 0 from a bypass
					// input's tap input. The break leaves only the inner loop; contains() keeps
					// later taps of the same source from adding it again.
					if (((Tap)tap).getInput(0).equals(((BufferBypassInput)bufferBypassInput).getTapInput())
							&& !dataSourcesList.contains(dataSource))
					{
						dataSourcesList.add((ISource2)dataSource);
						break;
					}
				}
			}
		}
		
		return dataSourcesList;
	}

	public void fireInputDataChanged()
	{
		sendEvent(AnalysisFeatureEvent.INPUT_DATA_CHANGED);
	}

	/**
	 * Sends an event to all Analysis Features hooked to this instance's hook-in points.
	 */
	private void sendEvent(AnalysisFeatureEvent event)
	{
		for (BufferBypassHookInPoint bufferBypassHookInPoint : bufferBypassHookInPoints)
		{
			for (BufferBypassOutput bufferBypassOutput : bufferBypassHookInPoint.getBufferBypassOutputs())
			{
				// handleEvent only resets local processors and sends nothing further, so an event
				// reaches one level of hooked features.
				bufferBypassOutput.getHookedTo().getAnalysisFeature().handleEvent(event);
			}
		}
	}

	private void handleEvent(AnalysisFeatureEvent event)
	{
		switch (event)
		{
			case INPUT_DATA_CHANGED:
				resetLocal();
				break;
			default:
				break;
		}
	}

	@Override
	public void exceptionThrown(Exception error)
	{
		Logger.error("Analysis Feature threw exception", error);
	}

	String getDataProcessorPrefix()
	{
		return dataProcessorPrefix;
	}

	public ArrayList<InputPoint> getInputPoints()
	{
		return inputPoints;
	}

	public boolean addAnalysisFeatureEventListener(AnalysisFeatureEventListener eventListener)
	{
		return analysisFeatureEventListeners.add(eventListener);
	}

	public boolean removeAnalysisFeatureEventListener(AnalysisFeatureEventListener eventListener)
	{
		return analysisFeatureEventListeners.remove(eventListener);
	}

	private void fireAnalysisFeatureDoneEvent()
	{
		for (int i = 0; i < analysisFeatureEventListeners.size(); i++)
		{
			analysisFeatureEventListeners.get(i).onDone();
		}
	}
}
