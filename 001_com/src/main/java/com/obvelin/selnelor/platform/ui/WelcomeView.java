/*
 * Shows a scrollable Eclipse view with a three-column grid of tool links, one for each perspective
 * id in READED_BUNDLES that the workbench registry knows and BundleUtils.isSuitForTool accepts.
 * The constructor picks a locale string and registers the view both as the static instance and as
 * a device listener. createPartControl builds the panel and the first set of links, and
 * deviceChanged rebuilds the set later; both go through refreshPerspectiveButton on the UI thread.
 * Each link's image and description come from TOOL.PNG and TOOL.PROPERTIES in the perspective's
 * bundle. Clicking a link's image or name opens that perspective.
 */
package com.obvelin.selnelor.platform.ui;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.core.internal.DeviceManager;
import com.obvelin.selnelor.platform.ui.internal.BundleUtils;
import com.obvelin.selnelor.platform.ui.internal.IniUtils;
import com.obvelin.selnelor.platform.ui.internal.PerspectiveUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

public class WelcomeView extends ViewPart implements IDeviceChangedListener {

	/**
	 * Properties file of one tool.
	 */
	private static final String TOOL_PROPERTIES = "TOOL.PROPERTIES";
	/**
	 * Keys of each tool in properties file.
	 */
	private static final String TOOL_PROPERTIES_KEY_EN = "DESCRIPTION_EN";
	private static final String TOOL_PROPERTIES_KEY_CN = "DESCRIPTION_CN";
	/**
	 * The _V620 keys are tried first only when isV620 matches the current device; otherwise the
	 * plain key for the locale is read.
	 */
	private static final String TOOL_PROPERTIES_KEY_EN_V620 = "DESCRIPTION_EN_V620";
	private static final String TOOL_PROPERTIES_KEY_CN_V620 = "DESCRIPTION_CN_V620";

	/**
	 * Set by the constructor and cleared by dispose, so this is null before any view is built and
	 * after the last one closes; if a second view is built, it replaces the first.
	 */
	private static WelcomeView INSTANCE = null;

	public static WelcomeView getInstance() {
		return INSTANCE;
	}

	/**
	 * Register welcome view.
	 * 
	 * @param view
	 */
	public static void registerView(WelcomeView view) {
		INSTANCE = view;
	}

	public static void unregisterView() {
		INSTANCE = null;
	}

	public static final String ID = "com.obvelin.selnelor.platform.ui.view.welcome";

	/**
	 * Store buttons already showed on view. Tool perspective id as the key .
	 */
	private Map<String, Control> map = new HashMap<String, Control>();
	/**
	 * Caches tool images by bundle symbolic name, so each TOOL.PNG is decoded once and reused by
	 * later refreshes. A failed load is not stored, so that bundle is retried next time.
	 */
	private Map<String, Image> toolImageMap = new HashMap<String, Image>();

	public WelcomeView() {
		// This listener is removed again in dispose; without that, device changes would keep
		// reaching a closed view.
		DeviceManager.getInstance().addDeviceChangedListener(this);
		nl = IniUtils.getIniConfiguration("osgi.nl"); //$NON-NLS-1$
		// If osgi.nl is empty, the default locale is mapped onto the two supported forms. For
		// example, en_GB becomes en_US and zh_TW becomes zh_CN, but fr_FR stays fr_FR, and then
		// computeToolModel finds no description key.
		if (nl.length() == 0) {
			nl = Locale.getDefault().toString();
			if (!(nl.equals(Locale.US.toString()) || nl
					.equals(Locale.SIMPLIFIED_CHINESE.toString()))) {
				if (nl.startsWith("en_")) {
					nl = Locale.US.toString();
				} else if (nl.startsWith("zh_")) {
					nl = Locale.SIMPLIFIED_CHINESE.toString();
				}
			}
		}
		registerView(this);
	}

	/**
	 * Locale string compared with Locale.US and Locale.SIMPLIFIED_CHINESE (en_US and zh_CN) when
	 * choosing a description key.
	 */
	private String nl;

	private Composite subPanel;

	/**
	 * One wait cursor is shared by every link and shown on the clicked control while its
	 * perspective opens.
	 */
	private Cursor wait = new Cursor(null, SWT.CURSOR_WAIT);

