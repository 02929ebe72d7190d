/*
 * Opens a named serial connection and closes the current one through the bootrom library.
 */
package com.selnelor.fastboot.serial.workers;

public class SerialPort {

    public boolean openPort(String comName){
        return CallLibBootromWorker.CreateSerialComm(comName);
    }

    public void closePort(){
        CallLibBootromWorker.DestroySerialComm(CallLibBootromWorker.getComFd());
    }
}
