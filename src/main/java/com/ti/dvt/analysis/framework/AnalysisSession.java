/*
 * Holds the solutions of one analysis session, keyed by debug context, and adds features to them,
 * with a separate view-hosting solution carrying the views. When debug contexts are not managed,
 * every feature goes into the first listed solution and hosts its own views. When they are
 * managed, each feature goes into the solution for its context, created on demand, and a second
 * feature is added to the view-hosting solution to carry the views. Unless the scripting property
 * is set, open views that no session owns are reused through the UI manager singleton. Closing and
 * stopping fan out to every solution.
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.ui.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a analysis session. This class provides the object model necessary to maintain all resources belonging to a given analysis session. This object model is completely 
 * UI independent.  
 */
public class AnalysisSession {
	
	// configuration properties
	private static boolean scripting = 	Boolean.valueOf(System.getProperty("scripting"));
 
	/**
	 * Stays null when scripting is on; each use below is reached only after a non-scripting lookup
	 * returned orphaned views.
	 */
	private AnalysisSessionManagerUI analysisSessionManager;

	private String name;
	/**
	 * Zero leaves the full name unsuffixed; any positive value is appended after a dot.
	 */
	private int globalInstanceNumber;
	private boolean debugContextManaged;
	private AnalysisSolution viewHostingAnalysisSolution;
	/**
	 * Holds at most one solution per debug context, since addAnalysisSolution rejects a context
	 * that is already listed.
	 */
	private ArrayList<AnalysisSolution> analysisSolutionList = new ArrayList<AnalysisSolution>();
	
	AnalysisSession (String name, int globalInstanceNumber)
	{
		if (!scripting)
			analysisSessionManager = AnalysisSessionManagerUI.getInstance();
		this.name = name;
		this.globalInstanceNumber = globalInstanceNumber;
	}

	/**
	 * Each solution is closed before the list is emptied, so a closed session no longer finds any
	 * of its contexts.
	 */
	void close() {
		for (AnalysisSolution analysisSolution : analysisSolutionList)
			analysisSolution.close();
		analysisSolutionList.clear();
	}

	void stopAllAnalysisFeatures() {
		for (AnalysisSolution analysisSolution : analysisSolutionList)
			analysisSolution.stopAllAnalysisFeatures();
	}

	// Analysis Solution operations
	
	AnalysisSolution addAnalysisSolution (String debugContext){
		// Verify integrity of input
		if (findAnalysisSolutionByDebugContext(debugContext) != null) {
			// A duplicate context is logged and refused with null, so the existing solution is
			// kept rather than replaced.
			Logger.error("Adding Analysis Solution for debug context '" + debugContext + "' failed: " + "The debug context already exists.");
			return null;
		}
		
		// Update analysis solution object model
		AnalysisSolution analysisSolution = new AnalysisSolution(this);
		// If creation fails, null is returned and the solution is never listed.
		boolean success = analysisSolution.create(debugContext);
		if (!success)
			return null;
		getAnalysisSolutions().add(analysisSolution);
		
		return analysisSolution;
	}
	
	/**
	 * The solution is closed before it leaves the list, so its resources are released even though
	 * no other reference is kept.
	 */
	void removeAnalysisSolution (AnalysisSolution analysisSolution) {
		analysisSolution.close();
		analysisSolutionList.remove(analysisSolution);
	}

	/**
	 * Returns the live list rather than a copy, so adding to it changes this session's state.
	 */
	public ArrayList<AnalysisSolution> getAnalysisSolutions() {
		return analysisSolutionList;
	}

	String getName() {
		return name;
	}

	int getGlobalInstanceNumber() {
		return globalInstanceNumber;
	}

	// Analysis Feature operations

	public String getFullName() {
		// For name "Session" and instance number 2 this builds "Session.2"; with number 0 it stays
		// "Session".
		StringBuilder fullName = new StringBuilder(name);
		if (globalInstanceNumber > 0)
			fullName.append(".").append(globalInstanceNumber);
		return fullName.toString();
	}

