package com.obvelin.selnelor.platform.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;

/**
 * An underlined, colored text drawn on a canvas that behaves like a link.
 */
public class ColoredLink extends Canvas {
	private String text = null;
	private static final int INDENT = 3;
	private TextLayout layout = null;
	private Color linkColor = null;
	private int hIndent = INDENT;
	private int vIndent = INDENT;
	private Rectangle rect = null;
	private Font font = null;

	/**
	 * Create a new instance of the ColoredLink with the given parent and
	 * style and the given base font
	 */
	public ColoredLink(Composite parent, int style, Font font) {
		super(parent, style);

		this.font = font;
		layout = new TextLayout(getDisplay());
		addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				layout.dispose();
			}
		});
		// This sets the text orientation through a raw bit value instead of an SWT constant.
		layout.setOrientation(50331648);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				onPaint(event);
			}
		});
		// Any pointer movement over the control shows the hand cursor, even outside the text
		// bounds.
		addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent event) {
				setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				// Clicks only count inside the text rectangle from the last paint. Before the
				// first paint, rect is null, so clicks are ignored.
				if (rect != null && rect.contains(event.x, event.y)) {
					Event e = new Event();
					e.widget = ColoredLink.this;
					notifyListeners(SWT.Selection, e);
					redraw();
				}
			}
		});
		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				redraw();
			}
		});
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				((Canvas) e.getSource()).redraw();
			}
			public void focusLost(FocusEvent e) {
				((Canvas) e.getSource()).redraw();
			}
		});
		// Tab traversal is allowed explicitly so that focus can leave the canvas with Tab and
		// Shift+Tab.
		addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					e.doit = true;
				}
			}
		});
		// Key listener so the canvas can take keyboard focus
		addListener (SWT.KeyDown, new Listener () {
			public void handleEvent (Event event) {
			}
		});

		addAccessibility();
	}
	/**
	 * Adds the listener to receive events. 
	 * <p>
	 *
	 * @param listener the listener
	 *
	 * @exception IllegalArgumentException <ul>
	 *    <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
	 * </ul>
	 * @exception SWTException <ul>
	 *    <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
	 *    <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread
	 *          that created the receiver</li>
	 * </ul>
	 *
	 * @see SelectionListener
	 * @see #removeSelectionListener
	 */
	public void addSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		TypedListener typedListener = new TypedListener(listener);
		addListener(SWT.Selection, typedListener);
		// The same wrapper is registered for both event types, but removeSelectionListener only
		// removes it from Selection.
		addListener(SWT.DefaultSelection, typedListener);
	}
	/**
	 * Removes the listener.
	 *
	 * @param listener the listener
	 *
	 * @exception IllegalArgumentException <ul>
	 *    <li>ERROR_NULL_ARGUMENT - if the listener is null</li>
	 * </ul>
	 * @exception SWTException <ul>
	 *    <li>ERROR_WIDGET_DISPOSED - if the receiver has been disposed</li>
	 *    <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread
	 *          that created the receiver</li>
	 * </ul>
	 *
	 * @see SelectionListener
	 * @see #addSelectionListener
	 */
	public void removeSelectionListener(SelectionListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		removeListener(SWT.Selection, listener);
	}

	private void addAccessibility() {
		getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			public void getChildAtPoint(AccessibleControlEvent e) {
				e.childID = ACC.CHILDID_SELF;
			}
			public void getChildCount(AccessibleControlEvent e) {
				e.detail = 0;
			}
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_LINK;
			}
			public void getLocation(AccessibleControlEvent e) {
				Rectangle location = getBounds();
				if (location != null) {
					Point pt = toDisplay(new Point(location.x, location.y));
					e.x = pt.x;
					e.y = pt.y;
					e.width = location.width;
					e.height = location.height;
				}
			}
			public void getState(AccessibleControlEvent e) {
				e.detail = ACC.STATE_FOCUSABLE;
				if (isFocusControl()) {
					e.detail |= ACC.STATE_FOCUSED;
				}
			}
			public void getSelection(AccessibleControlEvent e) {
				if (isFocusControl()) {
					e.childID = ACC.CHILDID_SELF;
				}
			}
			public void getFocus(AccessibleControlEvent e) {
				if (isFocusControl()) {
					e.childID = ACC.CHILDID_SELF;
				}
			}
			public void getDefaultAction(AccessibleControlEvent e) {
				e.result = SWT.getMessage("SWT_Press"); //$NON-NLS-1$
			}
		});
	}
	/**
	 * The hit rectangle is recomputed on each paint, so it always follows the current size and
	 * text layout.
	 */
	void onPaint(PaintEvent event) {
		Rectangle txtRect = layout.getBounds();
		Rectangle ctlRect = getBounds();
		// The horizontal offset is always reset to zero, and INDENT is not applied here.
		hIndent = 0;

		// This centers the text vertically and clamps to zero when the text is taller than the
		// control. For example, a height of 20 with text 13 high gives (20-13)/2 = 3.
		vIndent = ctlRect.height - txtRect.height;
		vIndent = vIndent > 0 ? vIndent : 0;
		vIndent = vIndent / 2;

		layout.draw(event.gc, hIndent, vIndent);
		rect = new Rectangle(hIndent, vIndent, txtRect.width, txtRect.height);

		if (isFocusControl()) {
			event.gc.drawFocus(hIndent, vIndent, txtRect.width, txtRect.height);
		}
	}
	/**
	 * Get the text
	 * 
	 * @return String The text
	 */
	public String getText() {
		return this.text;
	}
	/**
	 * Set the text
	 * 
	 * @param text
	 *            The text
	 */
	public void setText(String text) {
		this.text = text;
		layout.setText(this.text);
		// The style uses the color set at this moment, so setLinkColor only takes effect on the
		// next setText.
		TextStyle txtStyle = new TextStyle(this.font, this.linkColor, null);
		txtStyle.underline = true;
		// A null or empty text gets a zero-length style range.
		layout.setStyle(txtStyle, 0, (text == null || text.length() == 0) ? 0
				: text.length());
	}
	/**
	 * Set the link color
	 * 
	 * @param linkColor
	 *            The link color
	 */
	public void setLinkColor(Color linkColor) {
		this.linkColor = linkColor;
	}
	/**
	 * Compute the size
	 * 
	 * @param wHint
	 * @param hHint
	 * @param changed
	 * @return Point The size
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The size comes from the text layout when no hint is given.
		Rectangle txtRect = layout.getBounds();

		int width = wHint;
		int height = hHint;
		// A given hint is passed through; a default hint uses the text size. 2 is added to both.
		if (wHint == SWT.DEFAULT) {
			width = txtRect.width;
		}
		if (hHint == SWT.DEFAULT) {
			height = txtRect.height;
		}

		return new Point(width + 2, height + 2);
	}
	
}
