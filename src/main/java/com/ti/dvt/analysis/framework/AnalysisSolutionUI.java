/*
 * Runs a data source as a background Eclipse job. Once the job manager goes idle, the source's
 * progress is finished and cleared on the SWT display thread. The source gets the job's progress
 * adapter before the job is scheduled.
 */
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.IFlowControl;
import com.ti.dvt.datamodel.ui.DataSourceJob;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class AnalysisSolutionUI {

	 protected static void scheduleJob(IFlowControl.ISource dataSource) {
		 DataSourceJob dataSourceJob = new DataSourceJob(dataSource) {
			 public void done( IJobChangeEvent event ) {
				 // The check asks the global job manager, so progress is closed only when no job
				 // at all is left running.
				 if( getJobManager().isIdle() )
				 {
					 Display.getDefault().asyncExec( new Runnable() {
						 public void run() {
							 if( dataSource.getProgress() != null ) {
								 dataSource.getProgress().done();
							 }
							 dataSource.setProgress(null);
						 }
					 });
				 }
			 }
		 };
		 DataSourceJob.ProgressAdapter progressAdapter = dataSourceJob.getProgressAdapter();            	
		 synchronized( progressAdapter ) {            	
			 dataSource.setProgress(progressAdapter);
			 dataSourceJob.setUser( false );
			 dataSourceJob.setPriority( Job.LONG );/* scheduled with priority = LONG */
			 dataSourceJob.schedule();
		 }
	 }

}
