/*
 * Empty implementation of IUIAdapter: each enable and disable call and highLight return at once,
 * so it can be handed to code that needs an adapter when no widgets should react.
 */
package com.selnelor.fastboot.ui;

import com.selnelor.fastboot.model.PartitionItem;
import com.selnelor.fastboot.model.devices.IUIAdapter;

/**
 * UI适配器，所有接口均为空实现.
 */
public class UIAdapter implements IUIAdapter {

	@Override
	public void disableSerialSelection() {
	}

	@Override
	public void enableSerialSelection() {
	}

	@Override
	public void disableReloadButton() {
	}

	@Override
	public void enableReloadButton() {
	}

	@Override
	public void disableServerIPSelection() {
	}

	@Override
	public void enableServerIPSelection() {
	}

	@Override
	public void disableLocalChange() {
	}

	@Override
	public void enableLocalChange() {
	}

	@Override
	public void disableBoradChange() {
	}

	@Override
	public void enableBoradChange() {
	}

	@Override
	public void highLight(PartitionItem part) {
	}
}
