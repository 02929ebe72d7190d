/*
 * Creates and schedules a user-visible Eclipse job that runs a Builder on one file. If the builder
 * throws, the error is logged and the job returns an ERROR status. A job listener brackets the
 * run: before the run it fires the global start event. When the run finishes, it shows a blocking
 * information dialog whose text depends on whether the result is OK, then fires the stop event.
 */
package com.selnelor.controler;

import com.selnelor.proc.Messages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class Runner {
	static Logger logger = LogManager.getLogger(Runner.class);

	public Job createRunnerJob(String jobName, final String fileName,
			final Builder builder) {
		Job runnerJob = new Job(jobName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Any exception makes the job return an error status, so the file-error
					// message is shown.
					builder.createPackage(fileName, monitor);
				} catch (Throwable e) {
					logger.error("Builder failed for file " + fileName, e);
					return new Status(IStatus.ERROR, Runner.class.getName(),
							e.getMessage(), e);
				} finally {
					// Runs on both paths, so the monitor is marked done before either status is
					// returned.
					monitor.done();
				}
				// The status returned by the builder is discarded; any normal return counts as
				// success.
				return Status.OK_STATUS;
			}
		};
		runnerJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void aboutToRun(IJobChangeEvent event) {
				GlobleControler.intance.dispatchRunnerStart();
			}

			@Override
			public void done(IJobChangeEvent event) {
				// Alarm information
				final String message;
				if (event.getResult().isOK()) {
					// Analysis the end of
					message = Messages.OfflineAnalysisEnd;
				} else {
					// File error
					message = Messages.OfflineAnalysisFileError;
				}
				// syncExec blocks the job thread until the dialog is closed, so the stop event is
				// sent only after the user dismisses it.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						MessageDialog
								.openInformation(Display.getDefault()
										.getActiveShell(),
										Messages.OfflineAnalysis, message);
					}
				});

				GlobleControler.intance.dispatchRunnerStop();
			}
		});

		// Marks the job as user-initiated, so the platform reports its progress to the user.
		runnerJob.setUser(true);
		runnerJob.schedule();
		return runnerJob;
	}
}
