/*
 * SWT composite that edits an IPv4 address as four centred three-character text fields with dot
 * labels between them, kept in an int array of four octets. Each field has a verify listener that
 * rejects the keyed edit and writes back a normalised number from 0 to 255. Its modify listener
 * copies that number into the array and fires SWT.Modify on the editor with the dotted address.
 * setAddress writes into the array and then pushes it to the fields. Typing a dot moves to the
 * next field, and Ctrl+C and Ctrl+V copy or paste the whole address through the system clipboard.
 */
package com.selnelor.fastboot.ui;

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
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class IpAddressEditor extends Composite {

	static final char CHAR_0 = '0';
	static final char CHAR_9 = '9';
	static final String STR_0 = "0";
	static final String STR_255 = "255";
	static final String DOT = ".";

	private Text part1Text;
	private Text part2Text;
	private Text part3Text;
	private Text part4Text;

	/**
	 * Each text field gets its own instance, so the ignore flag only covers that field's own
	 * write-back.
	 */
	private static class VerifyListener implements Listener {
		private boolean ignore = false;

		public void handleEvent(Event e) {
			if (ignore)
				return;
			// Every user edit is vetoed. The listener instead replaces the whole field content
			// with the normalised value, and the ignore flag lets that write-back pass through
			// this listener.
			e.doit = false;

			String insert = e.text;
			char[] newChars = insert.toCharArray();
			// Only the first three inserted characters are checked for digits. An empty insert,
			// which is a deletion, skips the loop.
			for (int i = Math.min(2, newChars.length - 1); i >= 0; --i) {
				if (CHAR_0 > newChars[i] || newChars[i] > CHAR_9)
					return;
			}
			Text widget = (Text) e.widget;
			StringBuilder newText = new StringBuilder(widget.getText());
			if (e.start == e.end)
				newText.insert(e.start, newChars);
			else
				newText.replace(e.start, e.end, insert);
			String value = newText.toString();
			// Example: "25" with "9" typed at the end becomes "259", which is above 255, so "255"
			// is written. "0" typed before "5" gives "05", which parses to 5 and is written as
			// "5". Deleting all text gives "0".
			if (value.length() > 3)
				value = value.substring(0, 3);
			else if (value.isEmpty())
				value = STR_0;
			int intVal = Integer.parseInt(value);
			ignore = true;
			if (intVal > 255)
				value = STR_255;
			else
				value = Integer.toString(intVal);
			widget.selectAll();
			widget.insert(value);
			ignore = false;
		}
	}

	/**
	 * Source of getDisplayAddress. Entries change through the modify listeners and through
	 * setAddress.
	 */
	private int[] address = new int[4];
	/**
	 * Captured from the first dot label before it is whitened. setEnabled(false) uses it to grey
	 * the editor.
	 */
	private Color defaultBackground;

	public IpAddressEditor(Composite parent, int style) {
		super(parent, style | SWT.BORDER);
		createContents(this);
		setBackground(getWhiteColor());
		// Seven columns hold four text fields and three dot labels in one row, with all margins
		// and spacing removed.
		GridLayout layout = new GridLayout();
		layout.numColumns = 7;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		_setLayout(layout);
		// The tab list holds only the four fields, so tabbing skips the dot labels. The KeyDown
		// listener also uses this order to find the next field.
		setTabList(new Control[] { part1Text, part2Text, part3Text, part4Text });
	}
	
	private void _setLayout(Layout layout) {
		super.setLayout(layout);
	}

	/**
	 * Copies the array into each field that exists and is not disposed, as the decimal form of
	 * each octet.
	 */
	private void buildEditor() {
		if (part1Text != null && !part1Text.isDisposed()) {
			part1Text.setText(Integer.toString(address[0]));
		}
		if (part2Text != null && !part2Text.isDisposed())
			part2Text.setText(Integer.toString(address[1]));
		if (part3Text != null && !part3Text.isDisposed())
			part3Text.setText(Integer.toString(address[2]));
		if (part4Text != null && !part4Text.isDisposed())
			part4Text.setText(Integer.toString(address[3]));
	}

	private void createContents(Composite parent) {

		/**
		 * 监听 CTRL+V 按键
		 */
		parent.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// 用户按下 CTRL+V 时
				if (e.stateMask == SWT.CONTROL
						&& ((e.keyCode == 118) || (e.keyCode == 86))) {
					Object source = e.getSource();
					System.out.println(source);
					if (source instanceof String) {
						String str = (String) source;
						System.out.println(str);
					}
				}

			}
		});
		part1Text = createText(parent, 0);
		part1Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part2Text = createText(parent, 1);
		part2Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part3Text = createText(parent, 2);
		part3Text.setLayoutData(createLayoutData());
		createDotLabel(parent);
		part4Text = createText(parent, 3);
		part4Text.setLayoutData(createLayoutData());
		buildEditor();
	}

	private Label createDotLabel(Composite parent) {
		Label label = new Label(parent, SWT.NULL);
		if (defaultBackground == null)
			defaultBackground = label.getBackground();
		label.setBackground(getWhiteColor());
		label.setText(DOT);
		return label;
	}

	private GridData createLayoutData() {
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.minimumWidth = 25;
		return layoutData;
	}

	private Text createText(Composite parent, final int index) {
		final Text text = new Text(parent, SWT.CENTER);
		text.setData(index);
		text.setTextLimit(3);
		text.addListener(SWT.Verify, new IpAddressEditor.VerifyListener());
		text.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				text.selectAll();
			}
		});
		// Empty text counts as 0. The array is updated and the editor's Modify event fired only
		// when the value really changes, so rewriting the same number stays silent.
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				Text widget = (Text) event.widget;
				String text = widget.getText();
				if (text.equals(""))
					text = STR_0;
				int newValue = Integer.parseInt(text);
				if (newValue != address[index]) {
					address[index] = newValue;
					dispatchEvent();
				}
			}
		});
		text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Fields 0 to 2 move focus to the next field in the tab list. The last field
				// ignores the dot.
				if ((event.keyCode == '.' || event.keyCode == SWT.KEYPAD_DECIMAL)
						&& (index < 3)) {
					getTabList()[(index % 4) + 1].setFocus();
				}
			}
		});

		text.addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				System.out.println("e.stateMask " + e.stateMask);
				System.out.println("e.keyCode " + e.keyCode);
				// The stateMask equality means Ctrl alone: Ctrl+Shift+C, for example, does not
				// copy.
				if (e.stateMask == (SWT.CTRL) && (e.keyCode == 'C' || e.keyCode == 'c')) {
					System.out.println("Ctrl+C");
					copyKeyPressed();
				}
				if (e.stateMask == (SWT.CTRL) && (e.keyCode == 'V' || e.keyCode == 'v' )) {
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

	/**
	 * 点击Ctrl+V之后，获取系统剪切板信息，得到信息之后再分隔赋值
	 */
	public void pasteKeyPressed() {
		Clipboard clipboard = new Clipboard(Display.getDefault());

		TransferData[] transferDatas = clipboard.getAvailableTypes();// 粘贴信息格式类型
		// This loop only reports whether RTF data is present. The paste below always reads plain
		// text.
		for (int i = 0; i < transferDatas.length; i++) {
			if (RTFTransfer.getInstance().isSupportedType(transferDatas[i])) {
				System.out.println("Data is available in RTF format");
				break;
			}
		}
		String plainText = (String) clipboard
				.getContents(TextTransfer.getInstance());// 从系统剪切板获得文本信息
		clipboard.dispose();
		if (plainText == null) {
			return;
		}
		// Anything that does not split into exactly four parts is ignored. For example, "10.0.0."
		// splits into only three parts because trailing empty strings are dropped.
		String[] split = plainText.split("\\.");
		int length = split.length;
		if (length!=4) {
			return;
		}
		part1Text.setText(split[0]);
		part2Text.setText(split[1]);
		part3Text.setText(split[2]);
		part4Text.setText(split[3]);
		part1Text.setFocus();//转移一下焦点
	}

	public void copyKeyPressed() {
		// Built from what the fields show rather than from the address array.
		StringBuilder sb = new StringBuilder();// 将四个TEXT信息拼凑到一起，放在剪切板里面
		sb.append(part1Text.getText()).append(".");
		sb.append(part2Text.getText()).append(".");
		sb.append(part3Text.getText()).append(".");
		sb.append(part4Text.getText());

		Clipboard clipboard = new Clipboard(Display.getDefault());

		String plainText = sb.toString();
		// The RTF entry carries the same address as the plain-text entry.
		String rtfText = "{\\rtf1 " + plainText + "}";

		TextTransfer textTransfer = TextTransfer.getInstance();
		RTFTransfer rftTransfer = RTFTransfer.getInstance();

		clipboard.setContents(new String[] { plainText, rtfText },
				new Transfer[] { textTransfer, rftTransfer });

		clipboard.dispose();
	}

	/**
	 * Listeners added to the editor with SWT.Modify get the full dotted address in event.text, not
	 * just the changed octet.
	 */
	private void dispatchEvent() {
		Event event = new Event();
		event.widget = this;
		event.text = getDisplayAddress();
		notifyListeners(SWT.Modify, event);
	}

	public String getDisplayAddress() {
		return new StringBuilder().append(address[0]).append(DOT)
				.append(address[1]).append(DOT).append(address[2]).append(DOT)
				.append(address[3]).toString();
	}

	private Color getWhiteColor() {
		return getDisplay().getSystemColor(SWT.COLOR_WHITE);
	}

	/**
	 * Reads at most four parts and trims each one. A part that does not parse leaves that octet
	 * unchanged, and fewer than four parts leave the remaining octets as they were. A null string
	 * resets all four to 0.
	 */
	public void setAddress(String addressStr) {
		if (addressStr != null) {
			String[] splits = addressStr.split("\\.", 0);
			for (int i = 0; i < splits.length; i++) {
				if (i > 3)
					break;
				try {
					address[i] = Integer.parseInt(splits[i].trim());
				} catch (NumberFormatException e) {
				}
			}
		} else
			for (int i = 0; i < address.length; i++) {
				address[i] = 0;
			}

		buildEditor();
	}

	/**
	 * The children are switched one by one. Dot labels and the editor itself go white when enabled
	 * and back to the captured default background when disabled.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		Control[] children = getChildren();
		for (Control control : children) {
			control.setEnabled(enabled);
			if (control instanceof Label) {
				if (enabled)
					control.setBackground(getWhiteColor());
				else
					control.setBackground(defaultBackground);
			}
		}

		if (enabled)
			setBackground(getWhiteColor());
		else
			setBackground(defaultBackground);
	}
	
	/**
	 * Any layout passed in by callers is dropped, so the grid built in the constructor through
	 * _setLayout stays.
	 */
	public void setLayout(Layout layout) {
	}
}
