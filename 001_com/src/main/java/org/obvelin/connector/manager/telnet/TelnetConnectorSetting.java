package org.obvelin.connector.manager.telnet;

import org.obvelin.connector.api.ui.config.telnet.TelnetSetting;
import org.obvelin.connector.manager.IConnectorSetting;

/**
 * Connector setting of a telnet connection; its key is "telnet:" and the host:port summary.
 */
public class TelnetConnectorSetting implements IConnectorSetting {

	private final TelnetSetting telnetSetting;

	public TelnetConnectorSetting(TelnetSetting telnetSetting) {
		this.telnetSetting = telnetSetting;
	}

	public TelnetSetting getTelnetSetting() {
		return telnetSetting;
	}

	@Override
	public String getKey() {
		return "telnet:" + telnetSetting.getSummary(); //$NON-NLS-1$
	}
}
