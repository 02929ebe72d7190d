/*
 * Sends text commands over an existing telnet connection and gathers the replies in a bounded
 * buffer. The constructor calls connected(), which attaches currentReceivedOut so that each
 * received byte lands in receivedBuffer. sendCommond clears the buffer, sends a line, waits up to
 * 500 ms for the prompt and returns what arrived. sendOnceCommond sends once, then loops and
 * passes buffered output to GlobleInfo every two seconds until setActive(false).
 * closeTelnetConnect closes both connection references.
 */
package com.selnelor.proc.server;

import com.selnelor.proc.utils.ProcUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.telnet.TelnetConnection;
import org.obvelin.connector.manager.IConnectorSetting;
import org.obvelin.connector.manager.IManagerChangedListener2;

public class TelnetServer implements IManagerChangedListener2 {

    private TelnetConnection telnetConnection;

    /**
     * Written by currentReceivedOut and read and cleared by the command methods; StringBuffer
     * synchronises each single call, not sequences of calls.
     */
    private StringBuffer receivedBuffer = new StringBuffer(100000);

    private String commandPrompt = null;

    private final int WAIT_TIME = 500;

    // 连接对象
    private IConnection<?> activeConnection;
    static Logger logger = LogManager.getLogger(TelnetServer.class);
    /**
     * volatile so that a setActive(false) made from another thread is seen by the polling loop in
     * executeOnceCommand.
     */
    private volatile boolean isActive = true;

    public TelnetServer(IConnection<?> connection) {
        super();
        this.activeConnection = connection;
        connected();

    }

    private OutputStream currentReceivedOut = new OutputStream() {

        @Override
        public void write(int b) throws IOException {
            // 保持指定大小的数据刷新输出结果
            if (receivedBuffer.length() < 100000) {
                receivedBuffer.append((char) b);
            }
            else {
                receivedBuffer.delete(0, receivedBuffer.length());
            }
        }
    };

    public void connected(IConnection<?> newCon) {

    }

    private void connected() {
        // The stream is registered only for a connected TelnetConnection; otherwise nothing is
        // added, and the buffer stays empty for the life of this object.
        if (activeConnection == null || !activeConnection.isConnected() || !(activeConnection instanceof TelnetConnection)) {
            return;
        }
        telnetConnection = (TelnetConnection)activeConnection;
        telnetConnection.addOutputStream(currentReceivedOut);
        // Without a configured prompt, commandPrompt stays null and executeCommand looks for "#"
        // instead.
        if (telnetConnection.getSettings().getCommandPrompt() != null) {
            commandPrompt = telnetConnection.getSettings().getCommandPrompt();
        }
    }

    public void unconnectioned(IConnection<?> con) {
        // A null argument closes the connection given to the constructor; any other argument
        // closes that connection.
        if (con == null) {
            activeConnection.close();
        }
        else {
            con.close();
        }
    }

    public void unconnectioning(IConnection<?> con) {

    }

    public void unconnectioning() {
        if (!(activeConnection instanceof TelnetConnection)) {
            return;
        }
    }

    public void activeConnectionChanged() {

    }

    public void sendOnceCommond(String common) {
        executeOnceCommand(common);
    }

    private void executeOnceCommand(String commandString) {
        // With no live connection, ProcUtils.closeAll is called and nothing is sent.
        if (activeConnection == null || !activeConnection.isConnected()) {
            logger.info("activeConnection" + activeConnection + "isConnected");
            ProcUtils.closeAll();
            return;
        }

        try {
            executeUserUICommand(activeConnection, commandString + "\n");
        }
        catch (IOException e) {
            ProcUtils.closeAll();
            logger.info("executeUserUICommand()" + e.getMessage());
        }
        // Blocks the calling thread until isActive is set to false. Each 2-second pass publishes
        // the buffer only if it holds more than 30 chars and then clears it, so fragments of 30
        // chars or fewer stay and build up into the next pass.
        while (isActive) {
            try {
                Thread.sleep(2000);
            }
            catch (InterruptedException e) {
                logger.info("get logmpp info" + e.getMessage());
                e.printStackTrace();
            }
            String temp = receivedBuffer.toString();
            if (temp.length() > 30) {
                GlobleInfo.intance.setLogMppInfo(temp);
            }
            if (receivedBuffer.length() > 30) {
                receivedBuffer.delete(0, receivedBuffer.length());
            }
        }
    }

    public String sendCommond(String common) {
        executeCommand(common);
        // The buffer was cleared just before sending, so the result holds only output received
        // after that, and it may be partial if the 500 ms wait ends first.
        return receivedBuffer.toString();
    }

    private void executeCommand(String commandString) {
        if (activeConnection == null || !activeConnection.isConnected()) {
            logger.error(this + "activeConnection is null");
            return;
        }

        try {
            executeUserUICommand(activeConnection, commandString + "\n");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // 等待指令操作完成结束
        long receiveTime = System.currentTimeMillis();
        // Busy-waits without sleeping, and stops as soon as the prompt (or "#" when none is set)
        // appears anywhere in the buffer, or after 500 ms.
        while ((System.currentTimeMillis() - receiveTime) < WAIT_TIME) {
            if (commandPrompt != null) {
                if (receivedBuffer.toString().indexOf(commandPrompt) != -1// 防止线程阻塞
                    || (System.currentTimeMillis() - receiveTime) > WAIT_TIME) {
                    break;
                }
            }
            else {
                if (receivedBuffer.toString().indexOf("#") != -1// 防止线程阻塞
                    || (System.currentTimeMillis() - receiveTime) > WAIT_TIME) {
                    break;
                }
            }
        }
    }

    private void executeUserUICommand(IConnection<?> con, String userCommandString) throws IOException {
        // Auto receive is switched on and the buffer is emptied before the send so the reply does
        // not mix with earlier output.
        con.setAutoReceive(true);
        receivedBuffer.delete(0, receivedBuffer.length());
        con.send(userCommandString);
    }
    public void connectionSettingRemoved(IConnectorSetting connectionSettings) {
    }
    public void connectionSettingAdded(IConnectorSetting connectionSettings) {
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
    //关闭连接
    public void closeTelnetConnect(){
        // Both fields are closed and nulled; they may hold the same object, since telnetConnection
        // is a cast of activeConnection.
        if (activeConnection!=null) {
            activeConnection.close();
            activeConnection=null;
        }
        if (telnetConnection!=null) {
            telnetConnection.close();
            telnetConnection=null;
        }
    }
}
