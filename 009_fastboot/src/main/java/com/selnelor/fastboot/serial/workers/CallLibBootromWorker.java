/*
 * Wraps a native bootrom library, reached through LibBootromByJNA, as static Java calls for
 * serial, UDP and serial-server boot downloads and for raw send, receive and YMODEM/XMODEM
 * transfers. Each wrapper turns the native int or handle into a boolean, where zero means failure,
 * except that DestroySerialComm fails only on -1. The handles the native calls create are kept in
 * static fields, and later calls read them from there, so a create call must run before the calls
 * that use its handle. Two static callbacks let the native code poll for cancellation and report
 * progress text, which drives the console output, the progress monitor and the status lights of
 * the worker built last.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.jna.LibBootromByJNA;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.burnBootByLib.BootromStep;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.model.devices.unknown.UnknownDevice;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.utilitily.HiToolUtils;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CallLibBootromWorker extends FastbootBurnerWorker {

    /**
     * Progress monitor shared by both callbacks. It is null when the worker was built without a
     * progress monitor, and then cancel reports false and no percentage is recorded.
     */
    private static SubMonitor subMonitor;
    /** The worker whose boot download the library's callback reports on. */
    private static CallLibBootromWorker worker;
    /**
     * Sentinel -1, used both as the closed value of udpFd and as the step number that light
     * updates ignore.
     */
    private static final int NO_CARE_CHAR = -1;
    /**
     * Native handles stay at -1 until a create call stores one, and the wrappers without a handle
     * parameter read them from here.
     */
    private static long comFd = -1;
    private static long udpFd = -1;
    private static long socketFd = -1;
    
    public static void setComFd(long comFd) {
        CallLibBootromWorker.comFd = comFd;
    }

    public static long getComFd() {
        return comFd;
    }
    
    
    public static long getSocketFd() {
        return socketFd ;    
    }

    public static void setSocketFd(long socketFd) {
        CallLibBootromWorker.socketFd = socketFd;
    }

    public static long getUdpFd() {
        return udpFd;
    }

    public static void setUdpFd(long udpFd) {
        CallLibBootromWorker.udpFd = udpFd;
    }
    


    public CallLibBootromWorker(IFrameSetting frameSetting, IBurner burner, SubProgressMonitor subProgressMonitor, ToolType toolType) {
        super(frameSetting, burner, toolType);
        // Converting with 100 ticks lets the callback pass percentages parsed from native debug
        // text straight to worked().
        setSubMonitor(subProgressMonitor == null ? null : SubMonitor.convert(subProgressMonitor, 100));
        // Each constructor overwrites this shared static, so the callback's light updates always
        // go to the worker constructed last.
        worker = this;
        // Sets the jna.encoding property that JNA uses to convert Java strings: GBK on Windows and
        // UTF-8 on other systems.
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {            
            System.setProperty("jna.encoding", "GBK");
        } else {
            System.setProperty("jna.encoding", "UTF-8");
        }

    }
    
	public static boolean bootDownloadByLib(String commName, int notBareBurn, int ddrOrFlash, String filePath,int[] caType, 
	        long[] initDdrAddr, int[] errorCode) {
		int burnResult = 0;	
		// The reboot variant runs only in the GUI, with the reset-before-burn preference on and
		// the DPT product line; the command line and the other product lines use the plain
		// download.
		if(!HiToolUtils.isCmdLine() && FastbootPreferences.isResetBeforeBurn() && ProductLine.PRODUCTLINE.DPT == HiToolUtils.getProductLine()){
		    burnResult = LibBootromByJNA.instance.Bootrom_BootDownloadReboot(commName, notBareBurn, ddrOrFlash, filePath, caType, 
		            initDdrAddr, errorCode);
		}else {
		    burnResult = LibBootromByJNA.instance.bootrom_BootDownload(commName, notBareBurn, ddrOrFlash, filePath, caType, 
		            initDdrAddr, errorCode);		    
		}
		
		// The native result zero maps to false, and any nonzero value, negative included, maps to
		// true.
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static boolean Ymodem_load(long comFd,int bootDdrAddr, String fileName){
		int burnResult = LibBootromByJNA.instance.Ymodem_load(comFd,bootDdrAddr, fileName);		
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static boolean Xmodem_upload(long comFd,int bootDdrAddr, int flashAddr,int lenght, String fileName){
		int burnResult = LibBootromByJNA.instance.Xmodem_upload(comFd,bootDdrAddr, flashAddr,lenght, fileName);
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static boolean createUdpSocket(String ip, int port){
		// The handle is stored as udpFd only when it is nonzero, so a failed call keeps the
		// earlier udpFd. UdpSendData, UdpRecevieData, UdpDownloadFile and closeSocket all use the
		// stored value.
		long burnResult = LibBootromByJNA.instance.CreateUdpSocket(ip, port);		
		if(burnResult == 0){
		    return false;
		}
		setUdpFd(burnResult);
		return true;
	}
	
	public static boolean createSerialPortServer(String ip, int port){
		long burnResult = LibBootromByJNA.instance.CreateSerialPortServer(ip, port);
		// socketFd is stored before the zero check, so a failed call leaves socketFd at 0 rather
		// than at its earlier value.
		setSocketFd(burnResult) ;
		if(burnResult == 0){
		    return false;
		}
		
		return true;
	}
	
	public static void closeSocket(){
		// Closes whatever udpFd holds, even -1 if no socket was created, then marks it closed with
		// -1.
		LibBootromByJNA.instance.CloseSocket(udpFd);
		setUdpFd(NO_CARE_CHAR);
	}
	
	public static boolean UdpSendData(String data, int dataLen){
		int burnResult = LibBootromByJNA.instance.UdpSendData(udpFd,data, dataLen);		
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static int UdpRecevieData(byte[] data, int dataLen) {
		// Returns the native int unchanged instead of mapping it to a boolean.
		return LibBootromByJNA.instance.UdpRecevieData(udpFd, data, dataLen);
	}
	
	public static boolean UdpDownloadFile(String fileName, int ddrAddress){
		int burnResult = LibBootromByJNA.instance.UdpDownloadFile(udpFd, fileName, ddrAddress);
		if(burnResult == 0){
		    return false;
		}			
		return true;
	}
	
	/**
	 * The comFd parameter hides the static field; callers supply the handle, for example from
	 * getComFd().
	 */
	public static boolean SendData( long comFd, String data, int dataLen, int timeout){
		int burnResult = LibBootromByJNA.instance.SendData(comFd, data, dataLen,  timeout);
		if(burnResult == 0){
		    return false;
		}
		
		return true;
	}
	
	
	public static boolean SendBytes(long comFd, byte[] data, int dataLen){
		int burnResult = LibBootromByJNA.instance.SendBytes(comFd, data, dataLen);
		if(burnResult == 0){
		    return false;
		}
	
		return true;
	}
	
	public static boolean SendDataNoReply(long comFd, String data, int dataLen){
		int burnResult = LibBootromByJNA.instance.SendDataNoReply(comFd, data, dataLen);
		if(burnResult == 0){
		    return false;
		}
	
		return true;
	}
	
	

	public static boolean CreateSerialComm(String comName){
		long burnResult = LibBootromByJNA.instance.CreateSerialComm(comName);
		// comFd is stored even when the result is zero, so a failed open replaces any earlier
		// handle with 0.
		setComFd(burnResult);
		if(burnResult == 0){
		    return false;
		}
	
		return true;
	}
	
	
	public static boolean DestroySerialComm(long comFd){
		int burnResult = LibBootromByJNA.instance.DestroySerialComm(comFd);
		// Only -1 counts as failure here, so a zero result reports success, unlike the other
		// wrappers.
		if(burnResult == -1){
		    return false;
		}
	
		return true;
	}
	
	
	public static int ScanSerialPort(byte[] comName, int length){

		// Passes the caller's buffer and its length to the native call and returns the native int
		// as is.
		return LibBootromByJNA.instance.ScanSerialPort(comName, length);
	}
	
	
	public static boolean RecevieData(long comFd, byte[] data, int dataLen){
		int burnResult = LibBootromByJNA.instance.RecevieData(comFd, data, dataLen);
		if(burnResult == 0){
		    return false;
		}
	
		return true;
	}
	
	public static boolean RecevieBytes(long comFd, byte[] data, int dataLen){
		int burnResult = LibBootromByJNA.instance.RecevieBytes(comFd, data, dataLen);
		if(burnResult == 0){
		    return false;
		}
	
		return true;
	}
	
	public static boolean bootDownloadByLibSocket(String serialServerIp, short serialServerPort, int notBareBurn, int ddrOrFlash, String filePath,int[] caType, 
	        long[] initDdrAddr, int[] errorCode) {

		// Same download as the serial form, but it addresses a serial server by IP and port
		// instead of naming a local port.
		int burnResult = LibBootromByJNA.instance.Bootrom_BootDownloadByNetwork(serialServerIp, serialServerPort, notBareBurn, ddrOrFlash, filePath, caType, initDdrAddr, errorCode);
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static boolean bootDownloadByLib(String commName, int notBareBurn, int ddrOrFlash, String filePath, String chipName, int[] caType, 
	        long[] initDdrAddr, int[] errorCode) {
		// This overload adds the chip name and the tool's install path and has no reboot variant.
		int burnResult = LibBootromByJNA.instance.bootrom_BootDownloadByName(commName, notBareBurn, ddrOrFlash, filePath, chipName, HiToolUtils.getInstallPath(), caType, 
                initDdrAddr, errorCode);
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	public static boolean bootDownloadByLibSocket(String serialServerIp, short serialServerPort, int notBareBurn, int ddrOrFlash, String filePath, String chipName, int[] caType, 
	        long[] initDdrAddr, int[] errorCode) {
		int burnResult = LibBootromByJNA.instance.Bootrom_BootDownloadByNetworkAndName(serialServerIp, serialServerPort, notBareBurn, ddrOrFlash, filePath, chipName, HiToolUtils.getInstallPath(), caType, 
                initDdrAddr, errorCode);
		if(burnResult == 0){
		    return false;
		}
		return true;
	}

    /**
     * Complete java callback
     */
    public final static LibBootromByJNA.JavaCallbackCancel callbackCancel = new LibBootromByJNA.JavaCallbackCancel() {
        /**
         * when user cancel fastboot burning, the cancellation status will feedback to native.
         */
        @Override
        public boolean isCancel() {

            // The native side polls this during a burn; with no progress monitor it always reports
            // that nothing was cancelled.
            if (subMonitor == null) {
                return false;
            }

            return subMonitor.isCanceled();

        }
    };

	/**
	 * Complete java callback
	 */
	public final static LibBootromByJNA.JavaCallbackAdd callback = new LibBootromByJNA.JavaCallbackAdd() {

		@Override
		public void printInfo(int nStep, String comName, String printInfo, String debugInfo, int curStepSuccess) {
			
			// The output monitor is chosen on the first callback, the command-line one or the
			// composite one, and is then reused.
			if (monitor == null) {
			    if(HiToolUtils.isCmdLine()){
			        monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
			    } else{
			        monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
			    }
			    
            }
			// In debug mode both strings are echoed, debugInfo first; printInfo is passed to
			// received() whether or not debug is on.
			if(HiToolUtils.isDebugOn()){
			    if(debugInfo != null){
		            monitor.print(debugInfo);
		        }
		        if(printInfo != null){
		            monitor.print(printInfo);
		        }       
            }
            if (printInfo != null) {
            	received(printInfo);
            }
	        if (debugInfo != null && subMonitor != null) {
	            // Reads the text before the first "%" as a count, e.g. "37% done" gives 37 and
	            // worked(37). Text such as "rate 37%" throws NumberFormatException, which is
	            // ignored, so no progress is recorded.
	            if(debugInfo.indexOf("%") != -1){
	                int progress = 0;
	                try{
	                	progress  = Integer.parseInt(debugInfo.substring(0, debugInfo.indexOf("%")));
	                	subMonitor.worked(progress);
	                	// notify() must hold the monitor's lock, and it wakes one thread waiting
	                	// on subMonitor for the new progress.
	                	synchronized (subMonitor) {
	                	    subMonitor.notify();
	                	}
	                }catch(NumberFormatException e){
	                    
	                }
	            }
	        }    			        			
            // Lights change only while light debugging is open; a native curStepSuccess of 0 means
            // the step failed and any other value means it succeeded.
            if (printInfo != null && printInfo.length() > 0) {
                if(UnknownDevice.isOpenLightDebug()){
                    if(curStepSuccess == 0){
                        setLightDebug(nStep, printInfo, false);                        
                    } else{
                        setLightDebug(nStep, printInfo, true);
                    }
                }                
            } 
		}

        // Maps BootromStep ordinals from the native step number to status-light changes; steps not
        // listed here change nothing.
        private void setLightDebug(int nStep, String printInfo, boolean curStepSuccess) {                  

            if (nStep == NO_CARE_CHAR) {
                return;
            }
                        
            // Opening the serial port sets no light; the first light decision is made on the type
            // frame.
            if(nStep ==  BootromStep.OPEN_SERIAL_COM.ordinal()){
               return; 
            } else if(nStep == BootromStep.SEND_TYPE_FRAME.ordinal()){
                if(curStepSuccess ){
                    worker.updateSerialLightToRight();
                }else{
                    worker.updateSerialLightToError();
                }                
            } else if(nStep == BootromStep.SEND_HEAD_DATA.ordinal()
                     || nStep == BootromStep.SEND_AUX_CODE.ordinal() 
                     || nStep ==BootromStep.SEND_PARAM_AREA.ordinal()
                     || nStep == BootromStep.SEND_BOARD_FRAME.ordinal()) {
                // For the later frames, a successful step only restores a serial light left
                // abnormal; a light that is normal or has no state is left alone.
                if (curStepSuccess && lightCurrentStateMap.get(Light_E.SERIAL.name()) != null 
                        && lightCurrentStateMap.get(Light_E.SERIAL.name()) == Light_State_E.abnormal.ordinal() ) {
                    worker.updateSerialLightToRight();
                }                    
            } else if (nStep == BootromStep.SEND_BOOT_IMAGE.ordinal()) {                
                // An unsupported start mode marks the flash/image match light abnormal, and the
                // label is repainted only when a light view exists.
                if (printInfo.contains("*** Not upport current start mode")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    if (getLightView() != null) {
                        worker.updateLightColor(getLightView().getFlashTypeMatchLbl(),
                                lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
                    }
                }
            } else if (nStep == BootromStep.WAIT_BOOT_RUN.ordinal()){
                // On success the boot text is parsed by readBootInfo; on failure the
                // fastboot-start state is marked abnormal but no label is repainted here.
                if(curStepSuccess){
                    worker.readBootInfo(printInfo);                                           
                }else{
                    lightCurrentStateMap.put(Light_E.FASTBOOT_START.name(),Light_State_E.abnormal.ordinal());
                }
                
                if (printInfo.contains("*** Not upport current start mode")) {
                    lightCurrentStateMap.put(Light_E.FLASH_AND_IMAGE_MATCH.name(), Light_State_E.abnormal.ordinal());
                    if (getLightView() != null) {
                        worker.updateLightColor(getLightView().getFlashTypeMatchLbl(),
                                lightCurrentStateMap.get(Light_E.FLASH_AND_IMAGE_MATCH.name()));
                    }
                }
            }
        }

        
	};

	public static SubMonitor getSubMonitor() {
        return subMonitor;
    }


    public static void setSubMonitor(SubMonitor subMonitor) {
        CallLibBootromWorker.subMonitor = subMonitor;
    }


    /**
     * Passes the value straight to the native library, which stores it for the type-frame sending.
     */
    public static void setTypeFrameFrequency (int dwTimeout){
		LibBootromByJNA.instance.SetTypeFrameFrequency(dwTimeout);
	}


}
