package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.PaneInfo;
import com.ti.dvt.ui.views.core.PaneView;
import com.ti.dvt.ui.views.core.ViewInfo;
import com.ti.dvt.ui.views.core.ViewManager;
import com.ti.util.ui.PartManager;
import com.ti.util.ui.multipane.MultiSessionHelper;
import com.ti.util.ui.multipane.SessionEventListener;
import com.ti.util.ui.multipane.exception.AlreadyRegistertedException;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;

/**
 * Singleton that manages the runtime analysis sessions and analysis features.
 * 
 * An AnalysisSession represents a single instance of an analyst's usage. Multiple analysis sessions may be created within a single Eclipse instance. However,
 * only one analyst workflow is typically executed at a given time. The multiple analysis sessions purpose is to provide support for multiple analyst
 * workflows either in parallel or sequentially.
 * 
 * The AnalysisSessionManager is also responsible for managing multi-debug context behavior in an analysis session.
 */
public class AnalysisSessionManagerUI {
	
	/**
	 * Read once at class load; "true" in any case skips listener setup and multi-session
	 * registration and forces debugContextManaged off.
	 */
	private static boolean scripting = Boolean.valueOf(System.getProperty("scripting"));
	
	private static AnalysisSessionManagerUI singleInstance;
 
	public static final String MULTI_SESSION_CLIENT_NAME = "AnalysisSessionManager";
	public static final String CONTEXT_NOT_MANAGED = "No CPU Context";
	public static final String CONTEXT_VIEW_HOST = "VIEW HOST";

	private ArrayList<AnalysisSession> analysisSessionList = new ArrayList<AnalysisSession>();
	private InstanceList analysisSessionNameInstanceList = new InstanceList();
	private InstanceList analysisFeatureNameInstanceList = new InstanceList();
	
	/**
	 * Stays null when scripting, so the listener methods need a non-scripting run.
	 */
	private ArrayList<SessionEventListener> sessionEventListeners;

	// State
	private String currentCpuContext = null; 
	
	// Singleton instantiation
	
	private AnalysisSessionManagerUI() {
		
		if (!scripting) {
			sessionEventListeners = new ArrayList<SessionEventListener>();
			
			// Register the feature with the multi-session manager and initialize the event handler
			Display display = PlatformUI.getWorkbench().getDisplay();
			// Registration runs later on the UI thread, so it is not done when the constructor
			// returns; failures are only logged.
			display.asyncExec(new Runnable() {	
				@Override
				public void run() {
					try {
						ArrayList<String> viewIdExpressions = new ArrayList<String>();
						viewIdExpressions.add("com.ti.dvt.ui.views");
						viewIdExpressions.add("com.ti.dvt.ui.tracetableview");
						viewIdExpressions.add("com.ti.dvt.ui.traceOnDemandView");
						MultiSessionHelper.registerFeature(MULTI_SESSION_CLIENT_NAME, false, ContextEventListener.getDefault(), viewIdExpressions);
					}
					catch (IllegalArgumentException e) {
						Logger.error("Unable to create " + MULTI_SESSION_CLIENT_NAME, e);
					}
					 catch (AlreadyRegistertedException e) {			
						Logger.error("Unable to create " + MULTI_SESSION_CLIENT_NAME, e);
					}
				}
			});
		}
	}

