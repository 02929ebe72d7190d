/*
 * Edits a MAC address as six two-character hex fields separated by colon labels, all laid out in a
 * single grid row. Each field has several listeners: its Verify listener filters and rewrites what
 * is typed, its KeyDown listener moves focus through the tab list, and its Modify listener
 * re-fires a Modify event on the composite itself carrying the whole colon-joined address. Ctrl+C
 * and Ctrl+V on any field copy or paste the full address through the system clipboard. setText and
 * getDisplayText convert between the six fields and one colon-separated string.
 */
package com.selnelor.fastboot.ui;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class MacAddressEditor extends Composite {
	static final char CHAR_0 = '0';
	static final char CHAR_9 = '9';
	static final String STR_00 = "00";//$NON-NLS-1$
	static final String STR_0 = "0";//$NON-NLS-1$
	static final String separator = ":";

	private Color defaultBackground;
	private Text digitalText0;
	private Text digitalText1;
	private Text digitalText2;
	private Text digitalText3;
	private Text digitalText4;
	private Text digitalText5;

	public MacAddressEditor(Composite parent, int style) {
		// SWT.BORDER is always added, so the six fields and their labels look like one input box.
		super(parent, style | SWT.BORDER);
		// The children must exist before the layout and tab list below refer to them;
		// createContent adds the six fields and five separator labels in left-to-right order.
		this.createContent(this);

		this.setBackground(this.getColor(SWT.COLOR_WHITE));

		GridLayout layout = new GridLayout();
		// Thirteen columns leave room for all eleven children on one row, so the fields do not
		// wrap.
		layout.numColumns = 13;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		this._setLayout(layout);
		
		// Tab traversal visits only the six fields and skips the labels; the KeyDown handler in
		// createText also indexes this array to find the next field.
		this.setTabList(new Control[]{digitalText0, digitalText1, digitalText2, digitalText3,digitalText4,digitalText5});
	}
	
	private void _setLayout(GridLayout layout) {
		super.setLayout(layout);
	}
	
	/**
	 * Rejects every edit outright and applies its own version instead: the proposed text is
	 * rebuilt, cut to two characters or set to "00" when empty, and written back through selectAll
	 * and insert. Each field gets its own instance, so the ignore flag is kept per field.
	 */
	private static class VerifyListener implements Listener {
		private boolean ignore = false;
		public void handleEvent(Event e) { 
			if(ignore) {return;//避免多次执行此函数，ignore的设置保证了这点。.
			}
			e.doit = false;//表示不继续执行.
			
			
			String insert=e.text;
			char[] newChars = insert.toCharArray();
			// Checks the inserted characters from index min(2, length-1) down to 0, so at most the
			// first three are tested. For a deletion the text is empty, the loop starts at -1 and
			// nothing is checked. Example: pasting "zz" stops here and leaves the field as it was.
			for(int i = Math.min(2,newChars.length-1);i>=0;i--) {
				if(!isHexChar(newChars[i])){
					//不因该插入内容错误.
					return ;
				}
			}
			
			Text widget = (Text) e.widget;
			StringBuilder newText = new StringBuilder(widget.getText());
			//替换相对应的消除内容.
			if(e.start==e.end) {
				// A caret insert and a selection replace both produce the text the field would
				// have had. Example: field "1" with the caret at 1, typed "a", gives "1a".
				newText.insert(e.start, newChars);
			}else {
				newText.replace(e.start, e.end, insert);
			}
			
			//若为空则赋值为"00".
			String value = newText.toString();
			// Only the first two characters are kept, so inserting "3" at position 0 of "12" gives
			// "312" and then "31". Deleting both characters gives "", and the field becomes "00".
			if(value.length()>2) {
				//需要替换字符情况.
				value = value.substring(0,2);
			}else if(value.isEmpty()){
				value = STR_00;
			}
			
			// insert raises another Verify event on the same widget. With ignore set, that nested
			// call returns before clearing doit, so the value is applied instead of recursing.
			ignore = true;//必须为true.否则有无限循环.
			widget.selectAll();
			widget.insert(value);
			ignore = false;
		}	  
	}
	
	/**
	 * Joins the six fields in order with colons exactly as shown, with no padding or case change,
	 * e.g. "0a:1b:2c:3d:4e:5f"; dispatchEvent sends this string as the Modify event text.
	 */
	public String getDisplayText() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.digitalText0.getText()).append(":").append(this.digitalText1.getText()).append(":")
				.append(this.digitalText2.getText()).append(":").append(this.digitalText3.getText()).append(":")
				.append(this.digitalText4.getText()).append(":").append(this.digitalText5.getText());
		return sb.toString();
	}

	/**
	 * The index passed to createText is what the KeyDown handler compares against when moving
	 * focus. Each field has its own index, 0 to 5.
	 */
	private void createContent(Composite parent) {
		digitalText0 = this.createText(parent,0);
		digitalText0.setLayoutData(createLayoutData());
		createDotLabel(parent);

		digitalText1 = this.createText(parent,1);
		digitalText1.setLayoutData(createLayoutData());
		createDotLabel(parent);

		digitalText2 = this.createText(parent,2);
		digitalText2.setLayoutData(createLayoutData());
		createDotLabel(parent);

		digitalText3 = this.createText(parent,3);
		digitalText3.setLayoutData(createLayoutData());
		createDotLabel(parent);

		digitalText4 = this.createText(parent,4);
		digitalText4.setLayoutData(createLayoutData());
		createDotLabel(parent);

		digitalText5 = this.createText(parent,5);
		digitalText5.setLayoutData(createLayoutData());

	}

	/**
	 * The first label's own background is saved in defaultBackground before each label is
	 * repainted white to match the composite.
	 */
	private Label createDotLabel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		if(this.defaultBackground==null) {
			this.defaultBackground = label.getBackground();
		}
		
		label.setBackground(this.getColor(SWT.COLOR_WHITE));
		label.setText(separator);
		return label;
	}

	private GridData createLayoutData() {
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);
		// Each field takes a share of the spare width but never drops below 25 pixels.
		layoutData.minimumWidth = 25;//避免布局失真.
		return layoutData;
	}

	private Text createText(Composite parent,final int index) {
		Text text = new Text(parent, SWT.CENTER);
		// The index stored as widget data matches the field's position in the tab list.
		text.setData(index);
		text.setTextLimit(2);//limit the value length.	
		
		//inner change
		//段首替换成为"00"
		//输入非法字符不能输入.
		//在newChars中例外处理.
		text.addListener(SWT.Verify, new VerifyListener());
		
		//获得焦点时，全选其中字符的命令.
		text.addListener(SWT.FocusIn, new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Selecting everything on focus makes the next typed character replace the field
				// through VerifyListener's replace branch.
				text.selectAll();
			}
			
		});
		
		//修改事件处理.
		text.addListener(SWT.Modify, new Listener(){
			@Override
			public void handleEvent(Event event) {
				// Every change in any field, including those from setText and paste, is reported
				// to the editor's own Modify listeners.
				dispatchEvent();
			}
			
		});
		
		//自动移到下一个位置.
		text.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Key code 46 is '.'. Both it and keypad '.' move focus to the next field in the
				// tab list, but only when index is below 5.
				if(event.keyCode == 46 ||
						event.keyCode == SWT.KEYPAD_DECIMAL) {
					//point被按下，跳转到下一个位置对应的文本框.
					if(index<5) {
						// index is 0 to 4 here, so (index%6)+1 is the next field: index 2 focuses
						// digitalText3.
						Control newText = MacAddressEditor.this.getTabList()[(index%6)+1];
						newText.setFocus();
					}
				}
			}
			
		});
		
		// copy and paste
		text.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Prints the state mask and key code of every released key to standard output.
				System.out.println("e.stateMask " + e.stateMask);
				System.out.println("e.keyCode " + e.keyCode);				
				// stateMask must equal SWT.CTRL exactly, so the shortcut fires only with Ctrl
				// alone held; Ctrl+Shift+C does not match.
				if(e.stateMask == SWT.CTRL && (e.keyCode == 'C' || e.keyCode == 'c')) {//ctrl+C
					System.out.println("Ctrl+C");
					copyKeyPressed();
				}
				
				if(e.stateMask == SWT.CTRL && (e.keyCode == 'V' || e.keyCode == 'v')) {//ctrl+V
					System.out.println("Ctrl+V");
					pasteKeyPressed();
				}					
			}
			
			@Override
			public void keyPressed(KeyEvent e) {	
			}	
		});
		
		return text;
	}
	
	public void pasteKeyPressed() {
		// A new Clipboard is opened for each paste and disposed after reading.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		String plainText = null;
		TransferData[] transferDatas = clipboard.getAvailableTypes();
		// The RTF check only prints a message; the plain-text flavour below is read either way.
		for(int i = 0;i < transferDatas.length;i++) {
			if(RTFTransfer.getInstance().isSupportedType(transferDatas[i])) {
				System.out.println("Data is available in RTF format");
				break;
			}
		}
		plainText = (String)clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		
		if(plainText == null) {
			return;
		}
		// The text must split into exactly six parts. split drops trailing empty strings, so
		// "aa:bb:cc:dd:ee:" yields five parts and is ignored, while "aa:bb:cc:dd:ee:ff" fills all
		// six fields.
		String[] split = plainText.split("\\:");
		int length = split.length;
		if(length != 6) {
			return;
		}
		
		// Each setText passes through that field's VerifyListener, so a part longer than two
		// characters ends up as its first two, and a part starting with non-hex characters leaves
		// the field unchanged.
		digitalText0.setText(split[0]);
		digitalText1.setText(split[1]);
		digitalText2.setText(split[2]);
		digitalText3.setText(split[3]);
		digitalText4.setText(split[4]);
		digitalText5.setText(split[5]);
		// Focus returns to the first field, which its FocusIn listener then selects.
		digitalText0.setFocus();
	}
	
	/**
	 * Puts the joined address on the clipboard as plain text, plus an RTF flavour of it. A paste
	 * here reads only the plain text.
	 */
	public void copyKeyPressed() {
		StringBuilder sb = new StringBuilder();
		sb.append(digitalText0.getText()).append(":");
		sb.append(digitalText1.getText()).append(":");
		sb.append(digitalText2.getText()).append(":");
		sb.append(digitalText3.getText()).append(":");
		sb.append(digitalText4.getText()).append(":");
		sb.append(digitalText5.getText());
		
		
		Clipboard clipboard = new Clipboard(Display.getDefault());
		String plainText = sb.toString();
		// The RTF flavour is the plain address wrapped in a minimal rtf1 group.
		String rtfText = "{\\rtf1 " + plainText + "}";
		
		TextTransfer textTransfer = TextTransfer.getInstance();
		RTFTransfer rftTransfer = RTFTransfer.getInstance();
		
		Transfer[] transfers = new Transfer[]{textTransfer, rftTransfer};
		Object[] data = new Object[]{plainText, rtfText};
		
		// Both flavours are set in one call, pairing data with transfers by array position.
		clipboard.setContents(data, transfers);
		clipboard.dispose();
	}

	/**
	 * Relays a field change as a Modify event from the composite itself, with event.text holding
	 * the joined address, so callers can listen on the editor rather than on each field.
	 */
	private void dispatchEvent() {
		Event event = new Event();
		event.widget = this;
		event.text = this.getDisplayText();
		this.notifyListeners(SWT.Modify, event);
	}

	private Color getColor(int colorID) {
		Display display = Display.getDefault();
		// A Display is created only if none is returned; system colours belong to the display and
		// are not disposed here.
		if (display == null) {
			display = new Display();
		}
		return display.getSystemColor(colorID);
	}

	public void setText(String newMacAddress) {
		// Null or empty input leaves all fields unchanged.
		if (newMacAddress == null || "".equals(newMacAddress)) {
			return;
		}

		// StringTokenizer skips empty tokens, so "aa::bb:cc:dd:ee:ff" counts six tokens and is
		// accepted, while "aa:bb:cc:dd:ee" counts five and is ignored.
		StringTokenizer strToken = new StringTokenizer(newMacAddress, ":");
		String[] strIPAddress = new String[strToken.countTokens()];
		if(strToken.countTokens() != 6) {
			return;
		}
		int k = 0;

		while (strToken.hasMoreTokens()) {
			strIPAddress[k] = strToken.nextToken();
			k++;
		}
		
		// As with paste, each value passes through its field's VerifyListener and fires that
		// field's Modify event.
		digitalText0.setText(strIPAddress[0]);
		digitalText1.setText(strIPAddress[1]);
		digitalText2.setText(strIPAddress[2]);
		digitalText3.setText(strIPAddress[3]);
		digitalText4.setText(strIPAddress[4]);
		digitalText5.setText(strIPAddress[5]);
	}

	/**
	 * Accepts 0-9, a-f and A-F; VerifyListener applies it to typed and pasted characters.
	 */
	public static boolean isHexChar(char c) {
		if((c>='0'&&c<='9')
			||(c>='a'&&c<='f')
			||(c>='A'&&c<='F')) {//判断是否为Hex字符.
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the six fields are switched; the separator labels and the composite keep their
		// state.
		this.digitalText0.setEnabled(enabled);
		this.digitalText1.setEnabled(enabled);
		this.digitalText2.setEnabled(enabled);
		this.digitalText3.setEnabled(enabled);
		this.digitalText4.setEnabled(enabled);
		this.digitalText5.setEnabled(enabled);
	}

}