	/**
	 * This method is used to create the panels of welcome view.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		// Because both directions expand with a minimum of 800 by 600, scroll bars appear only
		// when the view is smaller than that.
		final ScrolledComposite panel = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		{
			subPanel = new Composite(panel, SWT.NONE);
			panel.setContent(subPanel);
			subPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			// Three equal columns: each ImageLink takes one cell, so tools wrap three to a row in
			// the order they were created.
			GridLayout gridLayout = new GridLayout(3, true);
			gridLayout.marginWidth = 60;
			subPanel.setLayout(gridLayout);
			panel.setExpandHorizontal(true);
			panel.setExpandVertical(true);
			panel.setMinWidth(800);
			panel.setMinHeight(600);
		}

		ImageDescriptor imageDescriptor = PlatformUIActivator.getImageDescriptor("icons/welcome.bmp");
		if (imageDescriptor != null) {
			Image image = imageDescriptor.createImage();
			subPanel.setBackgroundImage(image);
		}
		
		// INHERIT_DEFAULT lets the labels and links draw over the background image instead of
		// painting their own backgrounds.
		subPanel.setBackgroundMode(SWT.INHERIT_DEFAULT);
		// An invisible spacer spans all three columns and is 200 pixels high, which pushes the
		// first row of tools down the background.
		Label topspace = new Label(subPanel, SWT.NONE);
		topspace.setVisible(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		gd.heightHint = 200;
		topspace.setLayoutData(gd);
		// Exceptions are swallowed here, so the view still opens, possibly with no tool links.
		try {
			initButton();
		} catch (Exception e1) {
		}

	}

	private void initButton() {
		// Uses the shared static map; if it is empty at this point, no links appear until
		// deviceChanged runs with a filled map.
		refreshPerspectiveButton(READED_BUNDLES);

	}
	
	/**
	 * Only the keys (perspective ids) are used; the Integer values are ignored. synchronized keeps
	 * two refreshes from interleaving, and a null or empty map returns at once.
	 */
	public synchronized void refreshPerspectiveButton(final Map<String, Integer> needUpdatePerspectiveIDS) {
		if (needUpdatePerspectiveIDS == null || needUpdatePerspectiveIDS.size() <= 0) {
			return;
		}
		// syncExec blocks the caller until the UI thread has run the update, so widgets are
		// created and disposed only on that thread.
		Display.getDefault().syncExec(
				new Runnable() {

					@Override
					public void run() {
						PerspectiveRegistry reg = (PerspectiveRegistry) PlatformUI.getWorkbench().getPerspectiveRegistry();
						Set<Entry<String, Integer>> entrySet = needUpdatePerspectiveIDS
								.entrySet();
						Iterator<Entry<String, Integer>> iterator = entrySet.iterator();
						while (iterator != null && iterator.hasNext()) {
							Entry<String, Integer> next = iterator.next();
							String id = next.getKey();

							try {
								PerspectiveDescriptor perspective = (PerspectiveDescriptor) reg
										.findPerspectiveWithId(id);
								// An accepted id that already has a link keeps it unchanged; a
								// rejected or unknown id has its link removed and disposed.
								if (perspective != null && BundleUtils.isSuitForTool(perspective)) {
									if (map.get(id) == null) {
										String toolName = "";
										// Row 1 of TOOLS_AND_CLASSES_ARR holds perspective ids and
										// row 0 holds names at the same index. The last match
										// wins, and with no match the name stays empty.
										String[] toolsMap = BundleUtils.TOOLS_AND_CLASSES_ARR[0];
										String[] classMap = BundleUtils.TOOLS_AND_CLASSES_ARR[1];
										for (int i = 0; i < classMap.length; i++) {
											String className = classMap[i];
											if (id.equals(className)) {
												toolName = toolsMap[i];
											}
										}
										Bundle bundle = Platform.getBundle(perspective.getPluginId());
										// Without a bundle no link is stored, so a later refresh
										// tries this id again.
										if (bundle != null) {
											ToolModel toolModel = computeToolModel(bundle);
											toolModel.setToolPerspective(id);
											toolModel.setToolName(toolName);
											map.put(id, createImageLink(toolModel));
										}
									}
								} else {
									Control remove = map.remove(id);
									if (remove != null && !remove.isDisposed()) {
										remove.dispose();
										
									}
								}
							} catch (Exception e) {
								// A failure for one id is printed and the loop goes on with the
								// remaining ids.
								e.printStackTrace();
							}

						}
						// Lays out the grid again so that added or removed links move into place.
						subPanel.layout(true);

					}
				});
	}

	private Control createImageLink(ToolModel toolModel) {
		return new ImageLink(subPanel, SWT.NONE, toolModel);
	}

