/*
 * Restarts the workbench or applies pending p2 profile changes according to a restart policy, and
 * switches all of a tool's plugin bundles on or off together.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.PlatformUIActivator;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.internal.p2.ui.ProvUIMessages;
import org.eclipse.equinox.internal.p2.ui.dialogs.ApplyProfileChangesDialog;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.ui.PlatformUI;

public class ToolUpdateUtils {
    
    /**
     * Policy 1 restarts at once and policy 2 applies the configuration without a restart; any
     * other value prompts later on the UI thread, with policy 3 passed as the prompt's boolean
     * argument.
     */
    public static void requestRestart(int restartPolicy) {
        if (restartPolicy == 1) {
            PlatformUI.getWorkbench().restart();
            return;
        }
        if (restartPolicy == 2) {
            applyProfileChanges();
            return;
        }
        // default behavior is to prompt
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The prompt runs asynchronously, so it is skipped if the workbench began closing
                // in the meantime.
                if (PlatformUI.getWorkbench().isClosing())
                    return;
                int retCode = ApplyProfileChangesDialog.promptForRestart(ProvUI.getDefaultParentShell(), restartPolicy == 3);
                // A return code of 1 applies the changes and 2 restarts; any other code leaves
                // things unchanged.
                if (retCode == 1)
                    applyProfileChanges();
                else if (retCode == 2)
                    PlatformUI.getWorkbench().restart();
            }
        });
    }
    
    public static void applyProfileChanges() {
        // Without a Configurator service the method returns quietly and applies nothing.
        Configurator configurator = (Configurator) ServiceHelper.getService(ProvUIActivator.getContext(), Configurator.class.getName());
        if (configurator == null)
            return;
        try {
            configurator.applyConfiguration();
        } catch (IOException e) {
            PlatformCoreActivator
                    .getLogger(PlatformUIActivator.getDefault())
                    .logError(e.getMessage(), e);
            ProvUI.handleException(e, ProvUIMessages.ProvUI_ErrorDuringApplyConfig, 5);
        } catch (IllegalStateException e) {
            PlatformCoreActivator
                    .getLogger(PlatformUIActivator.getDefault())
                    .logError(e.getMessage(), e);
            IStatus illegalApplyStatus = new Status(IStatus.WARNING, "org.eclipse.equinox.p2.ui", 0, ProvUIMessages.ProvisioningOperationRunner_CannotApplyChanges, e);
            ProvUI.reportStatus(illegalApplyStatus, 5);
        }
    }
    
    /**
     * Sets each plugin bundle in the tool's list; unlike the ToolStateControlUtils setters it
     * records nothing in preferences.
     */
    public static void setToolEnableState(ToolDescriptor toolDescriptor, boolean enable) {
        List<ToolDescriptor.PluginDetail> plugins = toolDescriptor.getPlugins();
        for (ToolDescriptor.PluginDetail p : plugins) {
            BundleUtils.setBundleEnabled(p.getPluginId(), enable);
        }
    }

}
