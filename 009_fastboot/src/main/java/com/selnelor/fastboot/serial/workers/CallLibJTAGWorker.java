/*
 * Wraps a native JTAG library, reached through LibJTAGByJNA, as static Java calls for boot
 * download, command exchange, file load and dump, signal tests and release. Before each download,
 * bootDownloadByLib sets the FT2232 adapter model and the frequency level in the library, and for
 * some chip types it replaces the port name. Two static callbacks, the cancel check and the print
 * handler, share this class's own progress monitor and the output monitor inherited from the base
 * worker.
 */
package com.selnelor.fastboot.serial.workers;

import com.selnelor.fastboot.jna.LibJTAGByJNA;
import com.selnelor.fastboot.model.ProductLine;
import com.selnelor.fastboot.model.ToolType;
import com.selnelor.fastboot.model.config.BurnConfig;
import com.selnelor.fastboot.model.define.IBurner;
import com.selnelor.fastboot.model.define.IFastbootProgressMonitor;
import com.selnelor.fastboot.model.devices.IFrameSetting;
import com.selnelor.fastboot.preferences.FastbootPreferences;
import com.selnelor.fastboot.preferences.JTAGPreferencePage;
import com.selnelor.fastboot.utilitily.HiToolUtils;
import com.selnelor.fastboot.views.FastbootView;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CallLibJTAGWorker extends FastbootBurnerWorker {

    
    /**
     * Port name used in place of the caller's name for the chip types listed in bootDownloadByLib.
     */
    private static final String PURE_JTAG = "jtag";
    /**
     * Kept apart from the bootrom worker's monitor, so each library's cancel check reads its own.
     */
    private static SubMonitor subMonitor ;
    public CallLibJTAGWorker(IFrameSetting frameSetting, IBurner burner, SubProgressMonitor subProgressMonitor, ToolType toolType) {
        super(frameSetting, burner, toolType);
        // Converting with 100 ticks sets the sub-monitor's total; with no progress monitor, cancel
        // is never reported.
        setSubMonitor(subProgressMonitor == null ? null : SubMonitor.convert(subProgressMonitor, 100));
        String osName = System.getProperties().getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {            
            System.setProperty("jna.encoding", "GBK");
        } else {
            System.setProperty("jna.encoding", "UTF-8");
        }
    }

	public static boolean bootDownloadByLib(int jtagChipType, String commName, int ddrOrFlash, long[] initDdrAddr, String filePath, String dllPath, int[] errorCode, int level) {
	    // Adapter model: on DPT it is 0 for Hi3231V800 (case ignored) and 2 otherwise. Elsewhere
	    // the command line takes the board config value, and the GUI gives 0 when the preference
	    // equals the first list entry and 1 for any other entry.
	    int ft2232Chip = 0;
	    ProductLine.PRODUCTLINE productLine = HiToolUtils.getProductLine();
	    if (productLine == ProductLine.PRODUCTLINE.DPT) {
	        if(FastbootView.getCurrentChip().equalsIgnoreCase("Hi3231V800")){
	            ft2232Chip = 0;
	        } else {
	            ft2232Chip = 2;
	        }
        } else {
            if (HiToolUtils.isCmdLine()) {
                ft2232Chip = BurnConfig.getBoardConfig().getSmallboradmodel();
            }else {
                String jtagSmallBroadModel = FastbootPreferences.getJtagSmallBoradModel();
                ft2232Chip = jtagSmallBroadModel.equals((JTAGPreferencePage.getJTAGSMALLMODELTYPELIST())[0][0]) ? 0 : 1;
            }               
        }
	    // The model and then the frequency must be set before the download, because the native
	    // download runs with whatever settings are stored.
	    jtag_SetFT2232Chip(ft2232Chip);
	    if (jtagChipType == LibJTAGByJNA.EJtagChipType.hi3796mv200.ordinal()
	            || jtagChipType == LibJTAGByJNA.EJtagChipType.hi3716mv430.ordinal()
	            || jtagChipType == LibJTAGByJNA.EJtagChipType.hi3796cv300.ordinal()
	            || jtagChipType == LibJTAGByJNA.EJtagChipType.hi3231V530.ordinal() 
	            || jtagChipType == LibJTAGByJNA.EJtagChipType.hi3716mv440.ordinal()
	            || jtagChipType == LibJTAGByJNA.EJtagChipType.hi3231V800.ordinal()) {
	        // These six chip types always use the "jtag" name, whatever name the caller passed.
	        commName = CallLibJTAGWorker.PURE_JTAG;
	    }
		LibJTAGByJNA.instance.jtag_SetFrequency(level);
		int burnResult = LibJTAGByJNA.instance.jtag_BootDownload(jtagChipType, commName, ddrOrFlash, initDdrAddr, filePath, dllPath, errorCode);
		if(burnResult == 0){
		    return false;
		}
		return true;
	}
	
	
	public static String sendCmdByJtag(byte[] data,int length, long timeout ){
	    // The chip is looked up from the current chip name on each call; the V530 and V800 types
	    // use the semihosting send, and all others use the plain send.
	    if(FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V530 
	            || FastbootView.getJtagChipTypeByChipName() == LibJTAGByJNA.EJtagChipType.hi3231V800){
	        return LibJTAGByJNA.instance.jtag_SendCmd_Semihosting(data, length, timeout);
	    }
		return LibJTAGByJNA.instance.jtag_SendCmd(data,length, timeout);
	}
	public static boolean sendFileByJtag(String filePath, long ddrAddr){
		return LibJTAGByJNA.instance.jtag_LoadFile(filePath, ddrAddr);
	}
	public static boolean dumpFileByJtag(String filePath, long ddrAddr, long length){
		return LibJTAGByJNA.instance.jtag_DumpFile(filePath, ddrAddr, length);
	}
	public static void releaseJtag(){
		LibJTAGByJNA.instance.jtag_Release();
	}	
	
	public static boolean jtag_StartSignalTest(){
	    return LibJTAGByJNA.instance.jtag_StartSignalTest();
	}
	
	public static boolean jtag_StopSignalTest(){
        return LibJTAGByJNA.instance.jtag_StopSignalTest();
    }
	
	public static void jtag_SetFT2232Chip(int ft2232Model){
		LibJTAGByJNA.instance.jtag_SetFT2232Chip(ft2232Model);
	}
	/**
	 * Complete java callback
	 */
	public final static LibJTAGByJNA.JavaCallbackCancel CANCELCALLBACK = new LibJTAGByJNA.JavaCallbackCancel() {
        /**
         * when user cancel fastboot burning, the cancellation status will feedback to native.
         */
        @Override
        public boolean isCancel() {

            // Polled by the native side; without a progress monitor it always reports that nothing
            // was cancelled.
            if (subMonitor == null) {
                return false;
            }

            return subMonitor.isCanceled();

        }
    };
	
	    
    public final static LibJTAGByJNA.JavaCallbackAdd JTAGPRINTINFOCALLBACK = new LibJTAGByJNA.JavaCallbackAdd() {
        
        @Override
        public void printInfo( String printInfo, String debugInfo) {        
            // Picks the command-line or composite monitor on the first callback, as the bootrom
            // callback does.
            if (monitor == null) {
                if(HiToolUtils.isCmdLine()){
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCMDLINE;
                } else{
                    monitor = IFastbootProgressMonitor.PROGRESSMONITORCOMPOSITE;
                }
            }
            if(HiToolUtils.isDebugOn()){
                if(debugInfo != null){
                    monitor.print(debugInfo);
                }
                if(printInfo != null){
                    monitor.print(printInfo);
                }
            }
            // printInfo is passed to received() whether or not debug mode is on.
            if (printInfo != null) {
                received(printInfo);
            }                    
        }
    };

    public static void printDebugInfo(String debugInfo){
        // Prints nothing unless debug is on; before any monitor exists it writes to standard
        // output with no newline added.
        if(HiToolUtils.isDebugOn()) {
            if(monitor != null){
                monitor.print(debugInfo);
            } else {
                System.out.print(debugInfo);
            }
        }
    }

    public static SubMonitor getSubMonitor() {
        return subMonitor;
    }

    public static void setSubMonitor(SubMonitor subMonitor) {
        CallLibJTAGWorker.subMonitor = subMonitor;
    }

	
	
	
}
