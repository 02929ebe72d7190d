package com.selnelor.proc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.proc.core.ProcTabLabelProvider;
import com.selnelor.proc.model.BindRelationInfoImage;
import com.selnelor.proc.model.BindRelationInfoManager;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.ui.BindRelationViewDialog;
import com.selnelor.proc.views.DebuggerSelectView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * "Obtain binding relationship" against the stand-in board: the pipelines of its bind table, in
 * the select view's tree and drawn by the bind relations dialog.
 */
public class BindRelationTest {

	@SuppressWarnings("unchecked")
	private static List<BindRelationInfoManager> obtain(DebuggerSelectView view) throws Exception {
		Method load = DebuggerSelectView.class.getDeclaredMethod("loadingRelationalData");
		load.setAccessible(true);
		return (List<BindRelationInfoManager>) load.invoke(view);
	}

	private static void texts(Control control, List<String> texts) {
		if (control instanceof Button) {
			texts.add(((Button) control).getText());
		} else if (control instanceof CLabel) {
			texts.add(((CLabel) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				texts(child, texts);
			}
		}
	}

	@Test
	public void pipelinesOfTheBoard() throws Exception {
		ProcTestSupport.connect();
		GlobleInfo.intance.setDebugView(ProcTestSupport.rules(ProcTestSupport.file("Resources/HiProc/Hi3521A.xml").toFile()));
		DebuggerSelectView view = new DebuggerSelectView();
		List<BindRelationInfoManager> pipelines = obtain(view);
		List<String> tree = new ArrayList<String>();
		for (BindRelationInfoManager pipeline : pipelines) {
			tree.add(new ProcTabLabelProvider().getText(pipeline));
		}
		assertEquals("[( 0 ) vi[0][0] > vpss[0][0] > venc[0][0], ( 1 ) vdec[0][1] > vpss[0][1], "
				+ "( 2 ) vi[0][1] > vpss[0][2]]", tree.toString());

		List<BindRelationInfoImage> images = new ArrayList<BindRelationInfoImage>();
		Method draw = DebuggerSelectView.class.getDeclaredMethod("getInfoImages", List.class, List.class);
		draw.setAccessible(true);
		draw.invoke(view, pipelines, images);
		BindRelationViewDialog dialog = new BindRelationViewDialog(new Shell(Display.getDefault()), images);
		dialog.create();
		List<String> drawn = new ArrayList<String>();
		texts(dialog.getShell(), drawn);
		dialog.close();
		assertTrue(drawn.toString(), drawn.containsAll(List.of("vi[0][0]", "vpss[0][0]", "venc[0][0]", "vdec[0][1]",
				"vpss[0][1]", "vi[0][1]", "vpss[0][2]", "( 0 )", "( 1 )", "( 2 )")));
	}
}
