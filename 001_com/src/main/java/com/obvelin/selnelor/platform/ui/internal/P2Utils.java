/*
 * Checks for and installs updates from one p2 repository. addUpdateSite loads the given location
 * into the agent's metadata and artifact repository managers. An UpdateOperation over a session on
 * the same agent is then resolved, and if it found updates without error, its provisioning job is
 * run. Progress is split into two halves of the monitor and the outcome is returned as an IStatus,
 * while missing services or a failed repository load surface as InvocationTargetException.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.ui.Messages;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@SuppressWarnings("restriction")
public class P2Utils {

	/**
	 * Returns the resolution status itself when there is nothing to update, when it was cancelled
	 * or when it is an error. Otherwise it returns the job's status, or an ERROR status carrying
	 * the exception message if building or running the job throws.
	 */
	public static IStatus checkForUpdates(IProvisioningAgent provisioningAgent, URI repoLocation, IProgressMonitor monitor)
			throws OperationCanceledException, InvocationTargetException {

		// create a job to download the repository content and install
		addUpdateSite(provisioningAgent, repoLocation);

		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) provisioningAgent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		logRepositories(metadataManager);
		ProvisioningSession session = new ProvisioningSession(provisioningAgent);
		UpdateOperation operation = new UpdateOperation(session);
		// The monitor gets 200 ticks, 100 for resolving and 100 for the job; an early return
		// leaves the second half unused.
		SubMonitor sub = SubMonitor.convert(monitor, Messages.P2Utils_0, 200);
		IStatus status = operation.resolveModal(sub.newChild(100));

		if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
			return status;
		}
		if (status.getSeverity() == IStatus.CANCEL) {
			return status;
		}
		if (status.getSeverity() != IStatus.ERROR) {
			try {
				operation.getPossibleUpdates();
				ProvisioningJob job = operation.getProvisioningJob(null);
				status = job.runModal(sub.newChild(100));
				if (status.getSeverity() == IStatus.CANCEL) {
					return status;
				}
				return status;
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, "com.obvelin.selnelor.platform.ui", e.getMessage());
			}
		}
		return status;
	}

	private static void logRepositories(IMetadataRepositoryManager metadataManager) {
		// REPOSITORIES_ALL asks for every repository known to the manager.
		URI[] repos = metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		logRespositories(repos);
	}

	private static void logRespositories(URI[] repos) {
		for (URI uri : repos) {
		}
	}

	private static IQueryResult<IInstallableUnit> queryIusFromMetadataManager(IMetadataRepositoryManager metadataManager) {
		IQueryResult<IInstallableUnit> ius = metadataManager.query(QueryUtil.createIUGroupQuery(), new NullProgressMonitor());
		Iterator<IInstallableUnit> iterator = ius.iterator();
		while (iterator.hasNext()) {
			IInstallableUnit unit = (IInstallableUnit) iterator.next();
		}
		return ius;
	}

	private static void addUpdateSite(IProvisioningAgent provisioningAgent, URI repoLocation) throws InvocationTargetException {

		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) provisioningAgent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		// Both managers are required; each missing one is reported as an InvocationTargetException
		// wrapping a Throwable with a localised message.
		if (metadataManager == null) {
			Throwable throwable = new Throwable(Messages.P2Utils_1);
			throwable.fillInStackTrace();
			throw new InvocationTargetException(throwable);
		}

		IArtifactRepositoryManager artifactManager = (IArtifactRepositoryManager) provisioningAgent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
		if (artifactManager == null) {
			Throwable throwable = new Throwable(Messages.P2Utils_2);
			throwable.fillInStackTrace();
			throw new InvocationTargetException(throwable);
		}
		try {
			// Metadata is loaded first, so if the artifact load fails the metadata repository is
			// already loaded; either ProvisionException is rethrown wrapped.
			metadataManager.loadRepository(repoLocation, null);
			artifactManager.loadRepository(repoLocation, null);
		} catch (ProvisionException pe) {
			throw new InvocationTargetException(pe);
		}
	}
}
