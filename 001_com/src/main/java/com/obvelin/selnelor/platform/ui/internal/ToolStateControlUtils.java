/*
 * Stores per-tool enable flags in three Eclipse preference nodes and uses them to decide when a
 * tool's plugin bundles are switched on or off automatically. One node holds two flags per tool, a
 * platform flag and an authority flag, keyed by the tool ID plus a suffix. The "tool.auto" node
 * records tools disabled automatically on a chip change, and the "tool.hand" node records tools
 * disabled by hand. The enabling paths check both flags before they touch any bundle, and a
 * hand-disable record blocks automatic enabling. The disabling paths close the tool's perspective,
 * remove its shortcut, disable its bundles and write false to the matching flag, all inside one
 * UI-thread runnable.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;

import java.util.Iterator;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

public class ToolStateControlUtils {
    
    /**
     * Default returned when a flag key is absent; every read goes through Boolean.valueOf, so any
     * stored string other than "true" (ignoring case) reads as false.
     */
    private static String TRUE = StringConstants.decode("1953658213");
    /**
     * Node holding both the platform and the authority flags, under the core plugin's preference
     * scope.
     */
    private static String TOOL_STATE_NODE = StringConstants.decode("549850129448369708430437");
    private static final String TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE = "tool.auto";
    private static final String TOOL_STATE_HAND_MODIFY_NODE = "tool.hand";
    
    /**
     * Writes "true" or "false" under "<toolID>_platform_state" and flushes at once so the value
     * persists; a null node is skipped silently and any failure is logged, not thrown.
     */
    public static void setToolPlatformRelativeState(String toolID, boolean state) {
        Preferences node = getPlatformRelativeToolStatePreferences();
        try {
            if (node != null) {
                node.put(computeToolKeyForPlatformStateChange(toolID), String.valueOf(state));
                node.flush();
            }
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
    }
    
    /**
     * Same as the platform setter but under the "<toolID>_authority" key of the same node.
     */
    public static void setToolAuthorityState(String toolID, boolean state) {
        Preferences node = getPlatformRelativeToolStatePreferences();
        try {
            if (node != null) {
                node.put(computeToolKeyForAuthority(toolID), String.valueOf(state));
                node.flush();
            }
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
    }
    
    /**
     * A null node or an exception while reading both yield true, so a missing preference store
     * never blocks a tool.
     */
    public static boolean isToolAutoEnabledByPlatform(String toolID) {
        Preferences node = getPlatformRelativeToolStatePreferences();
        try {
            if (node == null) return true;
            String state = node.get(computeToolKeyForPlatformStateChange(toolID), TRUE);
            return Boolean.valueOf(state);
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
        return true;
    }
    
    /**
     * Mirrors the platform reader for the "_authority" key, with the same fallbacks to true.
     */
    public static boolean isToolAutoEnabledByAhthority(String toolID) {
        Preferences node = getPlatformRelativeToolStatePreferences();
        try {
            if (node == null) return true;
            String state = node.get(computeToolKeyForAuthority(toolID), TRUE);
            return Boolean.valueOf(state);
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
        return true;
    }
    
    private static Preferences getPlatformRelativeToolStatePreferences() {
        return PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.selnelor.platform.core", TOOL_STATE_NODE);
    }
    
    /**
     * auto enable tools for platform
     */
    public static void autoEnableToolsForPlatform() {
        // Covers installed tool and platform installable units, converted into tool descriptors.
        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        List<IInstallableUnit> installIUs = toolManager.getInstalledToolAndPlatformIUs();
        List<ToolDescriptor> installTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
        if (installTools == null || installTools.size() <= 0) {
            return;
        }
        IDeviceManager deviceManager = DeviceManager.getInstance();
        for (int i = 0 ; i < installTools.size() ; i++) {
            ToolDescriptor tool = installTools.get(i);
            // Only tools whose bundles are off and whose platform flag is false are touched; the
            // flag is set to true first, so the platform check inside autoEnableTools then passes,
            // while the authority flag, chip suitability and any hand-disable record still gate
            // the bundle change. Example: tool "x" disabled with "x_platform_state"=false becomes
            // true, then autoEnableTools(current device, x) runs; with a null current device the
            // flag is still set but no bundle changes.
            if (!BundleUtils.isToolEnabled(tool) && !isToolAutoEnabledByPlatform(tool.getId())) {
                setToolPlatformRelativeState(tool.getId(), true);
                autoEnableTools(deviceManager.getCurrentDevice(), tool);
            }
        }
    }
    
    /**
     * auto enable tool for authority
     */
    public static void autoEnableToolForAuthority(ToolDescriptor input) {
        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        List<IInstallableUnit> installIUs = toolManager.getInstalledToolAndPlatformIUs();
        List<ToolDescriptor> installTools = toolManager.collectFeatureToolsAndPlatform(installIUs);
        if (installTools == null || installTools.size() <= 0) {
            return;
        }
        IDeviceManager deviceManager = DeviceManager.getInstance();
        for (int i = 0 ; i < installTools.size() ; i++) {
            ToolDescriptor tool = installTools.get(i);
            // Tools are matched by their "tool.name" property, not by ID; a null name on either
            // side never matches.
            String name = (String) tool.getProperties().get("tool.name");
            String inputName = (String) input.getProperties().get("tool.name");
            if (name != null && inputName != null && name.equals(inputName)) {
                if (!BundleUtils.isToolEnabled(tool) && !isToolAutoEnabledByAhthority(tool.getId())) {
                    setToolAuthorityState(tool.getId(), true);
                    autoEnableTools(deviceManager.getCurrentDevice(), tool);
                }
                // The first name match ends the search whether or not it acted.
                return;
            }
        }
    }
    
    /**
     * auto disable tool for platform
     */
    public static void autoPlatformDisabledTools() {
        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        // Only tool units are gathered here, not platform ones, so platform descriptors are never
        // disabled by this path.
        List<IInstallableUnit> installIUs = toolManager.getInstalledToolIUs();
        List<ToolDescriptor> installTools = toolManager.collectFeatureTools(installIUs);
        if (installTools == null || installTools.size() <= 0) {
            return;
        }
        for (int i = 0 ; i < installTools.size() ; i++) {
            final ToolDescriptor tool = installTools.get(i);
            if (BundleUtils.isToolEnabled(tool)) {
                // syncExec blocks until the UI thread has closed the perspective, removed the
                // shortcut, disabled the bundles and written the platform flag as false, in that
                // order.
                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        BundleUtils.closeToolPerspective(tool);
                        PerspectiveUtil.removePerspectiveShortcut(tool);
                        ToolUpdateUtils.setToolEnableState(tool, false);
                        ToolStateControlUtils.setToolPlatformRelativeState(tool.getId(), false);
                    }
                });
            }
        }
    }
    
    /**
     * Enables only when a device is given, both flags are true and the tool suits that device's
     * chip; the chip check runs last.
     */
    public static void autoEnableTools(String device, ToolDescriptor tool) {
        if (device == null) return;
        if (tool == null) return;
        if (!isToolAutoEnabledByPlatform(tool.getId())) return;
        if (!isToolAutoEnabledByAhthority(tool.getId())) return;
        if (!BundleUtils.suitableForChip(tool, device)) return;
        //need auto enable
        autoEnableToolsDetail(tool);
    }
    
    /**
     * Applies the same device, tool and flag gates as autoEnableTools but skips the
     * chip-suitability check, then hands over to the detail method asking for the enabled state.
     */
    public static void updateToolStateForChipChange(String device, ToolDescriptor tool, boolean enabled) {
        if (device == null) return;
        if (tool == null) return;
        if (!isToolAutoEnabledByPlatform(tool.getId())) return;
        if (!isToolAutoEnabledByAhthority(tool.getId())) return;
        updateToolStateForChipChangeDetail(tool, true);
    }
    
    /**
     * auto disable tool for authority
     */
    public static void autoAuthorityDisabledTool(String toolName) {
        // Works like autoPlatformDisabledTools but limited to the first installed tool whose
        // "tool.name" equals toolName, and it writes the authority flag instead.
        IToolManager toolManager = PlatformCoreActivator.getDefault().getToolManager();
        List<IInstallableUnit> installIUs = toolManager.getInstalledToolIUs();
        List<ToolDescriptor> installTools = toolManager.collectFeatureTools(installIUs);
        if (installTools == null || installTools.size() <= 0) {
            return;
        }
        for (int i = 0 ; i < installTools.size() ; i++) {
            final ToolDescriptor tool = installTools.get(i);
            String name = (String) tool.getProperties().get("tool.name");
            if (name != null && name.equals(toolName)) {
                if (BundleUtils.isToolEnabled(tool)) {
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
                            BundleUtils.closeToolPerspective(tool);
                            PerspectiveUtil.removePerspectiveShortcut(tool);
                            ToolUpdateUtils.setToolEnableState(tool, false);
                            ToolStateControlUtils.setToolAuthorityState(tool.getId(), false);
                        }
                    });
                }
                // Returns after the first name match even if that tool was already disabled.
                return;
            }
        }
    }
    
    /**
     * Turns bundles back off for a currently enabled tool when its hand record says false or
     * either flag is false; an empty hand record counts as enabled, and no preference is written.
     * Example: hand record empty, platform true, authority false gives needDisableTool true.
     */
    public static void reDisableToolsForBundleStateRestore(ToolDescriptor tool) {
        if (tool == null) return;
        boolean originalEnabled = BundleUtils.isToolEnabled(tool);
        if (!originalEnabled) return;
        boolean toolHandState = true;
        String toolHandStatePreferences = getToolHandStatePreferences(tool);
        if (toolHandStatePreferences.length() > 0) {
            toolHandState = Boolean.valueOf(toolHandStatePreferences);
        }
        boolean needDisableTool = !toolHandState || (!isToolAutoEnabledByPlatform(tool.getId()) || !isToolAutoEnabledByAhthority(tool.getId()));
        if (needDisableTool) {
            List list = tool.getPlugins();
            // A tool with no plugins has nothing to disable.
            if (list.size() == 0) return;
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail) iter.next();
                BundleUtils.setBundleEnabled(p.getPluginId(), false);
            }
        }
    }
    
    public static String computeToolKeyForPlatformStateChange(String toolID) {
        // Example: "abc" gives "abc_platform_state"; the suffixes keep both flags apart within one
        // node.
        return toolID + "_platform_state";
    }
    
    public static String computeToolKeyForAuthority(String toolID) {
        return toolID + "_authority";
    }
    
    /**
     * Returns an empty string when the tool has no auto-modify record; callers test its length.
     */
    public static String getToolStatePreferences(ToolDescriptor tool) {
        Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.selnelor.platform.core", TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE);
        return node.get(tool.getId(), "");
    }
    
    /**
     * Only false is ever stored; true or null removes the key, so a present key means the tool was
     * disabled automatically. The node is flushed and failures are logged.
     */
    public static void setAutoModifyToolState(ToolDescriptor tool, Boolean state) {
        Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.selnelor.platform.core", TOOL_STATE_AUTO_MODIFY_FOR_CHIP_NODE);
        if (state == null) {
            node.remove(tool.getId());
        } else {
            if (state) {//什么都不存
                node.remove(tool.getId());
            } else {//存false
                node.put(tool.getId(), String.valueOf(state));
            }
        }
        try {
            node.flush();
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
    }
    
    /**
     * Returns an empty string when no hand-modify record exists.
     */
    public static String getToolHandStatePreferences(ToolDescriptor tool) {
        Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.selnelor.platform.core", TOOL_STATE_HAND_MODIFY_NODE);
        return node.get(tool.getId(), "");
    }
    
    /**
     * Same storage rule as the auto-modify setter: a key exists only for a hand disable.
     */
    public static void setHandModifyToolState(ToolDescriptor tool, Boolean state) {
        Preferences node = PlatformCoreActivator.getDefault().getPreferenceNode("com.obvelin.selnelor.platform.core", TOOL_STATE_HAND_MODIFY_NODE);
        if (state == null) {
            node.remove(tool.getId());
        } else {
            if (state) {//什么都不存
                node.remove(tool.getId());
            } else {//存false
                node.put(tool.getId(), String.valueOf(state));
            }
        }
        try {
            node.flush();
        }catch(Exception e) {
            PlatformCoreActivator.getLogger(PlatformCoreActivator.getDefault()).logError(e.getMessage(), e);
        }
    }
    
    /**
     * Moves a tool's bundles toward enabled while keeping the auto-modify record in step. If the
     * target equals the current state, only a disabled tool gets its record rewritten. Enabling a
     * disabled tool stops when its registration is expired or its hand record is false. Enabling
     * then also needs an existing auto record, so only tools earlier disabled this way come back.
     * Example: disabled tool, auto record "false", hand record empty, enabled=true; the key is
     * removed and every plugin bundle is enabled.
     */
    public static void updateToolStateForChipChangeDetail(ToolDescriptor tool, boolean enabled) {
        if (tool == null) return;
        List list = tool.getPlugins();
        if (list.size() == 0) return;
        boolean originalEnabled = BundleUtils.isToolEnabled(tool);
        if (enabled == originalEnabled) {
            //期望状态与现在一样，不需要修改bundle
            if (!originalEnabled) {
                //禁用情况下，记录自动禁用的状态
                setAutoModifyToolState(tool, enabled);
            }
            return;
        }

        //期望变成和现在不一样，分两种情况一种是修改为禁用，一种是修改为启用
        //先处理修改为启用的情况
        if (!originalEnabled) {//期望修改为启用，原来的为禁用
            if (RegisterUtils.isExpire(tool.getProperties())) {
                //已过期，不进行自动启用操作
                return;
            }
            String toolHandStatePreferences = getToolHandStatePreferences(tool);
            if (toolHandStatePreferences.length() > 0) {
                Boolean handEnabled = Boolean.valueOf(toolHandStatePreferences);
                if (!handEnabled) {
                    //用户手工禁用了，就不需要再动了
                    //但是需要记录一个状态，和现在期望的一致
                    setAutoModifyToolState(tool, enabled);
                    return;
                }
            }
        }

        //开始修改为启用/禁用
        if (enabled) {
            //没有因为芯片变化而自动禁用的记录，就不需要再动了
            String toolStatePreferences = getToolStatePreferences(tool);
            if (toolStatePreferences.length() == 0) return;
        } else {
            //在禁用情况下，需要关闭透视图并删除快捷方式
            try{BundleUtils.closeToolPerspective(tool);}catch(Exception e) {}
            try {PerspectiveUtil.removePerspectiveShortcut(tool);}catch(Exception e) {}
        }
        //记录自动修改的状态
        setAutoModifyToolState(tool, enabled);
        //修改各插件的启用状态
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail) iter.next();
            BundleUtils.setBundleEnabled(p.getPluginId(), enabled);
        }
    }
    
    /**
     * Enables a disabled tool's bundles unless its registration has expired or its hand record is
     * false; unlike the chip-change variant it neither reads nor writes the auto-modify record.
     */
    public static void autoEnableToolsDetail(ToolDescriptor tool) {
        if (tool == null) return;
        List list = tool.getPlugins();
        if (list.size() == 0) return;
        boolean originalEnabled = BundleUtils.isToolEnabled(tool);
        if (originalEnabled) return;
        //期望修改为启用，原来的为禁用。
        //在禁用情况下，要判断是否是用户手工禁用的，用户手工禁用过，就不需要再动了
        if (!originalEnabled) {
            if (RegisterUtils.isExpire(tool.getProperties())) {
                //已过期，不进行自动启用操作
                return;
            }
            String toolHandStatePreferences = getToolHandStatePreferences(tool);
            if (toolHandStatePreferences.length() > 0) {
                Boolean handEnabled = Boolean.valueOf(toolHandStatePreferences);
                if (!handEnabled) {
                    //用户手工禁用了，就不需要再动了
                    return;
                }
            }
        }
        //无需修改Preference
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            ToolDescriptor.PluginDetail p = (ToolDescriptor.PluginDetail) iter.next();
            BundleUtils.setBundleEnabled(p.getPluginId(), true);
        }
    }

}
