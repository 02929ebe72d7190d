/*
 * Builds a workbench view that drives a debugging session over a telnet connection, stacking four
 * panes in a vertical SashForm: a log-level combo, a tab folder with module check buttons and a
 * bind-relationship checkbox tree, action buttons, and offline-analysis path controls. Every pane
 * reads and writes shared session state on the GlobleInfo.intance singleton: the loaded debug
 * view, the debug-state flag, the selected modules and the linked bind relations. The
 * obtain-binding button sends a command over telnet and cuts out the table block that starts at
 * the bind table caption. It parses each row into an item and groups the items into pipeline
 * managers, then merges them into a tree of images that is shown in a dialog and compared with the
 * previous fetch. Device changes, from init or from the device manager listener, clear the shared
 * state, reload the debug view for supported chips and rebuild the module buttons.
 */
package com.selnelor.proc.views;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.actions.CycleSettingAction;
import com.selnelor.proc.actions.StartDebugAction;
import com.selnelor.proc.actions.StopDebugAction;
import com.selnelor.proc.core.ProcTabContentProvider;
import com.selnelor.proc.core.ProcTabLabelProvider;
import com.selnelor.proc.core.TelnetManager;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoImage;
import com.selnelor.proc.model.BindRelationInfoManager;
import com.selnelor.proc.model.DebugBindRelation;
import com.selnelor.proc.model.DebugBindRelationItem;
import com.selnelor.proc.model.DebugBindTable;
import com.selnelor.proc.model.DebugModel;
import com.selnelor.proc.model.DebugView;
import com.selnelor.proc.server.GlobleInfo;
import com.selnelor.proc.server.LoadDebugView;
import com.selnelor.proc.ui.BindRelationViewDialog;
import com.selnelor.proc.utils.ProcUtils;
import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.ConnectionManager;

