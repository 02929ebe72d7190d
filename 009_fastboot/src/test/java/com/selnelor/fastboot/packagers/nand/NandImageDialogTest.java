package com.selnelor.fastboot.packagers.nand;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.fastboot.packagers.nand.ip.NandIPV610;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class NandImageDialogTest {

	/** Ticking Randomizer and then unticking it makes the image without the randomizer. */
	@Test
	public void randomizerFollowsItsBox() {
		NandImageDialog dialog = new NandImageDialog(new Shell(), SWT.NONE, new NandIPV610(), null);
		for (Control child : dialog.shell.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
				((Button) child).setSelection(true);
				child.notifyListeners(SWT.Selection, new Event());
				assertTrue(dialog.isSelectRandom());
				((Button) child).setSelection(false);
				child.notifyListeners(SWT.Selection, new Event());
				assertFalse(dialog.isSelectRandom());
				return;
			}
		}
		throw new AssertionError("no Randomizer box");
	}
}