	/**
	 * Public, shared state that this view only reads; other code fills it with the perspective ids
	 * to show.
	 */
	public static final Map<String, Integer> READED_BUNDLES = new HashMap<String, Integer>();

	/**
	 * Find a file in the bundle and returned the corresponding File object.
	 * 
	 * @param bundle
	 * @param path
	 * @return the file, or null if it cannot be resolved
	 */
	private File findFile(Bundle bundle, String path) {
		// Returns a real file for a bundle entry, using FileLocator.toFileURL; any exception along
		// the way is printed and gives null, which callers treat as no file.
		URL entry = bundle.getEntry(path);
		try {
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Computing the model of the tool:
	 * <ul>
	 * <li>The image;</li>
	 * <li>The description;</li>
	 * </ul>
	 * so that the view can use these attributes to build the UI control .
	 * 
	 * @param bundle
	 * @return the tool model
	 */
	public ToolModel computeToolModel(Bundle bundle) {
		ToolModel toolModel = new ToolModel();

		Image image = null;
		if (toolImageMap.get(bundle.getSymbolicName()) == null) {
			File imageFile = findFile(bundle, "TOOL.PNG");
			if (imageFile != null && imageFile.exists()) {
				FileInputStream input = null;
				try {
					input = new FileInputStream(imageFile);
					// The image is made on the view site's display, so this needs the view to be
					// initialised before it is called.
					image = new Image(this.getViewSite().getShell().getDisplay(),
							input);
					toolImageMap.put(bundle.getSymbolicName(), image);
				} catch (FileNotFoundException e) {
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
						}
					}
				}
				
			}
		} else {
			image = toolImageMap.get(bundle.getSymbolicName());
		}
	
		// A bundle with no readable TOOL.PNG falls back to the shared default tool image.
		if (image == null) {
			image = PlatformUIActivator.getToolDefaultImage();
		}
		String desc = "";
		File propertiesFile = findFile(bundle, TOOL_PROPERTIES);
		if (propertiesFile != null && propertiesFile.exists()) {
			FileInputStream input = null;
			try {
				input = new FileInputStream(propertiesFile);
				Properties prop = new Properties();
				prop.load(input);
				// Only en_US and zh_CN choose a key, and any other locale leaves desc empty. In
				// either locale the _V620 key is tried first on a matched device, with a fallback
				// key, and a missing key also leaves desc empty.
				if (nl.equals(Locale.US.toString())) {
					if (isV620()) {
						if (prop.getProperty(TOOL_PROPERTIES_KEY_EN_V620) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_EN_V620);
						} else if (prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN);
						}
					} else {
						if (prop.getProperty(TOOL_PROPERTIES_KEY_EN) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_EN);
						}
					}
				} else if (nl.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
					if (isV620()) {
						if (prop.getProperty(TOOL_PROPERTIES_KEY_CN_V620) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN_V620);
						} else if (prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN);
						}
					} else {
						if (prop.getProperty(TOOL_PROPERTIES_KEY_CN) != null) {
							desc = prop.getProperty(TOOL_PROPERTIES_KEY_CN);
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		toolModel.setImage(image);
		toolModel.setDescription(desc);
		return toolModel;
	}

	/**
	 * Matches three chip names, ignoring case; getCurrentDevice must not return null here.
	 */
	private boolean isV620() {
		String currentDevice = DeviceManager.getInstance().getCurrentDevice();
		return currentDevice.equalsIgnoreCase("Hi3751V551")
				|| currentDevice.equalsIgnoreCase("Hi3751V553") || currentDevice.equalsIgnoreCase("Hi3751V620");
	}

	/**
	 * The model class of a tool included its description.
	 */
	static class ToolModel {
		private Image image;
		private String toolName;
		private String description;
		private String toolPerspective;
		/**
		 * computeToolModel never sets this flag, doc or exeFile, so links it builds take the
		 * non-external branch in ImageLink.
		 */
		private boolean isExternalTool = false;
		private File doc;
		private File exeFile;

		/**
		 * @return the image
		 */
		public Image getImage() {
			return image;
		}

		/**
		 * @param image
		 *            the image to set
		 */
		public void setImage(Image image) {
			this.image = image;
		}

		/**
		 * @return the toolName
		 */
		public String getToolName() {
			return toolName;
		}

		/**
		 * @param toolName
		 *            the toolName to set
		 */
		public void setToolName(String toolName) {
			this.toolName = toolName;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @param description
		 *            the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return the toolPerspective
		 */
		public String getToolPerspective() {
			return toolPerspective;
		}

		/**
		 * @param toolPerspective
		 *            the toolPerspective to set
		 */
		public void setToolPerspective(String toolPerspective) {
			this.toolPerspective = toolPerspective;
		}

		public boolean isExternalTool() {
			return isExternalTool;
		}

		public void setExternalTool(boolean isExternalTool) {
			this.isExternalTool = isExternalTool;
		}

		public File getDoc() {
			return doc;
		}

		public void setDoc(File doc) {
			this.doc = doc;
		}

		public void setExeFile(File exeFile) {
			this.exeFile = exeFile;
		}

		public File getExeFile() {
			return exeFile;
		}

	}

	/**
	 * Shows one tool as a small grid: the image spans two rows, the name link and a help icon or a
	 * placeholder fill the first row, and the description fills the second.
	 */
	class ImageLink extends Composite {

		private ToolModel toolModel;

		public ImageLink(Composite parent, int style, ToolModel toolModel) {
			super(parent, style | SWT.NONE);
			this.toolModel = toolModel;
			setLayout(new GridLayout(3, false));
			setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			createControl_();
		}

		private void createControl_() {
			ImageHyperlink imageLabel = new ImageHyperlink(this, SWT.NONE);
			imageLabel.setHoverImage(toolModel.getImage());
			imageLabel.setImage(toolModel.getImage());
			GridData gd = new GridData();
			gd.verticalSpan = 2;
			imageLabel.setLayoutData(gd);
			Hyperlink lnkColumn1 = new Hyperlink(this, SWT.NONE);
			lnkColumn1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
					true, 1, 1));
			lnkColumn1.setForeground((new Color(Display.getDefault(), 0, 65,
					107)));
			lnkColumn1.setFont(PlatformUIActivator.getToolFont());
			lnkColumn1.setUnderlined(true);
			lnkColumn1.setText(toolModel.getToolName());
			if (toolModel.isExternalTool()) {
				final File doc = toolModel.getDoc();
				if (doc != null && doc.exists() && doc.isFile()) {
					ImageHyperlink docLabel = new ImageHyperlink(this, SWT.NONE);
					docLabel.setCursor(Display.getDefault().getSystemCursor(
							SWT.CURSOR_HELP));
					ImageDescriptor imageDescriptor = PlatformUIActivator.getImageDescriptor("icons/linkto_help.gif");
					if (imageDescriptor != null) {
						Image image = imageDescriptor.createImage();
						docLabel.setImage(image);
					}
					docLabel.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseDown(MouseEvent e) {
							try {
								Program.launch(doc.getCanonicalPath());
							} catch (Exception e1) {
								e1.printStackTrace();
							}

						}
					});
				}
			} else {
				// This empty placeholder fills the third cell, so the description starts on the
				// next row.
				new Label(this, SWT.NONE);
			}
			Label desc = new Label(this, SWT.NONE);
			// Spans columns two and three, under the name and next to the two-row image.
			desc.setLayoutData(new GridData(SWT.BEGINNING, SWT.BOTTOM, true, false, 2, 1));
			desc.setText(toolModel.getDescription());
			desc.setToolTipText(toolModel.getDescription());
			// A single handler is shared by the image and the name. It shows the wait cursor,
			// opens the perspective, reports any exception in an error dialog, and then puts the
			// earlier cursor back.
			MouseAdapter adapter = new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					Cursor oldCursor = null;
					Control c = null;
					try {
						c = (Control) e.widget;
						oldCursor = c.getCursor();
						c.setCursor(wait);
						PerspectiveUtil.openPerspectiveOnTheRight(toolModel
								.getToolPerspective());
					} catch (Exception e1) {
						MessageDialog.openError(subPanel.getShell(),
								Messages.WelcomeView_0,
								Messages.WelcomeView_1
										+ e1.getMessage());
					} finally {
						if (oldCursor != null && c != null) {
							c.setCursor(oldCursor);
						}

					}
				}
			};
			imageLabel.addMouseListener(adapter);
			lnkColumn1.addMouseListener(adapter);
		}
	}

	@Override
	public void dispose() {
		// The view drops its static reference and its listener before SWT disposal, so no device
		// change triggers a refresh during or after teardown.
		unregisterView();
		DeviceManager.getInstance().removeDeviceChangedListener(this);
		super.dispose();
	}

	@Override
	public void deviceChanged(Chip chip) {
		// Each id is checked again with isSuitForTool, so links are added or removed. Links that
		// already exist are kept as they are, so their descriptions are not recomputed for the new
		// device.
		refreshPerspectiveButton(READED_BUNDLES);

	}

}
