/*
 * Shows bind relations as a left-to-right tree of buttons placed at absolute pixel positions
 * inside a scrolling canvas. createContents builds the canvas and calls addPipelineImage.
 * addPipelineImage stacks each root vertically, sizing it from countHeightNumber, and widens the
 * scroll area by the deepest branch found by countDepthNumber. createPipelineImage draws a root
 * button and then calls the list form of darwImage. That form places a link image and a child
 * button per child and recurses one column to the right. Each node without children ends in a "( n
 * )" label numbered by the shared id counter in drawing order.
 */
package com.selnelor.proc.ui;

import com.selnelor.proc.Activator;
import com.selnelor.proc.Messages;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoImage;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BindRelationViewDialog extends Dialog {

	private Composite streamDrawComposite;
	private List<BindRelationInfoImage> bindRelationInfoImages;
	/**
	 * Link icon drawn between a node and each of its children. It is loaded when the dialog is
	 * constructed.
	 */
	private Image proc1 = Activator.getImage("icons/link.PNG");
	private ScrolledComposite panel;
	private Button lbl;
	private CLabel label;
	/**
	 * Starts at -1 so the first getId call returns 0. It is never reset, so numbering continues
	 * across all roots.
	 */
	private int id = -1;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public BindRelationViewDialog(Shell parentShell,List<BindRelationInfoImage> bindRelationInfoImages) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.DIALOG_TRIM);
		this.bindRelationInfoImages = bindRelationInfoImages;
	}

	/**
	 * Returning null means the standard button bar gets no OK or Cancel buttons.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		return null;
	}

	/**
	 * Create contents of the dialog.
	 * @param container1
	 */
	@Override
	protected Control createContents(Composite container1) {
		// Up to five roots fit in 800x400, and more roots get 800x800. Scrolling covers anything
		// larger.
		if(bindRelationInfoImages.size() <= 5)
		{
			container1.setSize(800, 400);
		}else
		{
			container1.setSize(800, 800);
		}
		container1.setBackground(new Color(null, new RGB(255, 255, 255)));
		Composite container = new Composite(container1, SWT.BORDER);
		container.setLayout(new GridLayout(1, false));
		container.setBackground(new Color(null, new RGB(255, 255, 255)));
		container.getShell().setText(Messages.DebuggerSelectViewBindingRelationship);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		//创建画布的容器
		panel = new ScrolledComposite(container,SWT.H_SCROLL | SWT.V_SCROLL);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		//初始化大小
		panel.setExpandHorizontal(true);
		panel.setExpandVertical(true);
		panel.setMinHeight(800);
		panel.setMinWidth(700);
		panel.setLayout(new GridLayout(1, false));

		// No layout is set on the canvas, so every child widget relies on the explicit setBounds
		// calls in darwImage.
		streamDrawComposite = new Composite(panel, SWT.NONE);
		streamDrawComposite.setBackground(new Color(null, new RGB(255, 255, 255)));
		streamDrawComposite.setLayoutData(new GridData());
		panel.setContent(streamDrawComposite);
		
		//绘图
		addPipelineImage();

		// Builds the standard dialog area and button bar on the same parent after the custom
		// canvas.
		return super.createContents(container1);
	}

	/**
	 * 绘图
	 */
	private void addPipelineImage()
	{
		int x = 0;
		int y = 0;
		int height = 0;
		int count = 0;
		int tempWidth = 0;
		int countWidth = 0;
		for(int i = 0;i < bindRelationInfoImages.size();i++)
		{
			//计算第一级迭代器高度
			count = countHeightNumber(bindRelationInfoImages.get(i));
			countWidth = countDepthNumber(bindRelationInfoImages.get(i));
			// A root with one row is 40 px tall. Otherwise each row takes 60 px minus the final 20
			// px gap, so 3 rows give 160 px, and the next root starts 10 px lower.
			if(count == 1)
			{
				height = 40;
			}else
			{
				height = count * 60 - 20;
			}
			createPipelineImage(streamDrawComposite, bindRelationInfoImages.get(i), x, y, height);
			y = y + height + 10;
			if(countWidth > tempWidth)
			{
				tempWidth = countWidth;
			}
		}
		// The extra column covers the root node; each column is 200 px, so a depth of 3
		// gives 800 px.
		tempWidth++;
		int width = tempWidth * 200;
		panel.setMinHeight(y);
		panel.setMinWidth(width);
		//刷新控件
		streamDrawComposite.redraw();
		streamDrawComposite.layout();
	}
	
	/**
	 * 计算一条正线有多少节点
	 */
	private int countWidthNumber(BindRelationInfoImage bindRelations)
	{
		// Walks down one path, moving at each level to the children of the last node that has any.
		// It keeps the largest child-list size met and returns at least 1. For example, a node
		// with 2 children whose second child has 3 children gives 3. The result sizes a button as
		// 40*n+(n-1)*20 px.
		List<BindRelationInfoImage> list = bindRelations.getChildren();
		boolean exist = true;
		int count = list.size();
		while(exist)
		{
			int i = 0;			
			boolean childExist = false;
			List<BindRelationInfoImage> next = list;
			for(i = 0;i < list.size();i++)
			{
				if(list.get(i).getChildren().size() > 0)
				{
					childExist = true;
					int tempCount = list.get(i).getChildren().size();
					if(tempCount > count)
					{
						count = tempCount; 
					}
					next = list.get(i).getChildren();
				}
			}
			list = next;
			if(childExist)
			{
				exist = true;
			}else
			{
				exist = false;
			}
			if(count == 0)
			{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 计算多条线有多少条
	 * @param bindRelations
	 * @return
	 */
	private int countHeightNumber(BindRelationInfoImage bindRelations)
	{
		int childRen = 0;
		childRen = countChildrenNumber(bindRelations.getChildren());
		return childRen;
	}
	
	/**
	 * 计算多条线有多少条
	 * @param bindRelations
	 * @return
	 */
	private int countChildrenNumber(List<BindRelationInfoImage> bindRelations)
	{
		int size = 0;
		int childSize = 0;
		// A leaf adds 1 to both counters. An inner node adds its direct child count to size and
		// its recursive row count to childSize, and the larger total is returned. For example, [A
		// leaf, B with two leaves] gives size 3 and childSize 3, so the result is 3. An empty list
		// gives 0.
		for(int i = 0;i < bindRelations.size();i++)
		{
			if(bindRelations.get(i).getChildren().size() == 0)
			{
				size = size + 1;
				childSize = childSize + 1;
			}else
			{
				if(countChildrenNumber(bindRelations.get(i).getChildren()) < 0)
				{
					childSize = childSize + 1;
				}else
				{
					childSize = childSize + countChildrenNumber(bindRelations.get(i).getChildren());
				}
				size = size + bindRelations.get(i).getChildren().size();
			}
		}
		if(childSize > size)
		{
			size = childSize;
		}
		
		return size;
	}
	
	private void darwImage(Composite composite,BindRelationInfo info,int x,int y,int width,int height)
	{
		lbl = new Button(composite, SWT.NONE);
		lbl.setAlignment(SWT.CENTER);
		lbl.setText(info.toString());
		lbl.setBackground(new Color(null, new RGB(255, 255, 255)));
		lbl.setBounds(x, y, width, height);
	}
	/**
	 * 绘制连线和子节点
	 */
	private void darwImage(Composite composite,List<BindRelationInfoImage> infoList,int x,int y,int width,int height,int yHeight1,int yHeight2,String chn,int maxHeight)
	{
		int lineCountHeight = 0;
		int lineCountWidth = 0;
		Label lblLink = null;
		int countHeight = 0;
		int lineCount = 0;
		int lineCount0 = 0;
		// Link images sit at x+width. Each child with more than one row below it pushes later
		// links down by an extra 60 px per extra row.
		for(int i = 0;i < infoList.size();i++)
		{
			lblLink = new Label(composite, SWT.NONE);
			lblLink.setAlignment(SWT.CENTER);
			lineCount0 = countHeightNumber(infoList.get(i));
			lblLink.setBounds(x + width, y + yHeight1 * i + lineCountWidth, 85, 40);
			lblLink.setBackgroundImage(proc1);
			if(lineCount0 > 1)
			{
				lineCountWidth += (lineCount0 - 1) * 60;
			}
		}
		// Each child button is 100 px wide at x+width+85. The recursion uses that as the new x, so
		// with width 100 the columns step 185 px: buttons at 185, then 370.
		for(int i = 0;i < infoList.size();i++)
		{
			lbl = new Button(composite, SWT.CENTER);
			lbl.setAlignment(SWT.CENTER);
			lbl.setBackground(new Color(null, new RGB(255, 255, 255)));
			lbl.setText(infoList.get(i).getInfo().toString());
			lineCount = countWidthNumber(infoList.get(i));
			lineCountHeight = lineCountHeight + ((lineCount - 1) * 60);
			// countHeight is still 0 for the first child, so it sits at y. Later siblings shift
			// down by the extra rows of the siblings before them.
			if(i == 0)
			{
				lbl.setBounds(x + width + 85, y + yHeight2 * i, 100, 40 * lineCount + ((lineCount - 1) * 20));
				if(infoList.get(i).getChildren().size() > 0)
				{
					darwImage(composite, infoList.get(i).getChildren(), x + width + 85, y, width, height, yHeight1, yHeight2,chn,maxHeight);
				}else
				{
					label = new CLabel(composite, SWT.CENTER);
					label.setAlignment(SWT.CENTER);
					// The leaf number label sits 20 px to the right of the 100-px button it
					// follows.
					label.setBounds(x + width + 85 + width + 20,y + 0,60,40);
					label.setBackground(new Color(null, new RGB(255, 255, 255)));
					label.setText("( " + getId() + " )");
				}
			}else if(i == 1)
			{
				lbl.setBounds(x + width + 85, y + yHeight2 * i + countHeight, 100, 40 * lineCount + ((lineCount - 1) * 20));
				if(infoList.get(i).getChildren().size() > 0)
				{
					darwImage(composite, infoList.get(i).getChildren(), x + width + 85, y + countHeight + yHeight2 * i, width, height, yHeight1, yHeight2, chn,maxHeight);
				}else
				{
					label = new CLabel(composite, SWT.CENTER);
					label.setAlignment(SWT.CENTER);
					label.setBounds(x + width + 85 + width + 20,y + i * 60 + countHeight,60,40);
					label.setBackground(new Color(null, new RGB(255, 255, 255)));
					label.setText("( " + getId() + " )");
				}
			}else
			{
				lbl.setBounds(x + width + 85, y + yHeight2 * i + countHeight, 100, 40 * lineCount + ((lineCount - 1) * 20));
				if(infoList.get(i).getChildren().size() > 0)
				{
					darwImage(composite, infoList.get(i).getChildren(), x + width + 85, y + countHeight + yHeight2 * i, width, height, yHeight1, yHeight2, chn,maxHeight);
				}else
				{
					label = new CLabel(composite, SWT.CENTER);
					label.setAlignment(SWT.CENTER);
					label.setBounds(x + width + 85 + width + 20,y + i * 60 + countHeight,60,40);
					label.setBackground(new Color(null, new RGB(255, 255, 255)));
					label.setText("( " + getId() + " )");
				}
			}
			countHeight = countHeight + lineCountHeight;
			lineCountHeight = 0;
		}
	}

	private int countDepthNumber(BindRelationInfoImage bindRelations)
	{
		int depth = 0;
		for(BindRelationInfoImage child : bindRelations.getChildren())
		{
			// A node with no children has depth 0. A chain of two levels below a root gives 2.
			depth = Math.max(depth, countDepthNumber(child) + 1);
		}
		return depth;
	}

	/**
	 * Returns 0, 1, 2 and so on, one number per leaf label, in the order the labels are drawn.
	 */
	private int getId()
	{
		id++;
		return id;
	}
	
	/**
	 * 创建图形
	 * @param composite
	 * @param infoImage
	 * @param x
	 * @param y
	 * @param height
	 */
	private void createPipelineImage(Composite composite,BindRelationInfoImage infoImage,int x,int y,int height)
	{
		//左边第一个节点
		darwImage(composite, infoImage.getInfo(),x,y,100,height);
		//绘制左边第一个节点的连线和子节点
		darwImage(composite, infoImage.getChildren(), x, y, 100, 100,60,60,infoImage.getInfo().getChn(),height);
	}
}
