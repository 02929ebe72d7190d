package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Finds, installs and uninstalls tools through p2: a tool is a feature group carrying the
 * tool.name property, the platform is a unit ToolFilter names. The installed units are those of
 * the running profile; without a profile there are none.
 */
public class ToolManager implements IToolManager {

	private static final String TOOL_NAME = "tool.name"; //$NON-NLS-1$
	private static final String TOOL_PLUGINS = "tool.plugins"; //$NON-NLS-1$

	public Map<String, String> getToolInfo(IInstallableUnit unit) {
		return new HashMap<String, String>(unit.getProperties());
	}

	public ToolDescriptor findPlatformTool() throws Exception {
		for (IInstallableUnit iu : getInstalledToolAndPlatformIUs()) {
			if (isPlatformUnit(iu) && iu.getProperty(TOOL_NAME) != null) {
				return new ToolDescriptor(iu);
			}
		}
		return null;
	}

	public IInstallableUnit findInstallIU(String bsn, String version) throws Exception {
		IProfile profile = P2Utils.getProfile();
		if (profile == null) {
			return null;
		}
		for (IInstallableUnit iu : profile.query(version == null ? QueryUtil.createIUQuery(bsn)
				: QueryUtil.createIUQuery(bsn, Version.create(version)), null)) {
			return iu;
		}
		return null;
	}

	public int installIU(String repo, IInstallableUnit iu, IProgressMonitor monitor) throws Exception {
		ProvisioningSession session = new ProvisioningSession(getAgent());
		InstallOperation operation = new InstallOperation(session, Collections.singletonList(iu));
		ProvisioningContext context = new ProvisioningContext(getAgent());
		context.setMetadataRepositories(getSite(repo));
		context.setArtifactRepositories(getSite(repo));
		operation.setProvisioningContext(context);
		return run(operation, monitor);
	}

	public int uninstallIU(IInstallableUnit unit, IProgressMonitor monitor) throws Exception {
		ProvisioningSession session = new ProvisioningSession(getAgent());
		return run(new UninstallOperation(session, Collections.singletonList(unit)), monitor);
	}

	private int run(ProfileChangeOperation operation, IProgressMonitor monitor) throws Exception {
		operation.setProfileId(P2Utils.getProfile().getProfileId());
		IStatus status = operation.resolveModal(monitor);
		if (status.getSeverity() > IStatus.WARNING) {
			return status.getSeverity();
		}
		return operation.getProvisioningJob(monitor).runModal(monitor).getSeverity();
	}

	public List<IInstallableUnit> getInstalledToolIUs() {
		List<IInstallableUnit> tools = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : getInstalledToolAndPlatformIUs()) {
			if (isToolUnit(iu)) {
				tools.add(iu);
			}
		}
		return tools;
	}

	public List<IInstallableUnit> getInstalledToolAndPlatformIUs() {
		List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
		try {
			IProfile profile = P2Utils.getProfile();
			if (profile != null) {
				for (IInstallableUnit iu : profile.query(QueryUtil.createIUGroupQuery(), null)) {
					if (isToolUnit(iu) || isPlatformUnit(iu)) {
						ius.add(iu);
					}
				}
			}
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
		}
		return ius;
	}

	public IInstallableUnit findToolUnit(String repo, IProgressMonitor monitor) throws Exception {
		for (IInstallableUnit iu : loadRepository(repo, monitor).query(QueryUtil.createIUGroupQuery(), monitor)) {
			if (isToolUnit(iu)) {
				return iu;
			}
		}
		return null;
	}

	public IInstallableUnit findPlatformUpdatableUnit(String repo, IProgressMonitor monitor) throws Exception {
		for (IInstallableUnit iu : loadRepository(repo, monitor).query(QueryUtil.createIUGroupQuery(), monitor)) {
			if (isPlatformUnit(iu)) {
				return iu;
			}
		}
		return null;
	}

	private IQueryable<IInstallableUnit> loadRepository(String repo, IProgressMonitor monitor) throws Exception {
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager) getAgent()
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		return manager.loadRepository(getSite(repo), monitor);
	}

	public boolean isPlatformUnit(IInstallableUnit iu) {
		return ToolFilter.isHiToolFilterIU(iu.getId());
	}

	public boolean isToolUnit(IInstallableUnit iu) {
		return QueryUtil.isGroup(iu) && iu.getProperty(TOOL_NAME) != null && !isPlatformUnit(iu);
	}

	public String[] getToolNames(List<ToolDescriptor> tools) {
		String[] names = new String[tools.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = tools.get(i).getName();
		}
		return names;
	}

	public List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> ius) {
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		for (IInstallableUnit iu : ius) {
			if (isToolUnit(iu)) {
				tools.add(new ToolDescriptor(iu));
			}
		}
		return tools;
	}

	public List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> ius) {
		List<ToolDescriptor> tools = new ArrayList<ToolDescriptor>();
		for (IInstallableUnit iu : ius) {
			if (isToolUnit(iu) || isPlatformUnit(iu)) {
				tools.add(new ToolDescriptor(iu));
			}
		}
		return tools;
	}

	public Set<String> getToolPlugins(IInstallableUnit iu) {
		return new LinkedHashSet<String>(Arrays.asList(new ToolDescriptor(iu).getPluginIds()));
	}

	public IProvisioningAgent getAgent() {
		try {
			return PlatformCoreActivator.getDefault().getService(IProvisioningAgentProvider.class).createAgent(null);
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The repository a tool package holds: a zip file is read as a jar, a folder as it is.
	 */
	public URI getSite(String repo) {
		File file = new File(repo);
		if (file.isFile()) {
			return URI.create("jar:" + file.toURI() + "!/"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return file.toURI();
	}
}
