/*
 * Chooses the serial port and server IP for a run. In Composite mode the stored values come from
 * FastbootPreferences. In Cmdline mode they come from the LocalConfig held by BurnConfig, and are
 * used only for the burn command. A stored port is kept only if it is among the ports listed now;
 * otherwise the first listed port is used. A stored IP is kept only if it is valid and among the
 * local server IPs; otherwise the first of those is used.
 */
package com.selnelor.fastboot.model;

import com.selnelor.fastboot.model.cmdline.CmdType;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IConfig;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.IPUtils;
import com.selnelor.fastboot.views.CmdMain;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import com.selnelor.fastboot.utilitily.SerialHelper;

public class LocalConfig implements IConfig {
    private String comPort = null;
    private String serverIp;

    /**
     * Every tool type other than Cmdline takes the preference-based path.
     */
    public LocalConfig(ToolType toolType) {
        if (toolType == ToolType.Cmdline) {
            localCmdlineConfig();
        } else {
            localComposite();
        }
    }

    private void localComposite() {
        String com = FastbootPreferences.CONFIG.getSerial();
        // With no stored port comPort stays null; with a stored port but no ports listed it also
        // stays null.
        if (com != null) {
            List<String> serialPorts = SerialHelper.listSerialPorts();
            if (serialPorts.contains(com)) {
                comPort = com;
            } else if (!serialPorts.isEmpty()) {
                comPort = serialPorts.get(0);
            }
        }
        String ip = FastbootPreferences.CONFIG.getServerIP();
        String[] ips = IPUtils.getServerIps();
        if (IPUtils.isValidIP(ip)) {
            if (Arrays.asList(ips).contains(ip)) {
                serverIp = ip;
            } else if (ips.length > 0) {
                serverIp = ips[0];
            }
        } else {
            // An invalid stored IP is replaced by the local host address, which need not be in the
            // server IP list; only if that lookup fails is the first server IP used.
            try {
                serverIp = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                if (ips.length > 0) {
                    serverIp = ips[0];
                }
            }
        }
    }

    private void localCmdlineConfig() {
        String com = "";
        String ip = "";
        // Reads the values saved by an earlier session; when none is saved both start as empty
        // strings.
        LocalConfig config = BurnConfig.getLocalConfig();
        if (null != config) {
            com = config.getComPort();
            ip = config.getServerIp();
        }
        CmdType type = CmdMain.getCurCmdType();
        // For any other command, or when none is set, comPort and serverIp stay null.
        if (type != null && type == CmdType.burn) {
            if (com != null) {
                List<String> serialPorts = SerialHelper.listSerialPorts();
                if (serialPorts.contains(com)) {
                    comPort = com;
                } else if (!serialPorts.isEmpty()) {
                    comPort = serialPorts.get(0);
                }
            }
            String[] ips = IPUtils.getServerIps();
            if (IPUtils.isValidIP(ip)) {
                if (Arrays.asList(ips).contains(ip)) {
                    serverIp = ip;
                } else if (ips.length > 0) {
                    serverIp = ips[0];
                }
            } else {
                try {
                    serverIp = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    if (ips.length > 0) {
                        serverIp = ips[0];
                    }
                }
            }
        }
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }
}
