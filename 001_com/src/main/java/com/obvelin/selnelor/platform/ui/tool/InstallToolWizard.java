/*
 * Two-page install wizard: a tool selection page followed by a license page. Moving forward to the
 * license page refreshes it first. performFinish copies the zip path, register code and chosen
 * chips from the tool page into fields that callers read once the wizard has finished. Callers
 * attach and read back the tool descriptor through its setter and getter.
 */
package com.obvelin.selnelor.platform.ui.tool;

import com.obvelin.selnelor.platform.core.ToolDescriptor;
import com.obvelin.selnelor.platform.ui.Messages;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.internal.dialogs.NewWizard;

/**
 * Install tool wizard.
 * 
 */
public class InstallToolWizard extends NewWizard {
  private LicenseWizardPage licensePage;
  private InstallToolWizardPage toolPage;
  private ToolDescriptor toolDesc;
  private String installZipFile;
  private String registerCode;
  private String[] tools;
  private String[] chips;

  public InstallToolWizard(String[] tools) {
    this.tools = tools.clone();// Keep a copy of the caller's array.
    setNeedsProgressMonitor(true);
    setWindowTitle(Messages.InstallToolWizard_0);
  }

  @Override
  public void addPages() {
    // Pages are added in this order, so the tool page is shown first and the license page second.
    toolPage = new InstallToolWizardPage(Messages.InstallToolWizard_1, tools);
    addPage(toolPage);

    licensePage = new LicenseWizardPage(Messages.InstallToolWizard_2);
    addPage(licensePage);
  }

  @Override
  public IWizardPage getNextPage(IWizardPage page) {
    IWizardPage next = super.getNextPage(page);
    // The refresh runs on every forward move onto the license page, not just the first.
    if (next == licensePage) {
      licensePage.refresh();
    }
    return next;
  }

  public String getRegisterCode() {
    return registerCode;
  }

  @Override
  public boolean performFinish() {
    // These values are copied only when Finish is pressed; before that the getters return null.
    installZipFile = toolPage.getInstallZipFile();
    registerCode = toolPage.getRegisterCode();
    chips = toolPage.getSelectChips();
    return true;
  }

  /**
   * Set the tool descriptor for this installation.
   * 
   * @param des the tool descriptor
   */
  public void setToolDescriptor(ToolDescriptor des) {
    this.toolDesc = des;
  }

  /**
   * Get the tool descriptor back.
   * 
   * @return the tool descriptor
   */
  public ToolDescriptor getToolDescriptor() {
    return toolDesc;
  }

  public String getInstallZipFile() {
    return installZipFile;
  }

  public String[] getSelectChips() {
    // Only valid after performFinish; until then chips is null.
    return chips.clone();// Don't return the original array.
  }

  public void clean() {
    toolPage.clean();
  }
}