	AnalysisFeature addAnalysisFeature (AnalysisRegistry.AnalysisLibrary analysisLibrary, String analysisFeatureName, String debugContext, boolean debug) {
		AnalysisFeature analysisFeature = null;
		
		// The managed flag chooses the route: one shared solution versus a solution per debug
		// context.
		if(!isDebugContextManaged()) {
			analysisFeature = addAnalysisFeatureToSystemSession(analysisLibrary, analysisFeatureName, debug);
		}
		
		else {
			analysisFeature = addAnalysisFeatureToDebugContextSession(analysisLibrary, analysisFeatureName, debugContext, debug);
		}
		
		return analysisFeature;
	}

	private AnalysisFeature addAnalysisFeatureToSystemSession(AnalysisRegistry.AnalysisLibrary analysisLibrary, String analysisFeatureName, boolean debug) {
		AnalysisSolution analysisSolution = null;
		AnalysisFeature analysisFeature = null;
		
		// Relies on the first listed solution being the one the session was created with, the
		// not-managed context for an unmanaged session.
		analysisSolution = getAnalysisSolutions().get(0);
		if (analysisSolution == null) {
			Logger.error("Adding Analysis Feature '" + analysisFeatureName + "' failed: " + "The System Analysis Session has no Analysis Solution.");
			return null;
		}
		else {			
			// Reuse an orphaned view if one exists, otherwise create a new one
			ArrayList<Integer> instanceNumbers = null;
			if (!scripting)
				instanceNumbers = analysisSessionManager.findOrphanedViews(analysisFeatureName);
			// findOrphanedViews sorts ascending, so the lowest orphaned instance number is reused;
			// then the open host views are rebound under the not-managed context.
			if (instanceNumbers != null && instanceNumbers.size() > 0){
				analysisFeature = analysisSolution.addAnalysisFeature(analysisLibrary, analysisFeatureName, instanceNumbers.get(0), debug);
				analysisSessionManager.reuseOrphanedViews(this, AnalysisSessionManagerUI.CONTEXT_NOT_MANAGED);
			}
			else
				analysisFeature = analysisSolution.addAnalysisFeature(analysisLibrary, analysisFeatureName, null, debug);
		}
		
		if (analysisFeature == null) {
			Logger.error("Adding Analysis Feature '" + analysisFeatureName + "' failed.");
			return null;
		}
		
		// In an unmanaged session the feature is its own view host, with no separate hosting
		// feature.
		analysisFeature.setViewHostingAnalysisFeature(analysisFeature);
		
		return analysisFeature;	
	}
	
