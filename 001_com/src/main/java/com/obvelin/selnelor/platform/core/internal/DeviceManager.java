/*
 * Keeps the list of supported chips and their tools, the selected device and a popup flag in one
 * preference node, and tells registered listeners when the selected device changes. Chip XML files
 * are read through JAXB against a bundled schema, optionally merged with the stored chips, and
 * written back as one delimited string. initChipsData parses that string back into Chip and Tool
 * objects and links each tool to plugin ids from the installed tools. A static cache of parsed
 * chips serves name lookups; getCurrentChips fills it lazily and each import replaces it, while
 * methods that edit the stored string directly leave it as it was.
 */
package com.obvelin.selnelor.platform.core.internal;

import com.obvelin.selnelor.platform.api.IDeviceChangedListener;
import com.obvelin.selnelor.platform.api.IDeviceManager;
import com.obvelin.selnelor.platform.api.chips.Chip;
import com.obvelin.selnelor.platform.api.chips.Chips;
import com.obvelin.selnelor.platform.api.chips.Tool;
import com.obvelin.selnelor.platform.core.IToolManager;
import com.obvelin.selnelor.platform.core.PlatformCoreActivator;
import com.obvelin.selnelor.platform.core.ToolDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.util.ValidationEventCollector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class DeviceManager implements IDeviceManager {
	private static String LIST = StringConstants.decode("1818850164");

	private static String CONFIG_MODEL_SCHEMA_FILE = StringConstants
			.decode("544905895732323196367716");

	private static String DEVICE_POPUP = "device.popup";

	/**
	 * Parsed chips shared by every caller; null until the first getCurrentChips call or import.
	 */
	private static Chips currentChips = null;

	private static IDeviceManager instance = new DeviceManager();

	public static IDeviceManager getInstance() {
		return instance;
	}

	private static void SetChips(Chips chips) {
		currentChips = chips;
	}

	/**
	 * Guarded by synchronizing on the list itself in add, remove and fire.
	 */
	private List<IDeviceChangedListener> listeners = new ArrayList<IDeviceChangedListener>();

	private String DEVICE_NODE = StringConstants.decode("110386941092709");

	private String CURRENT_DEVICE = StringConstants.decode("27995157100326516");

	public void addDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes by identity, and removes every occurrence if the same listener was added more than
	 * once.
	 */
	public void removeDeviceChangedListener(IDeviceChangedListener listener) {
		synchronized (listeners) {
			Iterator<IDeviceChangedListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				IDeviceChangedListener next = iterator.next();
				if (next == listener) {
					iterator.remove();
				}
			}
		}
	}

	public synchronized String getCurrentDevice() {
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return "";
			}
			// Returns "" when there is no node, nothing is stored or the read fails.
			String current = node.get(CURRENT_DEVICE, "");
			return current;
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
		return "";
	}

	public List<String> getAllDevices() {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				// Each entry is a whole stored chip record with its tools, not just a name. An
				// empty store gives a one-element list holding "", since splitting an empty string
				// yields one empty part. The returned list is fixed-size.
				String list = decrypt(node.get(LIST, ""));
				return Arrays.asList(list.split(";"));
			}
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	public void updateDevices(File file, boolean replace) throws Exception {
		// Restarting is allowed by default when the selected device disappears.
		updateDevices(file, replace, true);
	}

	public void updateDevices(File file, boolean replace, boolean restart)
			throws Exception {
		Preferences node = getPreferences();
		try {
			// With replace false the file's chips are merged with those already stored. The result
			// is flushed before the cache is rebuilt because initChipsData reads from the node.
			String res = loadFile(replace, file);
			node.put(LIST, encrypt(res));
			node.flush();
			SetChips(initChipsData());
			// restart the workbench when the current device is no longer available
			if (!ifContainCurrentChip() && restart) {
				resetDevicePopupIfNotSetTrue();
				setCurrentDevice("");
				PlatformUI.getWorkbench().restart();
			} else {
				// Storing the same name again fires the listeners, which now receive the chip
				// object from the rebuilt cache.
				setCurrentDevice(getCurrentDevice());
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Load file.
	 * 
	 * @param file
	 * @throws Exception
	 */
	private String loadFile(boolean replace, File file) throws Exception {
		Chips combinedChips = new Chips();
		String rs = "";
		try {
			// The file is decoded as UTF-8 and validated against the schema; any read or
			// validation error propagates to the caller.
			Chips newChips = (Chips) JaxbUtils.readObject(Chips.class,
					new InputStreamReader(new FileInputStream(file), "UTF-8"),
					getConfigModelSchemaFile(), new ValidationEventCollector(),
					file.getName());
			combinedChips.setChips(newChips.getChips());
			// File chips come first and stored chips are merged in afterwards. A file chip that
			// matches a stored one on id, name and production line keeps its tools and gains only
			// the stored tools it lacks.
			if (!replace) {
				Chips originalChips = this.initChipsData();
				if (originalChips != null) {
					ArrayList<Chip> chips = originalChips.getChips();
					if (chips != null && chips.size() > 0) {
						for (int i = 0; i < chips.size(); i++) {
							combinedChips(combinedChips, chips.get(i));
						}
					}
				}
			}

			rs = constructChipsPreferenceString(combinedChips);
		} catch (Exception e) {
			throw e;
		}
		return rs;
	}

	/**
	 * A chip equal on id, name and production line gains the incoming tools whose id and name pair
	 * it lacks, or takes the whole list if it has none; a chip with no match is appended. Example:
	 * file chip C1 with tool T1/A merged with stored C1 holding T1/A and T2/B ends with T1/A and
	 * T2/B.
	 */
	private void combinedChips(Chips combinedChips, Chip newAdded) {
		if (combinedChips == null || combinedChips.getChips() == null)
			return;
		ArrayList<Chip> chips = combinedChips.getChips();
		if (chips.size() == 0) {
			chips.add(newAdded);
			return;
		}
		for (int i = 0; i < chips.size(); i++) {
			Chip current = chips.get(i);
			if (current.getId().equals(newAdded.getId())
					&& current.getName().equals(newAdded.getName())
					&& current.getProductionLine().equals(
							newAdded.getProductionLine())) {
				ArrayList<Tool> newAddedToolList = newAdded.getToolList();
				if (newAddedToolList == null || newAddedToolList.size() == 0)
					return;
				ArrayList<Tool> currentToolList = current.getToolList();
				if (currentToolList == null || currentToolList.size() == 0) {
					current.setToolList(newAddedToolList);
					return;
				}

				for (int k = 0; k < newAddedToolList.size(); k++) {
					boolean find = false;
					Tool newAddedTool = newAddedToolList.get(k);
					for (int j = 0; j < currentToolList.size(); j++) {
						Tool currentTool = currentToolList.get(j);
						if (currentTool.getId().equals(newAddedTool.getId())
								&& currentTool.getName().equals(
										newAddedTool.getName())) {
							find = true;
							break;
						}
					}
					if (!find) {
						currentToolList.add(newAddedTool);
					}
				}
				return;
			}
		}
		chips.add(newAdded);
	}

	private String constructChipsPreferenceString(Chips chips) {
		// Records are joined by ";"; each is "id@name@line", followed, when tools exist, by ":"
		// and "toolId@toolName@param" entries joined by ":". Example: chip C1/N1/L1 with tools
		// T1/A/p and T2/B/null gives "C1@N1@L1:T1@A@p:T2@B@".
		String rs = "";
		if (chips != null && chips.getChips().size() > 0) {
			for (int i = 0; i < chips.getChips().size(); i++) {
				Chip chip = chips.getChips().get(i);
				String chipID = chip.getId();
				String chipName = chip.getName();
				String productionLine = chip.getProductionLine();
				StringBuffer record = new StringBuffer();
				record.append(chipID).append("@").append(chipName)
						.append("@").append(productionLine);
				ArrayList<Tool> toolList = chip.getToolList();
				if (toolList != null && toolList.size() > 0) {
					record.append(":");
					for (int j = 0; j < toolList.size(); j++) {
						Tool tool = toolList.get(j);
						String toolID = tool.getId();
						String toolName = tool.getName();
						String toolparam = tool.getParam() == null ? "" : tool
								.getParam();
						record = record.append(toolID).append("@")
								.append(toolName).append("@")
								.append(toolparam).append(":");
					}
					// Drops the ":" left after the last tool.
					record.delete(record.length() - 1, record.length());
				}
				rs += record + ";";
			}
			if (rs.length() > 0) {
				// Drops the ";" left after the last record.
				rs = rs.substring(0, rs.length() - 1);
			}
		}
		return rs;
	}

	private String encrypt(String str) {
		return str;
	}

	private String decrypt(String str) {
		return str;
	}

	public synchronized void setCurrentDevice(String device) {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.put(CURRENT_DEVICE, device);
				node.flush();
				// Listeners are notified only after the value is flushed, and not at all when
				// there is no node or the write fails.
				fireDeviceChanged(device);
			}
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
	}

	private synchronized void fireDeviceChanged(String device) {
		// The lookup uses the cached chips; a name with no chip passes null to the listeners.
		Chip chip = findChipByName(device);
		synchronized (listeners) {
			List<IDeviceChangedListener> synchronizedList = Collections
					.synchronizedList(listeners);
			for (int i = 0; i < synchronizedList.size(); i++) {
				try {
					IDeviceChangedListener next = synchronizedList.get(i);
					next.deviceChanged(chip);
				} catch (Exception e) {
					HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
							.logError(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public Chip findChipByName(String device) {
		// Matches on chip name only; the first chip with that name wins, and null means no match
		// or no chips.
		if (getCurrentChips() != null) {
			ArrayList<Chip> children = currentChips.getChips();
			if (children != null && children.size() > 0) {
				for (int i = 0; i < children.size(); i++) {
					Chip chip = children.get(i);
					if (chip.getName().equals(device)) {
						return chip;
					}
				}
			}
		}
		return null;
	}

	private Preferences getPreferences() {
		// Every device setting shares this node; when it is null, most readers fall back to
		// defaults.
		return PreferenceUtils.getPreferenceNode("com.obvelin.selnelor.platform.core", DEVICE_NODE);
	}

	/**
	 * Gets the config model schema file.
	 * 
	 * @return the config model schema file
	 */
	public static File getConfigModelSchemaFile() {
		// Looked up through the Chips class, so the schema comes from that class's bundle; a
		// missing resource gives null.
		URL resource = Chips.class.getResource(CONFIG_MODEL_SCHEMA_FILE);
		if (resource == null)
			return null;
		File schema = null;
		try {
			// toFileURL yields a local file URL for the bundled resource. toURI fails on a URL
			// whose path holds unescaped characters such as spaces, so the raw path is tried next,
			// and null is returned if both fail.
			schema = new File(FileLocator.toFileURL(resource).toURI());
		} catch (Exception e) {
			try {
				schema = new File(FileLocator.toFileURL(resource).getFile());
			} catch (IOException e1) {
				return null;
			}
		}
		return schema;
	}

	public Chips initChipsData() {
		// Reverses constructChipsPreferenceString. A missing node gives an empty Chips; if parsing
		// throws, the error is logged and the object is returned without the parsed list.
		Chips result = new Chips();

		Preferences node = getPreferences();
		if (node != null) {
			try {
				ArrayList<Chip> chips = new ArrayList<Chip>();
				String res = decrypt(node.get(LIST, ""));
				if (res != null && res.length() > 0) {
					String[] chipArr = res.split(";");
					if (chipArr != null && chipArr.length > 0) {
						IToolManager toolManager = PlatformCoreActivator
								.getDefault().getToolManager();
						List<IInstallableUnit> installIUs = toolManager
								.getInstalledToolIUs();
						List<ToolDescriptor> featureTools = toolManager
								.collectFeatureTools(installIUs);

						// Installed tools are queried once per parse, so every tool can be linked
						// to its plugins by id.
						Map<String, List<String>> map = findPluginsByToolBuildID(
								installIUs, featureTools);

						for (String chipDetail : chipArr) {
							Chip chip = new Chip();
							String[] detail = chipDetail.split(":");
							if (detail != null && detail.length > 0) {
								ArrayList<Tool> tools = new ArrayList<Tool>();
								for (int i = 0; i < detail.length; i++) {
									String content = detail[i];

									if (i == 0) {
										String[] idArry = content.split("@");
										// A header without exactly three @ parts leaves the chip's
										// id, name and production line unset.
										if (idArry != null
												&& idArry.length == 3) {
											chip.setId(idArry[0]);
											chip.setName(idArry[1]);
											chip.setProductionLine(idArry[2]);
										}
									} else {
										String[] idArry = content.split("@");
										if (idArry != null) {
											Tool tool = new Tool();
											// split drops trailing empty parts, so a stored
											// "T2@B@" gives two parts and an empty param; any
											// other part count still adds a Tool with no id or
											// name.
											if (idArry.length == 2) {
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam("");
											} else if (idArry.length == 3) {
												tool.setId(idArry[0]);
												tool.setName(idArry[1]);
												tool.setParam(idArry[2]);
											}
											tool.setContainingPlugin(map.get(tool.getId()));
											tools.add(tool);
										}
									}
								}
								chip.setToolList(tools);
							}
							chips.add(chip);
						}
					}
				}
				result.setChips(chips);
			} catch (Exception e) {
				HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
						.logError(e.getMessage(), e);
			}
		}
		return result;
	}

	// maps each tool's build id to the plugin ids it contains
	private Map<String, List<String>> findPluginsByToolBuildID(
			List<IInstallableUnit> installIUs, List<ToolDescriptor> tools) {

		Map<String, List<String>> map = new HashMap<String, List<String>>();
		if (tools != null && tools.size() > 0) {
			for (int i = 0; i < tools.size(); i++) {
				ToolDescriptor descriptor = tools.get(i);
				// Keyed by each descriptor's build.id property; a later descriptor with the same
				// build id replaces the earlier one.
				map.put(descriptor.getProperties().get("build.id"),
						Arrays.asList(descriptor.getPluginIds()));
			}
		}
		return map;
	}

	/**
	 * Parses lazily, once; synchronizing on the class keeps concurrent first calls from parsing
	 * twice.
	 */
	public synchronized static Chips getCurrentChips() {
		if (currentChips == null) {
			currentChips = ((DeviceManager) instance).initChipsData();
		}
		return currentChips;
	}

	/**
	 * Whether the current device is among the known chips.
	 * 
	 * @return true if a chip with the current device name exists
	 */
	public boolean ifContainCurrentChip() {
		// getCurrentChips fills the cache before the size check; the current device is read from
		// preferences again for each chip compared.
		if (getCurrentChips() != null && currentChips.getChips().size() > 0) {
			ArrayList<Chip> chips = currentChips.getChips();
			for (int i = 0; i < chips.size(); i++) {
				Chip chip = chips.get(i);
				if (chip.getName().equals(this.getCurrentDevice())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores whether the device popup is shown.
	 * 
	 * @param state
	 */
	public void updateDevicePopup(boolean state) {
		Preferences node = getPreferences();
		try {
			if (node != null) {
				node.putBoolean(DEVICE_POPUP, state);
				node.flush();
			}
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
	}

	private void resetDevicePopupIfNotSetTrue() {
		// Only a stored false is removed; an unset or true flag stays as it is.
		if (!needPopupDevice()) {
			Preferences node = getPreferences();
			try {
				if (node != null) {
					node.remove(DEVICE_POPUP);
					node.flush();
				}
			} catch (Exception e) {
				HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
						.logError(e.getMessage(), e);
			}
		}
	}

	/**
	 * Whether the device popup should be shown.
	 * 
	 * @return the stored setting, true by default
	 */
	public boolean needPopupDevice() {
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return true;
			}
			// Defaults to true, so only an explicit false suppresses the popup; paired with
			// isSetPopupDevice, which defaults to false, callers can tell an explicit true from an
			// unset flag.
			boolean current = node.getBoolean(DEVICE_POPUP, true);
			return current;
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Whether the device popup has been set to be shown.
	 * 
	 * @return the stored setting, false by default
	 */
	public boolean isSetPopupDevice() {
		Preferences node = getPreferences();
		try {
			if (node == null) {
				return false;
			}
			boolean current = node.getBoolean(DEVICE_POPUP, false);
			return current;
		} catch (Exception e) {
			HisiErrorLog.getInstance(PlatformCoreActivator.getDefault())
					.logError(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * @param toolBuildID
	 *            the tool build id
	 * @param chipStr
	 *            semicolon separated entries of chipID#toolName#toolParam
	 * @throws BackingStoreException
	 */
	public void combinedNewToolSuiltableChips(String toolBuildID,
			String chipStr) throws BackingStoreException {
		// combined new tool suiltable chips
		if (chipStr != null && chipStr.length() > 0) {
			// Entries with fewer than two #-separated parts are skipped; the third part, the
			// param, is optional.
			String[] chipArr = chipStr.split(";");
			// chiplist : chipID+#+ToolName+#toolParam
			List<String> newToolSuiltableChips = Arrays.asList(chipArr);

			Chips chips = initChipsData();
			ArrayList<Chip> currentInstallChips = chips.getChips();
			boolean hasChanged = false;

			if (currentInstallChips != null && currentInstallChips.size() > 0) {
				for (int i = 0; i < currentInstallChips.size(); i++) {
					boolean alreadyContain = false;
					Chip chip = currentInstallChips.get(i);
					for (int k = 0; k < newToolSuiltableChips.size(); k++) {
						String info = newToolSuiltableChips.get(k);
						if (info != null && info.length() > 0
								&& info.split("#").length > 1) {
							String[] split = info.split("#");
							String chipID = split[0];
							String toolBuildName = split[1];
							String toolParam = "";
							if (split.length > 2) {
								toolParam = split[2];
							}
							// A matching chip gains a tool unless one with this build id and the
							// same param already exists. Example: toolBuildID B and entry
							// "C1#Tool#p" add B/Tool/p to chip C1, and an existing B with param q
							// does not block it.
							if (chipID.equals(chip.getId())) {
								alreadyContain = false;
								// check if tool list has this tool build
								ArrayList<Tool> toolList = chip.getToolList();
								for (int j = 0; j < toolList.size(); j++) {
									Tool tool = toolList.get(j);
									String param = tool.getParam() == null ? ""
											: tool.getParam();
									if (tool.getId().equals(toolBuildID)
											&& param.equals(toolParam)) {
										alreadyContain = true;
										break;
									}
								}
								if (!alreadyContain) {
									Tool tool = new Tool();
									tool.setId(toolBuildID);
									tool.setName(toolBuildName);
									tool.setParam(toolParam);
									chip.getToolList().add(tool);
									hasChanged = true;
								}
							}
						}
					}
				}
			}

			// The node is written only if some chip gained a tool; the static chip cache is not
			// refreshed here.
			if (hasChanged) {
				Preferences node = getPreferences();
				node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
				node.flush();
			}

		}
	}

	public void combinedNewTestToolSuiltableChips(String[] selectChips,
			String toolBuildID) throws BackingStoreException {
		// combined new tool suiltable chips

		if (selectChips != null && selectChips.length > 0 && toolBuildID != null
				&& toolBuildID.length() > 0) {

			// These entries are bare chip ids.
			List<String> newToolSuiltableChips = Arrays.asList(selectChips);

			Chips chips = initChipsData();
			ArrayList<Chip> currentInstallChips = chips.getChips();
			boolean hasChanged = false;

			if (currentInstallChips != null && currentInstallChips.size() > 0) {
				for (int i = 0; i < currentInstallChips.size(); i++) {
					boolean alreadyContain = false;
					Chip chip = currentInstallChips.get(i);
					for (int k = 0; k < newToolSuiltableChips.size(); k++) {
						String chipID = newToolSuiltableChips.get(k);
						if (chipID.equals(chip.getId())) {
							// check if tool list has this tool build
							ArrayList<Tool> toolList = chip.getToolList();
							for (int j = 0; j < toolList.size(); j++) {
								Tool tool = toolList.get(j);

								// Only the tool id is compared, so any existing entry for this
								// build blocks the add, whatever its param.
								if (tool.getId().equals(toolBuildID)) {
									alreadyContain = true;
									break;
								}
							}
							if (!alreadyContain) {
								Tool tool = new Tool();
								tool.setId(toolBuildID);
								// The build id doubles as the tool name and the param stays unset,
								// which constructChipsPreferenceString stores as an empty param.
								tool.setName(toolBuildID);
								chip.getToolList().add(tool);
								hasChanged = true;
							}
						}
					}
				}
			}

			if (hasChanged) {
				Preferences node = getPreferences();
				node.put(LIST, encrypt(constructChipsPreferenceString(chips)));
				node.flush();
			}

		}
	}
}
