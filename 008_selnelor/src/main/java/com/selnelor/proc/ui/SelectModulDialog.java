/*
 * Modal dialog that lists bind relations as check boxes so the user picks which ones the shared
 * GlobleInfo selection holds. The tab index chooses the source: 0 shows all relations against the
 * module selection, and 1 shows relations merged from the linked check states against the bind
 * selection. createContents builds the rows and a select-all box, and createButtons pre-checks the
 * rows from the stored selection. The mouse listener keeps the select-all box and the rows in
 * step, and okPressed writes the checked rows back.
 */
package com.selnelor.proc.ui;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoManager;
import com.selnelor.proc.server.GlobleInfo;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectModulDialog extends Dialog {
	
	/**
	 * Holds one check box per listed relation, in list order, excluding the select-all box;
	 * okPressed and the select-all handler walk it.
	 */
	private ArrayList<Button> buttonList = new ArrayList<Button>(50);
	private Button btnAll;
	/**
	 * 0 selects modules, 1 selects filtered memory; any other value leaves the list empty and no
	 * rows are built.
	 */
	private int tabFolderIndex;
	private Composite buttonComposite;

	public SelectModulDialog(Shell parentShell,int tabFolderIndex) {
		super(parentShell);
		this.tabFolderIndex = tabFolderIndex;
	}

	/**
	 * Returns no button, so the base class adds none of its own; createContents builds the OK and
	 * Cancel buttons, which call buttonPressed directly.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		return null;
	}

	/**
	 * Linear scan that compares by equalsValue rather than identity, so two distinct objects with
	 * equal values count as the same relation.
	 */
	private boolean existlinkedBindRelations(
			ArrayList<BindRelationInfo> linkedBindRelations,
			BindRelationInfo info) {
		for (int j = 0; j < linkedBindRelations.size(); j++) {
			BindRelationInfo oldInfo = linkedBindRelations.get(j);
			if (info.equalsValue(oldInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For tab 1 the relations of every linked check-state manager are merged in order, and later
	 * duplicates are dropped by existlinkedBindRelations.
	 */
	@Override
	protected Control createContents(Composite parentComposite) {
		ArrayList<BindRelationInfo> linkedBindRelations = null;
		if (tabFolderIndex == 0) {// 选择模块
			linkedBindRelations = GlobleInfo.intance.getAllBindRelationInfo();
		} else if (tabFolderIndex == 1) {// 选择过滤的内存
			linkedBindRelations = new ArrayList<BindRelationInfo>(100);
			for (int i = 0; i < GlobleInfo.intance.getAlllinkedCheckStates()
					.size(); i++) {
				BindRelationInfoManager lindkedList = GlobleInfo.intance
						.getAlllinkedCheckStates().get(i);
				for (int j = 0; j < lindkedList.getBindRelationInfo().size(); j++) {
					BindRelationInfo info = lindkedList.getBindRelationInfo()
							.get(j);
					boolean exist = existlinkedBindRelations(
							linkedBindRelations, info);
					if (!exist) {
						linkedBindRelations.add(info);
					}
				}
			}

		}

		// The scrolled panel's minimum height is 5 pixels plus 22 per row, so 10 rows give 225 and
		// a scroll bar appears once the dialog is shorter than that.
		int height = 5;
		if (linkedBindRelations != null && linkedBindRelations.size() > 0) {
			int size = linkedBindRelations.size();
			if (size > 0) {
				height = height + (size * 22);
			}
		}
		
		
		parentComposite.setSize(230, 600);
		Composite selectComposite = new Composite(parentComposite, SWT.LEFT);
		selectComposite.setLayout(new GridLayout(2, false));
		// The select-all box sits outside the scrolled panel and is not in buttonList; passing
		// true gives it the select-all handler.
		btnAll = new Button(selectComposite, SWT.CHECK | SWT.MULTI);
		btnAll.setText(Messages.LevelSettingGroup_0);
		mouseListener(btnAll, true);
		Composite parent = new Composite(parentComposite, SWT.BORDER);
		parent.setLayout(new GridLayout(1, false));
		parent.getShell().setText(Messages.MODSELECT);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		ScrolledComposite panel = new ScrolledComposite(parent, SWT.H_SCROLL
				| SWT.V_SCROLL);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setExpandHorizontal(true);
		panel.setExpandVertical(true);
		panel.setMinHeight(height);
		panel.setLayout(new GridLayout(1, false));
		Composite treeComposite = new Composite(panel, SWT.BORDER);
		treeComposite.setLayout(new GridLayout(1, false));
		panel.setContent(treeComposite);
		
		// createButtons is reached only for index 0 or 1, because any other index leaves the list
		// null, so its selected list is never null there.
		if (linkedBindRelations != null && linkedBindRelations.size() > 0) {
			createButtons(linkedBindRelations, treeComposite);
		}
		
		buttonComposite = new Composite(parentComposite, SWT.LEFT);
		buttonComposite.setLayout(new GridLayout(2, true));
		Button ok = new Button(buttonComposite, SWT.PUSH);
		ok.setText(IDialogConstants.OK_LABEL);
		ok.setFont(JFaceResources.getDialogFont());
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(IDialogConstants.OK_ID);
			}
		});
		setButtonLayoutData(ok);
		Button cancel = new Button(buttonComposite, SWT.PUSH);
		cancel.setText(IDialogConstants.CANCEL_LABEL);
		cancel.setFont(JFaceResources.getDialogFont());
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				buttonPressed(IDialogConstants.CANCEL_ID);
			}
		});
		setButtonLayoutData(cancel);
		return super.createContents(parentComposite);
	}

	/**
	 * For tab 0, if the module filter is not yet on, the stored module selection is first set from
	 * all relations, so every row starts checked.
	 */
	private void createButtons(
			ArrayList<BindRelationInfo> linkedBindRelations, Composite parent) {
		ArrayList<BindRelationInfo> selected = null;
		if (tabFolderIndex == 0) {
			if(!GlobleInfo.intance.isModul()){
				GlobleInfo.intance.setModuleSelectStates(GlobleInfo.intance.getAllBindRelationInfo());
			}
			selected = GlobleInfo.intance.getModuleSelectStates();
		} else if (tabFolderIndex == 1) {
			selected = GlobleInfo.intance.getBindSelectStates();
		}

		if (linkedBindRelations != null) {
			for (int i = 0; i < linkedBindRelations.size(); i++) {
				BindRelationInfo info = linkedBindRelations.get(i);
				Button button = new Button(parent, SWT.CHECK | SWT.MULTI);
				button.setText(getTitleText(info));
				button.setData(info);
				// A row is checked when any stored entry matches it by equalsValue.
				for (int j = 0; j < selected.size(); j++) {
					if (info.equalsValue(selected.get(j))) {
						button.setSelection(true);
					}
				}
				if (tabFolderIndex == 0 && selected.size() == 0) {
					button.setSelection(false);
				}
				mouseListener(button,false);
				buttonList.add(button);
			}
			// Compares counts only: with 4 rows and 4 stored entries the select-all box starts
			// checked.
			if (linkedBindRelations.size() == selected.size()) {
				btnAll.setSelection(true);
			}else{
				btnAll.setSelection(false);
			}

			if (tabFolderIndex == 0 && selected.size() == 0) {
				btnAll.setSelection(false);
			}
		}
	}

	private String getTitleText(BindRelationInfo info) {
		return new StringBuilder().append(info.getModel()).append("[")
				.append(info.getDev()).append("][").append(info.getChn())
				.append("]").toString();
	}
	
	/**
	 * When bool is true the button acts as select-all and sets every row to the opposite of its
	 * current state; otherwise, unchecking a row also unchecks the select-all box.
	 */
	private void mouseListener(final Button btn,final boolean bool) {
		btn.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent e) {
				
			}
			
			public void mouseDown(MouseEvent e) {
				// the selection is read before the click toggles it
				if(bool){
					
					if (btn.getSelection()) {
						for (int i = 0; i < buttonList.size(); i++)
							buttonList.get(i).setSelection(false);
					} else {
						for (int i = 0; i < buttonList.size(); i++)
							buttonList.get(i).setSelection(true);
					}
					return;
				}else{
					if (btn.getSelection() && btnAll.getSelection()) {
						btnAll.setSelection(false);
						return;
					}
				}
				
			}
			
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

	/**
	 * The stored list is cleared before the checked rows are added back, so it is rebuilt from the
	 * rows checked at OK time; the module and filter flags are raised only when the list held
	 * entries beforehand.
	 */
	@Override
	protected void okPressed() {
		if (tabFolderIndex == 0) {
			ArrayList<BindRelationInfo> getInfos = GlobleInfo.intance.getModuleSelectStates();
			if(getInfos.size()>0){
				GlobleInfo.intance.setModul(true);
				GlobleInfo.intance.setFilter(true);
				getInfos.clear();
			}
			GlobleInfo.intance.getModuleSelectStates().clear();
		} else if (tabFolderIndex == 1) {
			ArrayList<BindRelationInfo> getInfos = GlobleInfo.intance.getBindSelectStates();
			if(getInfos.size()>0){
				GlobleInfo.intance.setFilter(true);
				getInfos.clear();
			}
		}

		for (int i = 0; i < buttonList.size(); i++) {
			if (buttonList.get(i).getSelection()
					&& buttonList.get(i).getData() != null
					&& buttonList.get(i).getData() instanceof BindRelationInfo) {
				if (tabFolderIndex == 0) {					
					GlobleInfo.intance
							.setModuleSelectStates((BindRelationInfo) buttonList
									.get(i).getData());
				} else if (tabFolderIndex == 1) {
					GlobleInfo.intance
							.setBindSelectState((BindRelationInfo) buttonList
									.get(i).getData());
				}
			}
		}
		// The base class then sets the OK return code and closes the dialog.
		super.okPressed();
	}

}
