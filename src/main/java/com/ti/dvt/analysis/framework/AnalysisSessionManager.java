package com.ti.dvt.analysis.framework;

import java.util.ArrayList;

/**
 * <i>Singleton</i> that manages the runtime analysis sessions and analysis features.<p>
 * 
 * An AnalysisSession represents a single instance of an analyst's usage.  Multiple analysis sessions may be created
 * within a single Eclipse instance, however only one analyst workflow is typically executed at a given time.  The multiple 
 * analysis sessions purpose is to provide support for multiple analyst workflows either in parallel or sequentially.
 * 
 * The AnalysisSessionManager is also responsible for managing multi-debug context behavior in an analysis session.
 */
public class AnalysisSessionManager {
	
	/**
	 * Read once at class load; "true" in any case forces debugContextManaged off and skips
	 * creating the UI manager.
	 */
	private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
	
	private static AnalysisSessionManager singleInstance;
 
	public static final String MULTI_SESSION_CLIENT_NAME = "AnalysisSessionManager";
	public static final String CONTEXT_NOT_MANAGED = "No CPU Context";
	public static final String CONTEXT_VIEW_HOST = "VIEW HOST";

	private ArrayList<AnalysisSession> analysisSessionList = new ArrayList<AnalysisSession>();
	private InstanceList analysisSessionNameInstanceList = new InstanceList();
	private InstanceList analysisFeatureNameInstanceList = new InstanceList();
	
	/**
	 * Typed as Object and only assigned here; holds the UI singleton only when not scripting.
	 */
	private static Object analysisSessionManagerUI;

	// Singleton instantiation
	
	private AnalysisSessionManager() {
		if (!scripting) {
			analysisSessionManagerUI = AnalysisSessionManagerUI.getInstance();
		}
	}

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized AnalysisSessionManager getInstance() {
		if (singleInstance == null)
			singleInstance = new AnalysisSessionManager();
		return singleInstance;
	}

	// Analysis Session operations
	
	/**
	 * Creates a new Analysis Session
	 * 
	 * @param name Name of the session
	 * @param debugContextManaged Indicate whether debug contexts are manged
	 * @return the analysis session object 
	 */
	AnalysisSession newAnalysisSession(String name, boolean debugContextManaged) {		
		// A null name becomes "Session", so unnamed sessions share one instance numbering.
		if (name == null)
			name = "Session";
		
		// Assign global instance number to analysis session if needed
		int globalInstanceNumber = getAnalysisSessionNameInstanceList().addInstance(name);
		
		// The instance number is returned to the name list by closeAnalysisSession.
		AnalysisSession analysisSession = new AnalysisSession(name, globalInstanceNumber);
		AnalysisSolution analysisSolution = null;
		
		// Add the view hosting analysis solution
		if (scripting)
			debugContextManaged = false;
		// The first solution becomes the view hosting one: CONTEXT_VIEW_HOST when managed,
		// CONTEXT_NOT_MANAGED otherwise.
		if (debugContextManaged) {
			analysisSolution = analysisSession.addAnalysisSolution(CONTEXT_VIEW_HOST);
			analysisSession.setDebugContextManaged(true);
		}
		else {
			analysisSolution = analysisSession.addAnalysisSolution(CONTEXT_NOT_MANAGED);
			analysisSession.setDebugContextManaged(false);
		}
		// On failure null is returned, the session is not listed and its instance number is freed.
		if (analysisSolution == null) {
			getAnalysisSessionNameInstanceList().removeInstance(name, globalInstanceNumber);
			return null;
		}
		
		// Enhance object model
		analysisSession.setViewHostingAnalysisSolution(analysisSolution);
		
		// Update object model
		analysisSessionList.add(analysisSession);
		 
		return analysisSession;
	}
 
	/**
	 * Close the given analysis session
	 * @param analysisSession
	 */
	void closeAnalysisSession(AnalysisSession analysisSession) {
		// Releases the name instance, then closes all solutions, then drops the session.
		getAnalysisSessionNameInstanceList().removeInstance(analysisSession.getName(), analysisSession.getGlobalInstanceNumber());
		analysisSession.close();
		analysisSessionList.remove(analysisSession);
	}

	/**
	 * Stop all the analysis features of all sessions
	 */
	void stopAllAnalysisFeatures() {
		// Stop all analysis features
		@SuppressWarnings("unchecked")
		ArrayList<AnalysisSession> analysisSessionList_clone = (ArrayList<AnalysisSession>) analysisSessionList.clone();
		// Loops over a shallow copy, so sessions can be added or removed during the loop without a
		// ConcurrentModificationException.
		for (AnalysisSession analysisSession : analysisSessionList_clone) { 
			analysisSession.stopAllAnalysisFeatures();
		}
	}
	
	/**
	 * Return the analysis sessions in this scope.
	 * @return
	 */
	ArrayList<AnalysisSession> getAnalysisSessions() {
		// Live list, not a copy.
		return analysisSessionList;
	}
	
	InstanceList getAnalysisFeatureNameInstanceList() { 
		return analysisFeatureNameInstanceList;
	}

	InstanceList getAnalysisSessionNameInstanceList() {
		return analysisSessionNameInstanceList;
	}	
}
