/*
 * Builds a two-entry language menu whose check boxes act as a pair. Each time the menu is about to
 * show, it is emptied and refilled, the check mark follows the osgi.nl value in config.ini (or the
 * normalised JVM locale), and both entries are enabled only while the platform is enabled.
 * Checking an entry writes its locale to config.ini and asks the workbench to restart. If the
 * restart does not happen, the previous setting is restored where it is known and a warning is
 * shown.
 */
package com.obvelin.selnelor.platform.ui.internal;

import com.obvelin.selnelor.platform.ui.Messages;

import java.util.Locale;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class LanguageMenuBuilder implements IMenuListener {

	private Action chineseLanguageAction = new Action(
			Messages.LanguageMenuBuilder_0, Action.AS_CHECK_BOX) {
		@Override
		public void run() {
			// Unchecking the current entry does nothing; fillMenu restores the check from
			// config.ini the next time the menu opens.
			if (isChecked()) {
				Locale recordLocal = getCurrentLocale();
				IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.SIMPLIFIED_CHINESE.toString());
				if (!PlatformUI.getWorkbench().restart()) {
					// Identity comparison works because getCurrentLocale returns the Locale.US or
					// SIMPLIFIED_CHINESE constants for those two values. For any other prior
					// locale the new value stays in config.ini and only the warning appears.
					if (recordLocal == Locale.US) {
						IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.US.toString());
						if (chineseLanguageAction.isChecked()) {
							chineseLanguageAction.setChecked(false);
						}
						// enLanguageAction is declared below, which is allowed inside this method
						// body; both fields are set by the time run executes.
						enLanguageAction.setChecked(true);
					}
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
							Messages.SwitchLanguageFailed, Messages.SwitchLanguageFailedInfo);
				}
			}
		}
	};
	private Action enLanguageAction = new Action(Messages.LanguageMenuBuilder_2, Action.AS_CHECK_BOX) {
		@Override
		public void run() {
			if (isChecked()) {
				Locale recordLocal = getCurrentLocale();
				IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.US.toString());
				if (!PlatformUI.getWorkbench().restart()) {
					if (recordLocal == Locale.SIMPLIFIED_CHINESE) {
						IniUtils.updateIniConfiguration(IniUtils.NL_KEY, Locale.SIMPLIFIED_CHINESE.toString());
						if (enLanguageAction.isChecked()) {
							enLanguageAction.setChecked(false);
						}
						chineseLanguageAction.setChecked(true);
					}
					MessageDialog.openWarning(Display.getDefault().getActiveShell(), 
							Messages.SwitchLanguageFailed, Messages.SwitchLanguageFailedInfo);
				}
			}
		}
	};

	public LanguageMenuBuilder() {
		chineseLanguageAction.setId("com.obvelin.selnelor.switchChineseLanguage");
		enLanguageAction.setId("com.obvelin.selnelor.switchEnglishLanguage");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse
	 * .jface.action.IMenuManager)
	 */
	public void menuAboutToShow(IMenuManager manager) {
		fillMenu(manager);
		boolean enabled = PlatformStateControlUtils.isPlatformEnabled();
		enLanguageAction.setEnabled(enabled);
		chineseLanguageAction.setEnabled(enabled);
	}

	public void fillMenu(IMenuManager manager) {
		manager.removeAll();
	
		String sLocal = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (sLocal.length() == 0) {
			sLocal = Locale.getDefault().toString();
			// Example: a JVM default of en_GB becomes en_US and zh_TW becomes zh_CN, while fr_FR
			// is left as is and checks neither entry. A value read from config.ini is not
			// normalised.
			if (!sLocal.equals(Locale.US.toString()) && !sLocal.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				if (sLocal.startsWith("en_")) {
					sLocal = Locale.US.toString();
				} else if (sLocal.startsWith("zh_")) {
					sLocal = Locale.SIMPLIFIED_CHINESE.toString();
				} 
			}
		}

		if (sLocal.equals(Locale.US.toString())) {
			enLanguageAction.setChecked(true);
			if (chineseLanguageAction.isChecked()) {
				chineseLanguageAction.setChecked(false);
			}
		} else if (sLocal.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
			chineseLanguageAction.setChecked(true);
			if (enLanguageAction.isChecked()) {
				enLanguageAction.setChecked(false);
			}
		}
		manager.add(chineseLanguageAction);
		manager.add(enLanguageAction);
	}

	public Locale getCurrentLocale() {
		String sLocal = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (sLocal.length() == 0) {
			sLocal = Locale.getDefault().toString();
		}
		if (sLocal.equals(Locale.US.toString()))
			return Locale.US;
		if (sLocal.equals(Locale.SIMPLIFIED_CHINESE.toString()))
			return Locale.SIMPLIFIED_CHINESE;

		return Locale.getDefault();
	}
}
