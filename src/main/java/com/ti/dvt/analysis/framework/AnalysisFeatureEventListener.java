package com.ti.dvt.analysis.framework;

import java.util.EventListener;

/**
 * Listener for completion of an analysis feature. onDone carries no arguments.
 */
public interface AnalysisFeatureEventListener extends EventListener {
	// Called when the analysis feature is finished.
	void onDone();
}