public class DebuggerSelectView extends ViewPart implements
		IDeviceChangedListener, IPerspectiveListener4, ControlListener {

	/**
	 * Inner SashForm created by createModule; deviceChanged passes it to createModuleTreeViewer to
	 * rebuild the module buttons, so it must stay the module tab's sash, not the local sashes in
	 * createPartControl and createBinding that shadow this name.
	 */
	private SashForm form;
	/**
	 * Holds the all-select check and the per-module toggles; createModuleTreeViewer disposes it
	 * and creates a new one on every rebuild.
	 */
	private Composite com_2;
	/**
	 * Comes from the OSGi service registry in init and stays null when no IDeviceManager service
	 * is registered, which is why dispose checks it.
	 */
	private IDeviceManager deviceManager;

	public TreeViewer getProcViewer() {
		return procViewer;
	}

	/**
	 * View id used with findView in updateBindRelation to reach the open instance of this view.
	 */
	public static final String ID = DebuggerSelectView.class.getName();
	private TabFolder tabFolder;
	
	/**
	 * Always created as a CheckboxTreeViewer in createBindingTreeViewer; the cast that adds the
	 * check-state listener relies on that.
	 */
	private TreeViewer procViewer;
	private Button btnRun;
	private Button btnStop;
	private Button btnSetCycle;
	//离线分析相关
	private Button offlineBtn;
	private Button offlinePathBtn;
	private Text pathText;


	/**
	 * SWT tree behind procViewer; selectPipelineAll expects each top-level item's data to be a
	 * List<BindRelationInfoManager>.
	 */
	private Tree tree;
	/**
	 * Snapshot of the tree's top-level items, refreshed at the start of each selectPipelineAll
	 * call.
	 */
	private TreeItem[] items;

	public Tree getTree() {
		return tree;
	}

	/**
	 * Module toggle buttons of the current debug view; their texts are the module names used as
	 * keys for GlobleInfo module state.
	 */
	private List<Button> buts = new ArrayList<>(12);
	private StartDebugAction start = new StartDebugAction();
	private StopDebugAction stop = new StopDebugAction();
	/**
	 * Replaced by a new button each time updateDebugView runs; updateBindRelation re-enables it
	 * through the view found by id.
	 */
	public Button allSelect;
	private CycleSettingAction cycleSetting = new CycleSettingAction();
	Logger logger = LogManager.getLogger(DebuggerSelectView.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Create Form
		SashForm form = new SashForm(parent, SWT.VERTICAL);
		// Local sash for the whole view; the children below are added in the order that the
		// weights array refers to.
		form.setLayout(new FillLayout());

		//Create upper Composite
		Composite level = new Composite(form,SWT.NONE);
		level.setLayout(new FillLayout());
		createLevelViewer(level);
		//Create body Composite
		Composite module = new Composite(form,SWT.NONE);
		module.setLayout(new FillLayout());
		createModuleViewer(module);

		// Create Composite
		Composite buttonArea = new Composite(form, SWT.NONE);
		buttonArea.setLayout(new FillLayout());
		createButtonAreaViewer(buttonArea);
		
		Composite offlineArea = new Composite(form, SWT.NONE);
		createOffline(offlineArea);

		// One weight per child in creation order: level combo 9, module tabs 71, buttons 12,
		// offline area 8; they add up to 100, so the tab folder gets about 71% of the height.
		// SashForm rejects an array whose length differs from its child count, so a new pane needs
		// a new entry here.
		form.setWeights(new int[] { 9,71,12,8 });
	}

	private void createOffline(Composite offlineArea) {
		// Check button, label, path field and browse button go into a four-column row; the chosen
		// path travels as data "path" on offlineBtn, so code holding only that button can read it.
		offlineArea.setLayout(new GridLayout(1, false));
		GridData data = new GridData(GridData.FILL_BOTH);
		offlineArea.setLayoutData(data);
		
		Composite compositeTempFile = new Composite(offlineArea, SWT.NONE);
		compositeTempFile.setLayout(new GridLayout(4, false));
		compositeTempFile.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		offlineBtn = new Button(compositeTempFile, SWT.CHECK);
		offlineBtn.setText(Messages.OfflineAnalysis);
		Label offlinePath = new Label(compositeTempFile, SWT.NONE);
		offlinePath.setText(Messages.PerferencePath);
		pathText = new Text( compositeTempFile, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.verticalIndent =1;
		pathText.setLayoutData(gridData);
		pathText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Typing mirrors the field into the "path" data; clearing the field stores an
				// empty string, not null.
				offlineBtn.setData("path", pathText.getText());
				
			}
		});
		offlinePathBtn = new Button(compositeTempFile, SWT.NONE);
		offlinePathBtn.setText(Messages.RecordingStreamDialog_LABEL_BROWSE);
		offlinePathBtn.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				// Runs on mouse release. On cancel the dialog returns null. setText("") first
				// fires the modify listener, which stores "", and the next line then resets the
				// data to null. A chosen path is stored, and also re-stored by the modify listener
				// fired from setText.
				FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
				fd.setText("Browse");			
				String path = fd.open();
				if(path==null){
					pathText.setText("");
					offlineBtn.setData("path", null);
				}else{
					offlineBtn.setData("path", path);	
					pathText.setText(path);
					pathText.setToolTipText(path);
				}
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				
			}
		});
		
	}

	/**
	 * 创建等级下拉框
	 * @param level
	 */
	private void createLevelViewer(Composite level) {
		// Read-only combo with three levels. Index 2, "Info", is preselected, but a programmatic
		// select sends no selection event, so GlobleInfo gets a level only when the user picks
		// one.
		Composite childLevel = new Composite(level, SWT.NONE);
		childLevel.setLayout(new GridLayout(2, true));
		Label label = new Label(childLevel, SWT.NONE);
		label.setText(Messages.DebuggerSelectViewLevel);
		final Combo combo = new Combo(childLevel, SWT.READ_ONLY);
		combo.setItems(new String[]{"Error","Warning","Info"});
		combo.select(2);
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves the level text and raises the filter flag so that readers of GlobleInfo
				// re-apply the level.
				GlobleInfo.intance.setSelectLevel(combo.getText());
				GlobleInfo.intance.setFilter(true);
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
	}

	
	
	
	private void createModuleViewer(Composite parent) {
		// Create Tab Folder
		 tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				GlobleInfo.intance.setTabFolderIndex(tabFolder
						.getSelectionIndex());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});

		// DebugModuleItem
		TabItem debugModuleItem = new TabItem(tabFolder, SWT.NONE);
		debugModuleItem.setText(Messages.DebuggerSelectViewModule);
		Composite module = new Composite(tabFolder, SWT.NONE);
		debugModuleItem.setControl(module);
		// 布置模块管理树
		createModule(module);
		// 绑定关系页
		TabItem debugBinding = new TabItem(tabFolder, SWT.NONE);
		debugBinding.setText(Messages.DebuggerSelectViewBindingRelationship);
		Composite scrolled = new Composite(tabFolder, SWT.NONE);
		debugBinding.setControl(scrolled);
		createBinding(scrolled);
	}

	private void createModule(Composite module) {
		// Keeps the sash in the field form so that a later device change can rebuild the module
		// buttons inside it.
		module.setLayout(new FillLayout());
		form = new SashForm(module, SWT.VERTICAL);
		form.setLayout(new FillLayout());
		createModuleTreeViewer(form);
	}

	/**
	 * 创建模块树的Viewer
	 */
	private void createModuleTreeViewer(Composite parent) {
		// Disposing the old composite first keeps repeated rebuilds from stacking duplicate button
		// sets in the sash.
		if (com_2 != null) {
			com_2.dispose();
		}
		DebugView debugView = GlobleInfo.intance.getDebugView();
		com_2 = new Composite(parent, SWT.NONE);
		com_2.setLayout(new GridLayout(1, false));
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		com_2.setLayoutData(gridData);
		// Buttons are built only when a debug view is loaded; otherwise the composite stays empty
		// until deviceChanged supplies one.
		debugView = GlobleInfo.intance.getDebugView();
		if (debugView != null) {
			updateDebugView(debugView);
		}
		// Re-lays out the parent so the newly created composite is sized and shown.
		parent.layout();
	}

	private void updateDebugView(DebugView debugView) {
		// Adds the all-select check and one toggle per DebugModel to com_2; each toggle's text is
		// the model name and keys the module state in GlobleInfo.
		if(debugView==null ||com_2==null){
			return;
		}
		ArrayList<DebugModel> models = debugView.getDebugModels();
		allSelect = new Button(com_2, SWT.CHECK);
		allSelect.setText(Messages.LevelSettingGroup_0);
		allSelect
				.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Selection is honoured only while GlobleInfo reports debug state; tab 0
						// flips all module toggles and tab 1 flips all bind pipelines.
						if(GlobleInfo.intance.isDebugState()){
						int index = tabFolder.getSelectionIndex();
						if (allSelect.getSelection()) {
							if (index == 0) {
								selectAll(true);
							} else if (index == 1) {
								selectPipelineAll(true);
							}
						} else {
							if (index == 0) {
								selectAll(false);
							} else if (index == 1) {
								selectPipelineAll(false);
							}
						}
					}else{
					// SWT has already flipped the check when this runs, so inverting it restores
					// the previous state outside debug state.
					allSelect.setSelection(!allSelect.getSelection());
					}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {

					}
				});
		// The previous buttons were disposed with the old com_2, so the list is emptied before the
		// new toggles are added.
		buts.clear();
		for (int i = 0; i < models.size(); i++) {
			String name = models.get(i).getName();
			final Button btn = new Button(com_2, SWT.CHECK | SWT.TOGGLE);
			if (name != null) {
				btn.setText(name);
			}
			btn.addSelectionListener(new org.eclipse.swt.events.SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Checking a toggle adds its module name to GlobleInfo and unchecking removes
					// it.
					if (btn.getSelection()) {
						if (btn.getText() != null) {
							GlobleInfo.intance.setModuleState(btn.getText());
						}
					} else {
						if (btn.getText() != null) {
							GlobleInfo.intance.deleteModuleState(btn.getText());
						}
					}
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			buts.add(btn);
		}
	}
	/**
	 * 打开连接后，带出绑定关系视图
	 * 
	 * @param composite
	 */
	private void createBinding(Composite composite) {
		composite.setLayout(new FillLayout());
		SashForm form = new SashForm(composite, SWT.VERTICAL);
		form.setLayout(new FillLayout());
		createBindingTreeViewer(form);
	}
	
	/**
	 * For each top-level item, every manager in its data list is added to or removed from
	 * GlobleInfo's linked set, and then the item and all its descendants are checked or unchecked.
	 * The top-level data are lists because the viewer input is a list of lists. An empty tree does
	 * nothing.
	 */
	public void selectPipelineAll(boolean bool) {
		if (tree == null) {
			return;
		}
		items = tree.getItems();
		if (items != null) {
			for (TreeItem item : items) {
				if (bool) {
					List<BindRelationInfoManager> infos = (List<BindRelationInfoManager>) item.getData();
					for (int j = 0; j < infos.size(); j++) {
						GlobleInfo.intance.addLinked(infos.get(j));
					}
				} else {
					List<BindRelationInfoManager> infos = (List<BindRelationInfoManager>) item.getData();
					for (int j = 0; j < infos.size(); j++) {
						GlobleInfo.intance.removeLinked(infos.get(j));
					}
				}
				item.setChecked(bool);
				selectAll(bool, item.getItems());
			}
		}
	}

	/**
	 * Sets the check state depth-first on every descendant of the given items.
	 */
	private void selectAll(boolean bool, TreeItem[] items) {
		if (items != null) {
			for (TreeItem item : items) {
				item.setChecked(bool);
				selectAll(bool, item.getItems());
			}
		}
	}

	/**
	 * Setting a button's selection from code fires no selection event, so the GlobleInfo module
	 * state is updated here explicitly for each toggle.
	 */
	private void selectAll(boolean bool) {
		if (buts == null) {
			return;
		}
		for (Button btn : buts) {
			if (bool) {
				GlobleInfo.intance.setModuleState(btn.getText());
			} else {
				GlobleInfo.intance.deleteModuleState(btn.getText());
			}
			btn.setSelection(bool);
		}
	}

	
	
	private void createBindingTreeViewer(Composite parent) {
		// Create Scrolled Composite
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent,
				SWT.V_SCROLL | SWT.H_SCROLL);
		Composite child = new Composite(scrolledComposite, SWT.NONE);
		scrolledComposite.setContent(child);
		child.setLayout(new FillLayout());

		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// Below 320 by 450 pixels the scrolled composite shows scrollbars instead of shrinking the
		// tree.
		scrolledComposite.setMinWidth(320);
		scrolledComposite.setMinHeight(450);
		procViewer = new CheckboxTreeViewer(child, SWT.NONE);
		procViewer.setContentProvider(new ProcTabContentProvider());
		// Input is the shared list of lists from GlobleInfo; the obtain-binding button stores a
		// new one and resets this input.
		procViewer.setInput(GlobleInfo.intance.getLinkedBindRelationInfo());
		procViewer.setLabelProvider(new ProcTabLabelProvider());
		tree = procViewer.getTree();
		((CheckboxTreeViewer) procViewer)
				.addCheckStateListener(new ICheckStateListener() {
					public void checkStateChanged(CheckStateChangedEvent event) {
						// In debug state, a manager element gets its subtree checked and is
						// linked, and a list element (a whole pipeline group) triggers
						// selectPipelineAll. Outside debug state, the check is undone.
						if (event.getChecked()) {
							CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
							// 运行中选中单个item时，加入关联
							if (event.getElement() instanceof BindRelationInfoManager && GlobleInfo.intance.isDebugState()) {
								viewer.setSubtreeChecked(event.getElement(), true);
								GlobleInfo.intance.addLinked((BindRelationInfoManager) event.getElement());
								
							// 绑定关系管道管理的单选框
							} else if (event.getElement() instanceof ArrayList && GlobleInfo.intance.isDebugState()) {
								// selectPipelineAll checks every top-level group, not only the one
								// that was clicked.
								selectPipelineAll(true);
							} else {
								// 防止在运行前选中
								viewer.setSubtreeChecked(event.getElement(), false);
								
							}
						} else {
							CheckboxTreeViewer viewer = (CheckboxTreeViewer) event.getSource();
							// 运行中取消单个item选择时，移除关联
							if (event.getElement() instanceof BindRelationInfoManager && GlobleInfo.intance.isDebugState()) {
								viewer.setSubtreeChecked(event.getElement(), false);
								GlobleInfo.intance.removeLinked((BindRelationInfoManager) event.getElement());
							} else if (event.getElement() instanceof ArrayList && GlobleInfo.intance.isDebugState()) {
								selectPipelineAll(false);
							} else {
								// 防止在运行前取消选择
								viewer.setSubtreeChecked(event.getElement(), true);	
							}
						}
						// Runs after any revert, so every attempt to change a check outside debug
						// state ends with this warning.
						if (!GlobleInfo.intance.isDebugState()) {
							MessageDialog.openWarning(child.getShell(),Messages.Information,Messages.DebuggerSelectStop);
						}
					}
				});
	}

	/**
	 * 底部四个按钮的布置
	 * 
	 * @param parent
	 *            : 父容器
	 */
	private void createButtonAreaViewer(final Composite parent) {
		Composite childBtn = new Composite(parent, SWT.NONE);
		// Two-column grid, so the four buttons form two rows: run and stop, then obtain binding
		// and refresh cycle.
		childBtn.setLayout(new GridLayout(2, false));
		// Create run button.
		btnRun = new Button(childBtn, SWT.NONE);
		btnRun.setText(Messages.Run);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btnRun);
		btnRun.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {

			}

			@Override
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				// The action runs on mouse press; keyboard activation of the button sends no mouse
				// event and so does not start it.
				start.run(start);
			}

			@Override
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {

			}
		});

		// Create stop button.
		btnStop = new Button(childBtn, SWT.NONE);
		btnStop.setText(Messages.Stop);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btnStop);
		btnStop.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {

			}

			@Override
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				stop.run(stop);
			}

			@Override
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {

			}
		});

		// Create obtain bind relation button.
		Button btnGetBinding = new Button(childBtn, SWT.NONE);
		btnGetBinding.setText(Messages.DebuggerSelectObtainBindingRelationship);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btnGetBinding);
		btnGetBinding.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {

			}

			@Override
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				// 获得连接
				Object activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
				// Fetching needs the active connection to be a TelnetConnection; any other
				// connection, or none, only shows a warning.
				if (!(activeConnection instanceof TelnetConnection)) {
					MessageDialog.openWarning(parent.getShell(),
							Messages.Information, Messages.Please_open_telnet);
					return;
				}
				// Returns null or an empty list when no debug view, telnet reply, bind table or
				// parsable row is available.
				List<BindRelationInfoManager> infos = loadingRelationalData();
				if (infos != null && infos.size() > 0){
				
					// The fetched managers are wrapped as the single element of a new outer list,
					// so the tree shows them as one top-level group.
					List<List<BindRelationInfoManager>> newInfos = new ArrayList<>();
					newInfos.add(infos);
			// 将新的infos赋给globla
					GlobleInfo.intance.setLinkedBindRelationInfo(newInfos);
				// 将新的数据转变为image
			List<BindRelationInfoImage> bindRelationInfoImages = new ArrayList<BindRelationInfoImage>(
					50);
					getInfoImages(infos, bindRelationInfoImages);
				// 判断新的绑定关系图像是否与上次一致
				boolean eq = equalsBindRelationInfoImages(bindRelationInfoImages);
					// Outside debug state a changed topology asks the user to update; inside debug
					// state the tree is reloaded at once and the selection caches are cleared.
					if (!GlobleInfo.intance.isDebugState()) {
						if (!eq) {
							updateBindRelation();
						}
					} else {
						// Setting the input to null first forces the viewer to drop and rebuild
						// its items even if the same list instance comes back.
						procViewer.setInput(null);
						procViewer.setInput(GlobleInfo.intance.getLinkedBindRelationInfo());
						procViewer.setLabelProvider(new ProcTabLabelProvider());
						procViewer.expandAll();
						GlobleInfo.intance.getBindSelectStates().clear();
						GlobleInfo.intance.getAlllinkedCheckStates().clear();
					}
					// 模式对话框，参数为绑定关系图像
					BindRelationViewDialog bindRelation = new BindRelationViewDialog(
							Display.getCurrent().getActiveShell(),bindRelationInfoImages);
					bindRelation.open();
					GlobleInfo.intance
							.setOldBindRelationInfoImages(bindRelationInfoImages);
			}else {
				// On an empty result the user is warned, and in debug state the tree and selection
				// caches are emptied.
				MessageDialog.openWarning(parent.getShell(),Messages.Information, Messages.DebuggerSelectNotObtainBR);
					if (GlobleInfo.intance.isDebugState()) {
						procViewer.setInput(null);
						GlobleInfo.intance.getBindSelectStates().clear();
						GlobleInfo.intance.getAlllinkedCheckStates().clear();
					}
				}
			}

			private void updateBindRelation() {
				// On confirmation this enters debug state, clears the time-difference data, and on
				// the open view enables run and the other controls while disabling stop. It then
				// reloads the tree with the new relations and clears the selection caches.
				boolean open = MessageDialog.openConfirm(Display.getCurrent()
						.getActiveShell(),
						Messages.DebuggerSelectViewBindingRelationship,
						Messages.UPDATEBIND);
				if (open) {
					// 更新所有数据，同时到第一个界面
					IViewPart selectViewPart = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage()
							.findView(DebuggerSelectView.ID);
					if (!GlobleInfo.intance.isDebugState()) {
						GlobleInfo.intance.setDebugState(true);
					}
					GlobleInfo.intance.getTimeDifference().clear();
					DebuggerSelectView selectView = null;
					// findView returns null when the view is not open on the active page; the
					// enabling steps are then skipped.
					if (null != selectViewPart) {
						selectView = (DebuggerSelectView) selectViewPart;
						selectView.getBtnRun().setEnabled(true);
						selectView.getBtnStop().setEnabled(false);

						selectView.getBtnSetCycle().setEnabled(true);
						selectView.getOfflineBtn().setEnabled(true);
						selectView.getOfflinePathBtn().setEnabled(true);
						selectView.getPathText().setEnabled(true);
					}
					if (selectView != null) {
						List<Button> buttons = selectView.getButs();
						for (int i = 0; i < buttons.size(); i++) {
							buttons.get(i).setEnabled(true);
						}
						if (selectView.allSelect != null) {
							selectView.allSelect.setEnabled(true);
						}
						if (tree != null) {
							tree.setEnabled(true);
						}
					}
					procViewer.setInput(GlobleInfo.intance
							.getLinkedBindRelationInfo());
					procViewer.expandAll();
					GlobleInfo.intance.getBindSelectStates().clear();
					GlobleInfo.intance.getAlllinkedCheckStates().clear();
				}
			}
			// True only when both lists are non-null, have the same size and are pairwise equal by
			// index. The first fetch has no previous list, so it counts as changed, and the same
			// images in another order, for example old [A, B] and new [B, A], also count as
			// changed.
			private boolean equalsBindRelationInfoImages(
					List<BindRelationInfoImage> bindRelationInfoImages) {
				boolean eq = true;
					List<BindRelationInfoImage> oldBindRelationInfoImages = GlobleInfo.intance.getOldBindRelationInfoImages();
						if (bindRelationInfoImages != null && oldBindRelationInfoImages != null){
						if (oldBindRelationInfoImages.size() == bindRelationInfoImages.size()) {
								for (int i = 0; i < bindRelationInfoImages.size(); i++) {
									if (!bindRelationInfoImages.get(i).equals(oldBindRelationInfoImages.get(i))) {
										eq = false;
										break;
							}
						}
					} else {
							eq = false;
					}
				} else {
					eq = false;
				}
				return eq;
			}
		
			

			@Override
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {

			}
		});

		// set refresh cycle button
		btnSetCycle = new Button(childBtn, SWT.NONE);
		btnSetCycle.setText(Messages.SetRefreshCycle);
		GridDataFactory.fillDefaults().grab(true, false)
				.applyTo(btnSetCycle);
		btnSetCycle.addMouseListener(new MouseListener() {

			@Override
			public void mouseUp(org.eclipse.swt.events.MouseEvent e) {

			}

			@Override
			public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
				// The refresh-cycle action runs on mouse press, like the other buttons.
				cycleSetting.run(cycleSetting);
			}

			@Override
			public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {

			}
		});

	}

	@Override
	public void setFocus() {

	}

	public StartDebugAction getStart() {
		return start;
	}

	public void setStart(StartDebugAction start) {
		this.start = start;
	}

	public StopDebugAction getStop() {
		return stop;
	}

	public void setStop(StopDebugAction stop) {
		this.stop = stop;
	}

	/**
	 * Read by updateBindRelation through the instance found with findView to re-enable the run
	 * button.
	 */
	public Button getBtnRun() {
		return btnRun;
	}

	public Button getBtnStop() {
		return btnStop;
	}

	public List<Button> getButs() {
		return buts;
	}

	public Button getBtnSetCycle() {
		return btnSetCycle;
	}

	/**
	 * Merges every manager's chain of infos into one forest of images, one chain at a time.
	 */
	private void getInfoImages(List<BindRelationInfoManager> list,
			List<BindRelationInfoImage> bindRelationInfoImages) {
		for (int i = 0; i < list.size(); i++) {
			addLinkedList(list.get(i), bindRelationInfoImages);
		}
	}

	private void addLinkedList(BindRelationInfoManager linkedList,
			List<BindRelationInfoImage> bindRelationInfoImages) {

		// The first info of a chain matches anywhere in the forest or starts a new root. Each
		// later info is searched below the current node and is added as a new child when it is not
		// found. Example: chains [A, B, C] and [A, B, D] give root A, child B, and C and D under
		// B; a later chain [B, E] finds that B and puts E under it.
		BindRelationInfoImage parentInfoImage = null;
		for (int j = 0; j < linkedList.getBindRelationInfo().size(); j++) {
			BindRelationInfo info = linkedList.getBindRelationInfo().get(j);
			if (parentInfoImage != null) {
				// The search below the parent is recursive, so a match can be a deeper descendant
				// and not only a direct child.
				BindRelationInfoImage chiren = existBindRelation(
						parentInfoImage.getChildren(), info);
				if (chiren != null) {
					parentInfoImage = chiren;
				} else {
					BindRelationInfoImage chirenInfoImage = new BindRelationInfoImage();
					chirenInfoImage.setInfo(info);
					// 将新的image作为父级的chiren
					parentInfoImage.setChildren(chirenInfoImage);
					parentInfoImage = chirenInfoImage;
				}
			} else {
				parentInfoImage = existBindRelation(
						bindRelationInfoImages, info);
				if (parentInfoImage == null) {
					parentInfoImage = new BindRelationInfoImage();
					parentInfoImage.setInfo(info);
					bindRelationInfoImages.add(parentInfoImage);
				}
			}
		}
	}

	private BindRelationInfoImage existBindRelation(
			List<BindRelationInfoImage> BindRelationInfoImages,
			BindRelationInfo info) {
		BindRelationInfoImage chiren = null;
		for (int i = 0; i < BindRelationInfoImages.size(); i++) {
			BindRelationInfoImage infoImage = BindRelationInfoImages.get(i);
			if (infoImage.getInfo().getChn().equals(info.getChn())
					&& infoImage.getInfo().getDev().equals(info.getDev())
					&& infoImage.getInfo().getModel().equals(info.getModel())) {
				return infoImage;
			}
			chiren = existBindRelation(infoImage.getChildren(), info);
			if (chiren != null) {
				return chiren;
			}
		}
		return chiren;
	}

	/**
	 * 加载新的绑定信息数据到binding relation view 中
	 */
	private List<BindRelationInfoManager> loadingRelationalData() {
		// Data flow: telnet reply, then the lines of the bind table block, then the parsed
		// relation, then the grouped managers. A null at any step ends with null.
		DebugView debugView = GlobleInfo.intance.getDebugView();
		if (debugView != null) {
			String result = getString(ProcUtils.getCommond());
			if (result == null) {
				return null;
			}
			DebugBindTable table = debugView.getBindTable();
			if (table != null) {
				// The table caption marks where the block begins and a line starting with "#"
				// marks where it ends.
				ArrayList<String> strs = getResult(table.getCaption(),"#", result);
				// 准备参数
				DebugBindRelation bindRelation = setBindRelationModel(strs);
				if (bindRelation == null) {
					return null;
				}
				return processDebugModels(bindRelation);
			}
		}
		return null;
	}

	private String getString(String commond) {
		// Sends the command and then clears TelnetManager's receive buffer; any exception is
		// logged and null is returned.
		String str = null;
		try {
			str = TelnetManager.getInstance().sendCommond(commond);
			TelnetManager.getInstance().deleteReceivedBuffer();
		} catch (Exception e) {
			e.printStackTrace();
			logger.info(e.getMessage());
		}
		return str;

	}

	/**
	 * 获取匹配节点的集合
	 * 
	 * @param matchString
	 * @param endmatchString
	 * @param receivedBuffer
	 * @return
	 */
	private ArrayList<String> getResult(String matchString,
			String endmatchString, String receivedBuffer) {
		// 获得到字符串分割点
		String[] str = receivedBuffer.split("\n");
		ArrayList<String> strsDate = new ArrayList<String>(50);
		int beginIndex = 0, endIndex = 0;
		for (int i = 0; i < str.length; i++) {
			if (str[i].length() > 1) {
				int index = str[i].indexOf(matchString);
				if (index > 0 || str[i].startsWith(matchString)) {
					beginIndex = i;
				}
				if ((str[i].startsWith(endmatchString) || str[i]
						.startsWith("#")) && beginIndex > 0 && beginIndex != i) {
					endIndex = i;
				}
				if (beginIndex > 0 && endIndex == 0) {
					strsDate.add(str[i].trim());
				}
			}
		}
		return strsDate;
	}

	private DebugBindRelation setBindRelationModel(ArrayList<String> strs) {
		// Index 0 is skipped because it holds the caption line kept by getResult. Rows count only
		// if splitting on single spaces gives more than 10 pieces, empty pieces from repeated
		// spaces included. The first 11 non-empty tokens fill the fields in order. Example: "A 0 1
		// B 0 2 null null null 10 0" sets FirMod A, SecChn 2, TirMod "null", SendCnt 10 and RstCnt
		// 0. Returns null if no row qualifies.
		ArrayList<DebugBindRelationItem> list = new ArrayList<DebugBindRelationItem>(
				50);
		int k = 0;
		for (int i = 1; i < strs.size(); i++) {
			DebugBindRelationItem item = new DebugBindRelationItem();
			// 以空格作为划分点
			String[] result = strs.get(i).split(" ");
			if (result.length > 10) {
				for (int j = 0; j < result.length; j++) {
					if (result[j].trim().length() > 0) {
						if (k == 0) {
							item.setFirMod(result[j].trim());
						} else if (k == 1) {
							item.setFirDev(result[j].trim());
						} else if (k == 2) {
							item.setFirChn(result[j].trim());
						} else if (k == 3) {
							item.setSecMod(result[j].trim());
						} else if (k == 4) {
							item.setSecDev(result[j].trim());
						} else if (k == 5) {
							item.setSecChn(result[j].trim());
						} else if (k == 6) {
							item.setTirMod(result[j].trim());
						} else if (k == 7) {
							item.setTirDev(result[j].trim());
						} else if (k == 8) {
							item.setTirChn(result[j].trim());
						} else if (k == 9) {
							item.setSendCnt(result[j].trim());
						} else if (k == 10) {
							item.setRstCnt(result[j].trim());
						}
						k++;
					}
				}
				list.add(item);
				k = 0;
			}
		}
		if (list.size() > 0) {
			DebugBindRelation bind = new DebugBindRelation();
			bind.setBindRelations(list);
			return bind;
		} else {
			return null;
		}
	}

	private List<BindRelationInfoManager> processDebugModels(
			DebugBindRelation bindRelation) {
		// Rows whose first or second module is the text "null" (any case) are dropped. Rows with a
		// third module become three-entry managers with ids 0, 1, 2 and so on in row order.
		// Two-level rows follow with id equal to the list size at the time they are appended.
		// Example: rows three, two, three give ids 0 and 1 for the three-level rows and 2 for the
		// two-level row, if it is kept.
		int size = 0;
		List<BindRelationInfoManager> links = new ArrayList<BindRelationInfoManager>(
				50);
		List<BindRelationInfoManager> twoLinks = new ArrayList<BindRelationInfoManager>(
				50);
		for (int i = 0; i < bindRelation.getBindRelations().size(); i++) {
			DebugBindRelationItem item = (DebugBindRelationItem) bindRelation.getBindRelations().get(i);
			if (item.getFirMod().equalsIgnoreCase("null")|| item.getSecMod().equalsIgnoreCase("null")) {
				continue;
			}
			// 判断是否包含三级管道，若为两级，先放入twoLinks
			if (item.getTirMod().equalsIgnoreCase("null")) {
				BindRelationInfoManager infoManager = new BindRelationInfoManager();
				// 添加第一个数据
				BindRelationInfo info = new BindRelationInfo();
				info.setModel(item.getFirMod());
				info.setDev(item.getFirDev());
				info.setChn(item.getFirChn());
				infoManager.setBindRelationInfo(info);
				// 添加第二个数据
				info = new BindRelationInfo();
				info.setModel(item.getSecMod());
				info.setDev(item.getSecDev());
				info.setChn(item.getSecChn());
				infoManager.setBindRelationInfo(info);
				twoLinks.add(infoManager);
			} else {
				// 三级管道，作为一组数据管理
				BindRelationInfoManager infoManager = new BindRelationInfoManager();
				infoManager.setId(size);
				// 添加第一个数据
				BindRelationInfo info = new BindRelationInfo();
				info.setModel(item.getFirMod());
				info.setDev(item.getFirDev());
				info.setChn(item.getFirChn());
				infoManager.setBindRelationInfo(info);
				// 添加第二个数据
				info = new BindRelationInfo();
				info.setModel(item.getSecMod());
				info.setDev(item.getSecDev());
				info.setChn(item.getSecChn());
				infoManager.setBindRelationInfo(info);
				// 添加第三个数据
				info = new BindRelationInfo();
				info.setModel(item.getTirMod());
				info.setDev(item.getTirDev());
				info.setChn(item.getTirChn());
				infoManager.setBindRelationInfo(info);
				links.add(infoManager);
				size++;
			}
		}
		for (int i = 0; i < twoLinks.size(); i++) {
			BindRelationInfoManager twoInfo = twoLinks.get(i);
			// links also grows with the two-level managers already appended, so a two-level row
			// that repeats an earlier kept one is dropped as well.
			boolean bool = exsitThree(twoInfo, links);
			if (!bool) {
				int sizess = links.size();
				twoInfo.setId(sizess);
				links.add(twoInfo);
			}
		}
		return links;
	}

	private boolean exsitThree(BindRelationInfoManager twoInfo,
			List<BindRelationInfoManager> newInfo) {
		// 遍历所有数据组是否包含参数中的twoInfo内容
		boolean exist = false;
		// True as soon as any group in the list covers twoInfo; an empty list gives false.
		for (int i = 0; i < newInfo.size(); i++) {
			BindRelationInfoManager info = newInfo.get(i); // 三个数据
			exist = exsitBindRelationInfoManager(twoInfo, info);
			if (exist) {
				break;
			}
		}
		return exist;
	}

	private boolean exsitBindRelationInfoManager(BindRelationInfoManager oldInfo,
			BindRelationInfoManager newInfo) {
		// True only when every info of oldInfo has a value-equal info in newInfo; the loop stops
		// at the first miss, and an oldInfo with no infos gives false.
		boolean exist = false;
		// 第一组数据比较
		for (BindRelationInfo info : oldInfo.getBindRelationInfo()) {
			exist = exsitChind(info, newInfo);
			if (exist) {
				exist = true;
			} else {
				exist = false;
				break;
			}
		}
		return exist;
	}

	/**
	 * 判断新的数据组是否三级管道是否存在于旧的二级管道绑定关系组中
	 * 
	 * @param oldInfo
	 *            :二级管道其中之一
	 * @param newInfo
	 *            :三级管道(二级管道+图像PLANE)
	 * @return
	 */
	private boolean exsitChind(BindRelationInfo oldInfo,
			BindRelationInfoManager newInfo) {
		// True if any info in the group is equalsValue to the given one.
		boolean exist = false;
		for (BindRelationInfo info : newInfo.getBindRelationInfo()) {
			if (info.equalsValue(oldInfo)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	public Button getOfflineBtn() {
		return offlineBtn;
	}

	public void setOfflineBtn(Button offlineBtn) {
		this.offlineBtn = offlineBtn;
	}

	public Button getOfflinePathBtn() {
		return offlinePathBtn;
	}

	public void setOfflinePathBtn(Button offlinePathBtn) {
		this.offlinePathBtn = offlinePathBtn;
	}

	public Text getPathText() {
		return pathText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#init(org.eclipse.ui.IViewSite)
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		// The workbench calls init before createPartControl, so the deviceChanged call below runs
		// while procViewer, form and tree are still null. createModuleTreeViewer picks up the
		// debug view it stores later.
		super.init(site);

		/*
		 * Get the current device.
		 */
		BundleContext bundleContext = Activator.getDefault().getBundle()
				.getBundleContext();
		ServiceReference<?> sreference = bundleContext
				.getServiceReference(IDeviceManager.class);
		// Without a registered IDeviceManager the view starts with no listener and no device, and
		// deviceManager stays null.
		if (sreference == null) {
			return;
		}
		// 1.
		deviceManager = (IDeviceManager) bundleContext.getService(sreference);

		// The listener is registered before the current device is checked, so later device changes
		// still reach this view even when none is selected now.
		deviceManager.addDeviceChangedListener(this);
		// 2.
		String currentDevice = deviceManager.getCurrentDevice();

		// A null or blank device name skips loading a chip and its debug view.
		if (currentDevice == null || currentDevice.trim().length() == 0) {
			return;
		}
		// 3.
		loadChipProperties(currentDevice);
		// Create chip.
		deviceChanged(deviceManager.findChipByName(currentDevice));
	}

	@Override
	public void dispose() {
		// Unregisters the listener so the device manager stops calling into a disposed view.
		if (deviceManager != null) {
			deviceManager.removeDeviceChangedListener(this);
		}
		super.dispose();
	}

	public void loadChipProperties(String chipName) {

	}

	@Override
	public void perspectiveOpened(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor) {

	}

	@Override
	public void perspectiveClosed(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor) {

	}

	@Override
	public void perspectiveDeactivated(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor) {

	}

	@Override
	public void perspectiveSavedAs(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor oldPerspectiveDescriptor,
			org.eclipse.ui.IPerspectiveDescriptor newPerspectiveDescriptor) {

	}

	@Override
	public void perspectiveChanged(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor,
			org.eclipse.ui.IWorkbenchPartReference workbenchPartReference,
			java.lang.String changeId) {

	}

	@Override
	public void perspectiveActivated(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor) {

	}

	@Override
	public void perspectiveChanged(org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor,
			java.lang.String changeId) {

	}

	@Override
	public void controlMoved(ControlEvent e) {

	}

	@Override
	public void controlResized(ControlEvent e) {

	}

	@Override
	public void perspectivePreDeactivate(
			org.eclipse.ui.IWorkbenchPage workbenchPage,
			org.eclipse.ui.IPerspectiveDescriptor perspectiveDescriptor) {

	}

	@Override
	public void deviceChanged(Chip chip) {
		// The shared selection state, relations and module states are cleared only once the viewer
		// exists. Only three chip names load a new debug view and rebuild the module buttons; any
		// other chip keeps the previously loaded debug view. Finally, the tree is re-enabled and
		// ProcUtils cleanup runs.
		String name = chip.getName();
		if (procViewer != null) {
			procViewer.setInput(null);
			GlobleInfo.intance.getBindSelectStates().clear();
			GlobleInfo.intance.getAlllinkedCheckStates().clear();
			GlobleInfo.intance.getLinkedBindRelationInfo().clear();
			GlobleInfo.intance.getModuleStates().clear();
		}
		
		if ("Hi3521A".equals(name) || "Hi3535".equals(name) || "Hi3516CV300".equals(name)){
				GlobleInfo.intance.setDebugView(LoadDebugView.getDebugView(chip.getName()));
			
			// form is null on the init path, and the module buttons are then built from GlobleInfo
			// when the view's controls are created.
			if (form != null) {
				createModuleTreeViewer(form);
			}
		}
		if (tree != null) {
			tree.setEnabled(true);
		}
		ProcUtils.cleanAll();
		ProcUtils.closeAll(this);
	}

}
