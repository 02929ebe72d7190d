/*
 * Shows the remark entries of a DebugBvtInfo in a two-column table, twenty rows per page, with
 * home, previous, next and last buttons and a page-number box. Each page change goes through
 * getCutPage, which rebuilds the full item list from the remark's date list and copies one slice
 * into the shared result list, which is then set again as the viewer's input. countPage is
 * computed once in the constructor, so the total shown does not follow later changes to the
 * remark. The text box holds the current page, and the buttons read it back to move relative to
 * it.
 */
package com.selnelor.proc.ui;

import com.selnelor.proc.Messages;
import com.selnelor.proc.core.DebugTableViewerContentProvider;
import com.selnelor.proc.core.DebugTableViewerLabelProviderListRemark;
import com.selnelor.proc.model.DebugBvtInfo;
import com.selnelor.proc.model.DebugDateArgs;
import com.selnelor.proc.model.DubugRemark;
import com.selnelor.proc.model.DubugRemarkInfo;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class DebugResultDialog extends Dialog {
	private DebugBvtInfo bvtInfo;
	private TableViewer tvListRemark;
	private Text previousText;//当前页码
	
	private int countPage = 0; //总页数
	private int pageSize = 20; //每页个数
	
	/**
	 * The one list reused as the viewer's input; getCutPage clears and refills it, so each change
	 * must be followed by setInput for the table to show the new rows.
	 */
	private ArrayList<DubugRemarkInfo> result = new ArrayList<DubugRemarkInfo>(100);
	public DebugResultDialog(Shell parentShell, DebugBvtInfo bvtInfo) {
		super(parentShell);
		this.bvtInfo = bvtInfo;
		// Needs bvtInfo and its remark to be non-null, since the page count is read before any
		// widget exists.
		countPage = getCountPage();
	}
	
	/**
	 * Ceiling division of the entry count by pageSize: 45 entries give 45/20 = 2 with remainder 5,
	 * so 3 pages, while 40 entries give exactly 2. An empty list still counts as 1 page, so the
	 * page box and the total label show a valid page.
	 */
	private int getCountPage(){
		DubugRemark remark = bvtInfo.getRemark();
		int countSize = remark.getDateList().size();
		if(countSize > 0){
			countPage = countSize/pageSize;
			if((countSize % pageSize)==0){
			}else{
				countPage = countPage + 1;
			}
		}else{
			countPage = 1;
		}
		return countPage;
	}
	
	/**
	 * Creates no widget and returns null for every id, so the dialog's standard button calls add
	 * no OK or Cancel button.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		return null;
	}

	@Override
	protected Control createContents(Composite outerParent) {
		outerParent.setSize(510, 560);
		Composite parent = new Composite(outerParent, SWT.BORDER);
		parent.setLayout(new GridLayout(1,false));
		parent.getShell().setText(Messages.Historicalinformation);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		createChildContents(parent);
		//页面选择
		Composite selectComposite = new Composite(outerParent, SWT.LEFT);
		selectComposite.setLayout(new GridLayout(8, false));
		Button homePage = new Button(selectComposite, SWT.NONE);
		homePage.setText(Messages.PAGEHOME);
		// The data string is the key that setPageDate's listener compares against, so it must
		// match the literal there.
		homePage.setData("homePage");
		setPageDate(homePage);
		Button previousPage = new Button(selectComposite, SWT.NONE);
		previousPage.setText(Messages.PAGEPREVIOUS);
		previousPage.setData("previousPage");
		setPageDate(previousPage);
			previousText = new Text(selectComposite,SWT.NONE);
			// The padding spaces are harmless because every reader trims the text before parsing
			// it.
			previousText.setText("1      ");
			previousText.setTextLimit(5);
			previousText.addKeyListener(new KeyListener() {
				
				public void keyReleased(KeyEvent e) {
					
				}
				
				public void keyPressed(KeyEvent e) {
					// Only these two key codes trigger a page jump; other keys just edit the text.
					if(e.keyCode == 13 || e.keyCode == 16777296){
						try {
							String text = DebugResultDialog.this.previousText.getText();
							int number = Integer.parseInt(text.trim());
							// Valid pages are 1 to countPage. Anything else, for example 0 or 7
							// when countPage is 3, loads the last page and writes its number back
							// into the box.
							if(number > 0 && number <= countPage){
								getCutPage(pageSize, number);
								tvListRemark.setInput(result);
							}else{
								previousText.setText(countPage+"");
								getCutPage(pageSize, countPage);
								tvListRemark.setInput(result);
							}
						} catch (Exception e1) {
							previousText.setText(countPage+"");
							getCutPage(pageSize, countPage);
							tvListRemark.setInput(result);
							e1.printStackTrace();
						}
					}
				}
			});
		Label labe = new Label(selectComposite, SWT.NONE);
		labe.setText("/");
		Label afterLabe = new Label(selectComposite, SWT.NONE);
		// The total is written once here and is not refreshed afterwards.
		afterLabe.setText(countPage+"");
		Button afterOnePage = new Button(selectComposite, SWT.NONE);
		afterOnePage.setText(Messages.PAGENEXT);
		afterOnePage.setData("afterOnePage");
		setPageDate(afterOnePage);
		Button lastPage = new Button(selectComposite, SWT.NONE);
		lastPage.setText(Messages.PAGELAST);
		lastPage.setData("lastPage");
		setPageDate(lastPage);
		// The standard dialog contents are built inside the bordered table composite, not in the
		// outer one.
		return super.createContents(parent);//对话框中内容填充
	}
	
	/**
	 * Falls back to page 1 when the box holds non-numeric text, though the box itself keeps that
	 * text.
	 */
	private int getCurrentPage(){
		try {
			return Integer.parseInt(previousText.getText().trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}
	
	private void setPageDate(final Button btn){
		btn.addMouseListener(new MouseListener() {
			public void mouseUp(MouseEvent e) {
				String value = (String) btn.getData();
				if(value.equals("homePage")){
					previousText.setText("1");
					getCutPage(pageSize, 1);
					tvListRemark.setInput(result);
				}else if(value.equals("previousPage")){
					// Non-numeric text in the page box counts as page 1.
					int cutPage = getCurrentPage();
					// A value of 1 or below, such as 0, is written back as it is, but page 1 is
					// what gets loaded.
					if(cutPage <= 1){
						previousText.setText(cutPage + "");
						getCutPage(pageSize, 1);
					}else{
						cutPage = cutPage-1;
						previousText.setText(cutPage+"");
						getCutPage(pageSize, cutPage);
					}
					tvListRemark.setInput(result);
				}else if(value.equals("afterOnePage")){
					int cutPage = getCurrentPage();
					// At or past the last page, for example 5 with countPage 3, page 3 is loaded
					// instead of moving forward.
					if(cutPage >= countPage){
						previousText.setText(cutPage + "");
						getCutPage(pageSize, countPage);
					}else{
						cutPage = cutPage+1;
						previousText.setText(cutPage + "");
						getCutPage(pageSize, cutPage);
					}
					tvListRemark.setInput(result);
				}else if(value.equals("lastPage")){
					previousText.setText(countPage + "");
					getCutPage(pageSize, countPage);
					tvListRemark.setInput(result);
				}
				
			}
			
			public void mouseDown(MouseEvent e) {
			
			}
			
			public void mouseDoubleClick(MouseEvent e) {
			
			}
		});
	}

	protected Composite createChildContents(Composite parent) {
		tvListRemark = new TableViewer(parent, SWT.BORDER | SWT.MULTI
				| SWT.FULL_SELECTION);
		Table table = tvListRemark.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		final TableColumn historicalErrors = new TableColumn(table, SWT.NONE);// 创建表格列.
		historicalErrors.setWidth(150);// 设置列宽.
		historicalErrors.setText(Messages.DebuggerListViewHistoricalErrors);// 设置列值.
		final TableColumn remarks = new TableColumn(table, SWT.NONE);
		remarks.setWidth(320);
		remarks.setText(Messages.DebuggerListViewRemarks);

		// 设置默认Provider,用getInput获得数据; // 从数据源获得内容.
		tvListRemark.setContentProvider(new DebugTableViewerContentProvider());
		// 设置默认Provider, 从数据获得相应列数据,并饭回一个String对象.
		tvListRemark.setLabelProvider(new DebugTableViewerLabelProviderListRemark());
		// Fills result with the first twenty entries so the table has rows as soon as its input is
		// set.
		getCutPage(20, 1);
		// Input the Model Object List.
		tvListRemark.setInput(result); // 给Viewer一个输入,此输入数据类似于tvListRemark.getInput()

		return parent; 
	}
	
	//控制取得行数
	private void getCutPage(int size,int page){
		// Clearing first keeps rows from the previous page from staying in the list.
		result.clear();
		ArrayList<DubugRemarkInfo> remarkList = getDebugListRmarkInfos(bvtInfo.getRemark());
		// With size 20 and page 3, indices 40 to 59 are copied, stopping early at the end of the
		// list, and a page past the end leaves result empty.
		for (int i = size*(page - 1); i< remarkList.size() && i<page*size;i++){
			result.add(remarkList.get(i));
		 }
	}
	
	/**
	 * Makes one DubugRemarkInfo per date-list element, in order. Each element is cast to
	 * DebugDateArgs, and a null result or date leaves that field of the info unset.
	 */
	private ArrayList<DubugRemarkInfo> getDebugListRmarkInfos(DubugRemark remark) {// 遍历结构，取得所有数据项
		ArrayList<DubugRemarkInfo> list = new ArrayList<DubugRemarkInfo>(100);//产生一个list表
		DubugRemarkInfo info = null;
		for (int j = 0; j < remark.getDateList().size(); j++) {
			info = new DubugRemarkInfo();
			String result = ((DebugDateArgs) remark.getDateList().get(j)).getResult();
			if (result != null) {
				info.setRemarkZh(result);
			}
			if(((DebugDateArgs) remark.getDateList().get(j)).getDate() !=null ){
				info.setDate(((DebugDateArgs) remark.getDateList().get(j)).getDate());
			}
			list.add(info);
		}
		return list;
	}

}