	/**
	 * Synchronized so concurrent first calls create a single instance, which also registers the
	 * multi-session feature only once.
	 */
	public static synchronized AnalysisSessionManagerUI getInstance() {
		if (singleInstance == null)
			singleInstance = new AnalysisSessionManagerUI();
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
	 * Return the analysis sessions in this scope.
	 * @return
	 */
	ArrayList<AnalysisSession> getAnalysisSessions() {
		return analysisSessionList;
	}
	
	// Event handling
	
	/**
	 * Add a session event listener to the manager.
	 * 
	 * @param sessionEventListener
	 */
	public void addSessionEventListener(Object sessionEventListener) {
		// Anything that is not a SessionEventListener throws ClassCastException here.
		sessionEventListeners.add((SessionEventListener)sessionEventListener);
	}
	
	/**
	 * Remove a session event listener to the manager.
	 * 
	 * @param sessionEventListener
	 */
	public void removeSessionEventListener(Object sessionEventListener) {
		// Removal matches by equals, so no cast is needed.
		sessionEventListeners.remove(sessionEventListener);
	}
	
	/**
	 * Fire a Session event to all listeners.  Used to notify listeners of a LSS event like e.g. context changes.
	 * 
	 * @param event the event
	 */
	void fireSessionEvent(Object event) {
		// Listeners are called in the order added; the event must be a SessionEvent.
		for (Object sessionEventListener : sessionEventListeners)
			((SessionEventListener)sessionEventListener).onEvent((SessionEventListener.SessionEvent)event);
	}
	
	/**
	 * Respond to event originating from LSS.
	 */
	void handleSessionEvent(Object objectEvent)	{
		// Dispatches on the event type; ANY_CPU_CONNECTED is skipped.
		SessionEventListener.SessionEvent event = (SessionEventListener.SessionEvent) objectEvent;
		
		// ANY_CPU_CONNECTED events are ignored
		if (event.type != SessionEventListener.SessionEventType.ANY_CPU_CONNECTED) {
	
			if (event.type == SessionEventListener.SessionEventType.VIEW_VISIBLE) {
				
				// if not our view, ignore
				String madeVisibleHostViewId = event.applicableViews.get(0);
				// Only the first applicable view is checked for VIEW_VISIBLE.
				AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(madeVisibleHostViewId);
				if (analysisSession == null) {
					return;
				}

				// Nothing to do if the pane view is already hooked up to a solution
				PaneView paneView = (PaneView) event.applicablePaneViews.get(0);
				// hookupPaneView2Solution sets the solution-based flag, so a view already rehooked
				// is left alone.
				if (paneView.getSolutionBased())
					return;
				
				// Update pane views of hosted analysis context
				if (analysisSession.isDebugContextManaged())
					reuseOrphanedViews(analysisSession, MultiSessionHelper.getCurrentCpuName());
				else
					reuseOrphanedViews(analysisSession, CONTEXT_NOT_MANAGED);
			}
	
			else if (event.type == SessionEventListener.SessionEventType.VIEW_OPENED) {
				String openedHostViewId = event.applicableViews.get(0);
				PaneView paneView = (PaneView) event.applicablePaneViews.get(0);
				// The current CPU is recorded before the session check, so it updates even for
				// views outside any session.
				currentCpuContext = MultiSessionHelper.getCurrentCpuName();
	
				// if view is not associated with an analysis session, ignore
				AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(openedHostViewId);
				if (analysisSession == null) {
					return;
				}

				// If context not managed, ignore
				if (!analysisSession.isDebugContextManaged()) 
					return;
	
				// Register view hosting the new analysis feature
				MultiSessionHelper.registerView(MULTI_SESSION_CLIENT_NAME, openedHostViewId);
				
				//Ensure each view in this MPV has a solution for this context.
				AnalysisSolution analysisSolution = analysisSession.findAnalysisSolutionByDebugContext(currentCpuContext);
				// The first time a context is seen in this session, it gets a solution.
				if (analysisSolution == null) {
					analysisSolution = analysisSession.addAnalysisSolution(currentCpuContext);
				}
				
				// Share the context solution with the opened host view
				MultiSessionHelper.shareSolutionView(analysisSession.getViewHostingAnalysisSolution().getSolution(), openedHostViewId, analysisSolution.getSolution(), currentCpuContext);
									
				// Ensure pane view is activated to current context
				paneView.activatePageContext(currentCpuContext);
			}
			else if (event.type == SessionEventListener.SessionEventType.CONTEXT_CHANGE) {
				// The new context comes from MultiSessionHelper, not from the event.
				String newCpuContext = MultiSessionHelper.getCurrentCpuName();
				
				// Switch all pane view pages to the specified CPU context
				for (String applicableViewId : event.applicableViews) {
					IViewPart viewPart = PartManager.getViewPart(applicableViewId);
					// Only open PaneView parts are switched.
					if (viewPart != null && viewPart instanceof PaneView)
						((PaneView) viewPart).activatePageContext(newCpuContext);
				}		
				// Stored only after every applicable view was switched.
				currentCpuContext = newCpuContext;
			}
			else if (event.type == SessionEventListener.SessionEventType.NEW_CONTEXT) {
				// NEW_CONTEXT takes the context from the event itself.
				String newCpuContext = event.applicableContext;
	
				// Add new context
				for (String applicableViewId : event.applicableViews) {
					// Precondition: every applicable view is a host view of some session.
					AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(applicableViewId);
					AnalysisSolution analysisSolutionNewContext = analysisSession.findAnalysisSolutionByDebugContext(newCpuContext);
					// An existing solution for the context is reused, not duplicated.
					if (analysisSolutionNewContext == null) {
						analysisSolutionNewContext = analysisSession.addAnalysisSolution(newCpuContext);
					}
					MultiSessionHelper.shareSolutionView(analysisSession.getViewHostingAnalysisSolution().getSolution(), applicableViewId, analysisSolutionNewContext.getSolution(), newCpuContext);
				}	
			}
			else if (event.type == SessionEventListener.SessionEventType.CONTEXT_REMOVED) {
				// Remove context
				for (String applicableViewId : event.applicableViews) {
					AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(applicableViewId);
					AnalysisSolution analysisSolution = analysisSession.findAnalysisSolutionByDebugContext(event.applicableContext);
					// Closes the context solution, then drops it from the session.
					analysisSession.removeAnalysisSolution(analysisSolution);
				}	
			}
			else if (event.type == SessionEventListener.SessionEventType.CPU_DISCONNECTED) {
				// the name of the CPU that was disconnected is in event.applicableContext
				for (String applicableViewId : event.applicableViews) {
					AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(applicableViewId);
					AnalysisSolution analysisSolution = analysisSession.findAnalysisSolutionByDebugContext(event.applicableContext);
					// Unlike CONTEXT_REMOVED, a disconnect keeps the solution and only resets it.
					analysisSolution.reset();
				}		
				
			}
			else if (event.type == SessionEventListener.SessionEventType.VIEW_CLOSED) {
				String closedViewId = event.applicableViews.get(0);
				AnalysisSession analysisSession = this.findAnalysisSessionByHostViewId(closedViewId);
				// Views outside any session are ignored.
				if (analysisSession == null) {
					return;
				}	
	
				// Unregister closed view hosting analysis feature
				MultiSessionHelper.unregisterView(MULTI_SESSION_CLIENT_NAME, closedViewId);
			}
		}
	}
	
	// Helper methods for event handling and analysis feature restoration
	
	/**
	 * Find an analysis session by unique host view ID.
	 * 
	 * @param viewId unique host pane view ID
	 * @return analysis session to which the pane view ID belongs 
	 */
	private AnalysisSession findAnalysisSessionByHostViewId(String viewId) {
		// Returns the first session whose host view IDs contain viewId, comparing with equals.
		for (AnalysisSession analysisSession : AnalysisSessionManager.getInstance().getAnalysisSessions()) {
			for (String hostViewId : analysisSession.getHostViewIds()) {
				if (hostViewId.equals(viewId))
					return analysisSession;
			}
		}
		return null;
	}
	
	/**
	 * Find the instance numbers of open views of the given analysis feature that no longer belong to an analysis session.
	 * 
	 * @param analysisFeatureName the views of this analysis feature are matched.
	 */
	ArrayList<Integer> findOrphanedViews (String analysisFeatureName) {
		IViewReference[] viewReferences;
		ArrayList<Integer> instanceNumbers = new ArrayList<Integer>();
		
		String viewId = null;
		String secondaryViewId = null;
	
		// Determine if there is an open view of this type.
		try {
			// Any failure, such as no active window or page, yields an empty list, so callers add
			// a fresh feature instance.
			viewReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		}
		catch (Exception e) {
			return instanceNumbers;
		}
		for (IViewReference viewReference : viewReferences) {
			viewId = ViewManager.extractPrimaryId(viewReference.getId());
			secondaryViewId = viewReference.getSecondaryId();
			// Only views with a secondary ID can be feature instances.
			if (secondaryViewId != null) {
				String viewIdSignature = AnalysisFeature.getViewIdSignature(analysisFeatureName);
				String compoundViewId = ViewManager.getCompoundId(viewId, secondaryViewId);
				// Determine if view belongs to non-unique analysis feature type 
				if (secondaryViewId.startsWith(viewIdSignature)) {
					// Determine if view is currently managed
					AnalysisSession notManagedAnalysisSession = findAnalysisSessionByHostViewId(compoundViewId);
					// A matching view that is not a host view of any session counts as orphaned.
					if (notManagedAnalysisSession == null) {
						int instanceNumber = AnalysisFeature.extractInstanceNumberFromViewId(compoundViewId, analysisFeatureName);
						instanceNumbers.add(instanceNumber);
					}
				}
			}
		}
		// Sorted ascending so callers taking get(0) reuse the lowest instance number.
		Collections.sort(instanceNumbers);	
		return instanceNumbers;
	}

	/**
	 * Reuse orphaned pane views that are restored during Solution switching flow.
	 * 
	 */
	void reuseOrphanedViews (AnalysisSession analysisSession, String debugContext) {
		// Only host views that are open are rehooked; closed ones are skipped.
		for (String hostViewId: analysisSession.getHostViewIds()) {
			PaneView paneView = (PaneView) PartManager.getViewPart(hostViewId);
			if (paneView != null) {
				// Don't open the view again, just restore the existing view
				hookupPaneView2Solution(analysisSession.getViewHostingAnalysisSolution().getSolution(), hostViewId, paneView, debugContext);
				// Register the view only if context managed
				if (analysisSession.isDebugContextManaged())
					MultiSessionHelper.registerView(MULTI_SESSION_CLIENT_NAME, hostViewId);
			}
		}
	}

	/**
	 * Marks the view solution-based first, which makes later VIEW_VISIBLE events skip it.
	 */
	private static void hookupPaneView2Solution(Solution solution, String viewId, Object paneViewObject, String context) {
		PaneView paneView = (PaneView) paneViewObject;
		paneView.setViewTitle(solution.getViewModel().getViewInfo(viewId).getTitle());
		paneView.setSolutionBased(true);

		//Instantiate and hook up new instance of pane to pane view
		IPane pane = paneView.getPaneInstance();
    	ViewInfo viewInfo = (ViewInfo) solution.getViewModel().getViewInfo(viewId);
		PaneInfo paneInfo = viewInfo.getPaneInfo(viewId);
		// The page context is set on the pane info before initPane and again when loading
		// properties and activating the page.
		paneInfo.setPageContext(context);
		paneInfo.initPane(pane);
		pane.setID(viewId);
        pane.init(paneView);
		pane.loadProperties(context);
		
		paneView.activatePageContext(context);
	}

	InstanceList getAnalysisFeatureNameInstanceList() { 
		return analysisFeatureNameInstanceList;
	}

	InstanceList getAnalysisSessionNameInstanceList() {
		return analysisSessionNameInstanceList;
	}	
}