	AnalysisFeature addAnalysisFeatureToDebugContextSession(AnalysisRegistry.AnalysisLibrary analysisLibrary, String analysisFeatureName, String debugContext, boolean debugMode) {
		AnalysisSolution analysisSolution = null;
		AnalysisFeature analysisFeature = null;
		
		// Find Analysis Solution for this debug context
		analysisSolution = findAnalysisSolutionByDebugContext(debugContext);	
		// A context seen for the first time gets its solution here; if creating it fails, no
		// feature is added.
		if (analysisSolution == null) {
			analysisSolution = this.addAnalysisSolution(debugContext);
			if (analysisSolution == null) {
				Logger.error("Adding Analysis Solution for '" + analysisFeatureName + "' failed.");
				return null;
			}
		} 
		
		// Need to add feature to a view so that we an access the view model
		// At least one view needs to host each analysis feature
		analysisFeature =  analysisSolution.addAnalysisFeature(analysisLibrary, analysisFeatureName, null, debugMode);
		
		if (analysisFeature == null) {
			Logger.error("Adding Analysis Feature '" + analysisFeatureName + "' failed.");
			return null;
		}

		// Find suitable view to host the feature views or create a new one if needed
		AnalysisFeature viewHostingAnalysisFeature = this.findSuitableViewHost(analysisFeature);
		// findSuitableViewHost always returns null, so a hosting feature is always added to the
		// view-hosting solution, reusing an orphaned instance number when one exists.
		if (viewHostingAnalysisFeature == null) {
			ArrayList<Integer> instanceNumbers = null;
			if (!scripting)
				instanceNumbers = analysisSessionManager.findOrphanedViews(analysisFeatureName);
			if (instanceNumbers != null && instanceNumbers.size() > 0) {
				viewHostingAnalysisFeature = viewHostingAnalysisSolution.addAnalysisFeature(analysisLibrary, analysisFeatureName, instanceNumbers.get(0), debugMode);
				analysisSessionManager.reuseOrphanedViews(this, debugContext);
			}
			else
				viewHostingAnalysisFeature =  viewHostingAnalysisSolution.addAnalysisFeature(analysisLibrary, analysisFeatureName, null, debugMode);
		}
		// Links the per-context feature to the feature whose views display it.
		analysisFeature.setViewHostingAnalysisFeature(viewHostingAnalysisFeature);

		return analysisFeature;
	}

	private AnalysisFeature findSuitableViewHost(AnalysisFeature analysisFeature) {
		// No existing host is looked up; callers always create a new one
		return null;
	}

	void removeAnalysisFeature (AnalysisFeature analysisFeature) {
		AnalysisSolution analysisSolution = analysisFeature.getAnalysisSolution();		
		analysisSolution.removeAnalysisFeature(analysisFeature);
	}
	
	// Other operations
	
	AnalysisSolution findAnalysisSolutionByDebugContext(String debugContext) {
		for (AnalysisSolution analysisSolution : getAnalysisSolutions()) {
			// Contexts match by exact, case-sensitive string equality; the first match in list
			// order is returned.
			if (analysisSolution.getDebugContext().equals(debugContext))
				return analysisSolution;
		}
		return null;
	}

	AnalysisFeature findAnalysisFeatureByPaneId (String paneId) {
		Iterator<AnalysisSolution> it = analysisSolutionList.iterator();
		// Solutions are searched in list order, and the first feature with this pane ID is
		// returned.
		while (it.hasNext()) { 
			AnalysisSolution analysisSolution = it.next();
			AnalysisFeature analysisFeature = analysisSolution.findAnalysisFeatureByPaneId(paneId);
			if (analysisFeature != null)
				return analysisFeature;
		}
		return null;
	}

	AnalysisFeature findAnalysisFeatureByBufferName (String bufferNameRequested) {
		Iterator<AnalysisSolution> it = analysisSolutionList.iterator();
		while (it.hasNext()) { 
			AnalysisSolution analysisSolution = it.next();
			AnalysisFeature analysisFeature = analysisSolution.findAnalysisFeatureByBufferName(bufferNameRequested);
			if (analysisFeature != null)
				return analysisFeature;
		}
		return null;
	}
	
	String[] getHostViewIds() {
		// These IDs come from the view-hosting solution's view model; the UI manager matches them
		// to map a view back to its session.
		return viewHostingAnalysisSolution.getSolution().getViewModel().getViewIDs();
	}

	AnalysisSolution getViewHostingAnalysisSolution() {
		return viewHostingAnalysisSolution;
	}

	void setViewHostingAnalysisSolution(AnalysisSolution viewHostingAnalysisSolution) {
		this.viewHostingAnalysisSolution = viewHostingAnalysisSolution;
	}

	boolean isDebugContextManaged() {
		return debugContextManaged;
	}
	
	/**
	 * Set by the session manager right after the session's first solution is added; it picks which
	 * path addAnalysisFeature takes.
	 */
	void setDebugContextManaged(boolean debugContextManaged) {
		this.debugContextManaged = debugContextManaged;
	}
}
