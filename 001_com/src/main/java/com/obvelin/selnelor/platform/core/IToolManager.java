/*
 * Contract for a tool manager built on Equinox p2. It finds, installs and uninstalls installable
 * units and tells tool units from platform units. It also turns lists of units into ToolDescriptor
 * objects and tool names, and gives access to the provisioning agent and repository sites. Several
 * lookups take a progress monitor and may throw.
 */
package com.obvelin.selnelor.platform.core;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface IToolManager {

	/**
	 * 根据给定的IInstallableUnit获取属性集合Map<String, String>
	 */
	public Map<String, String> getToolInfo(IInstallableUnit unit);
	
	public ToolDescriptor findPlatformTool() throws Exception;

	public IInstallableUnit findInstallIU(String bsn, String version) throws Exception;

	/**
	 * installIU and uninstallIU return an int result and may throw, so callers must handle both.
	 */
	public int installIU(String profileId, IInstallableUnit iu, IProgressMonitor subMonitor) throws Exception;

	public int uninstallIU(IInstallableUnit unit, IProgressMonitor monitor) throws Exception;

	public List<IInstallableUnit> getInstalledToolIUs();

	public List<IInstallableUnit> getInstalledToolAndPlatformIUs();

	public IInstallableUnit findToolUnit(String bsn, IProgressMonitor monitor) throws Exception;

	public boolean isPlatformUnit(IInstallableUnit iu);

	public String[] getToolNames(List<ToolDescriptor> tools);

	public List<ToolDescriptor> collectFeatureTools(List<IInstallableUnit> ius);

	public List<ToolDescriptor> collectFeatureToolsAndPlatform(List<IInstallableUnit> ius);

	public Set<String> getToolPlugins(IInstallableUnit iu);
	
	public IInstallableUnit findPlatformUpdatableUnit(String bsn, IProgressMonitor monitor) throws Exception;
	
	public IProvisioningAgent getAgent();
	
	public URI getSite(String repo);
	
	public boolean isToolUnit(IInstallableUnit iu);
}
