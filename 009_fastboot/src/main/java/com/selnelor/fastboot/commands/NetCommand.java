/*
 * Builds "setenv <name> <value>" commands for the board's network variables, one factory per
 * variable name. The value is appended as given, so setClientIP(v) yields "setenv ipaddr "
 * followed by v.
 */
package com.selnelor.fastboot.commands;

public class NetCommand extends SerialCommand {
    private static final String KEY = "setenv";
    private static final String BLANK = " ";

    /**
     * pc ip
     */
    private static final String KEY_SERVER_IP = "serverip";
    
    /**
     * board ip
     */
    private static final String KEY_CLIENT_IP = "ipaddr";
    
    /**
     * board mac
     */
    private static final String KEY_CLIENT_MAC = "ethaddr";
    
    /**
     * netmask
     */
    private static final String KEY_CLIENT_NETMASK = "netmask";
    
    /**
     * gateway ip
     */
    private static final String KEY_CLIENT_GATEWAY = "gatewayip";

    /**
     * active ethernet interface
     */
    private static final String KEY_CLIENT_ETHACT = "ethact";
    /**
     * Choices for the active interface, starting with "Auto"; callers reach them only through
     * getKeyEthact.
     */
    private static final String[] KEY_ETHACT = new String[]{"Auto", "ethact 0", "ethact 1", "ethact 2", "ethact 3", };

    private NetCommand(final String key, final String ip) {
        super();
        final StringBuilder sb = new StringBuilder();
        sb.append(KEY).append(BLANK)
                .append(key).append(BLANK)
                .append(ip);
        setCommand(sb.toString());
        // 5000 is below SerialCommand.TIMEOUT, so getTimeout raises it and these commands in
        // effect get 10000.
        setTimeout(5000);
    }

    public static NetCommand setServerIP(final String serverIP) {
        return new NetCommand(KEY_SERVER_IP, serverIP);
    }

    public static NetCommand setEthact(final String ethactID) {
        return new NetCommand(KEY_CLIENT_ETHACT, ethactID);
    }

    public static NetCommand setClientIP(final String IP) {
        return new NetCommand(KEY_CLIENT_IP, IP);
    }

    public static NetCommand setClientMAC(final String clientMac) {
        return new NetCommand(KEY_CLIENT_MAC, clientMac);
    }

    public static NetCommand setClientGateway(final String cleintGateway) {
        return new NetCommand(KEY_CLIENT_GATEWAY, cleintGateway);
    }

    public static NetCommand setClientNetMask(final String subnetMask) {
        return new NetCommand(KEY_CLIENT_NETMASK, subnetMask);
    }

    public static String[] getKeyEthact() {
        // Returns a copy, so callers cannot change the shared array.
        return KEY_ETHACT.clone();
    }

}
