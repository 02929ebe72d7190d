/*
 * Stages of a boot-ROM burn in listed order: reserved, open serial port, send type frame, head
 * data, aux code, parameter area, board frame and boot image, then wait for boot to run.
 */
package com.selnelor.fastboot.model.burnBootByLib;

public enum BootromStep {
    
    /**
     * 预留状态
     */
    RESERVED,
    
    /**
     * 打开串口
     */
    OPEN_SERIAL_COM,
    
    /**
     * 发送发送依据标识符
     */
    SEND_TYPE_FRAME,
    
    /**
     * 发送头数据
     */
    SEND_HEAD_DATA,
    
    /**
     * 发送辅助代码
     */
    SEND_AUX_CODE,
    
    /**
     * 发送参数区
     */
    SEND_PARAM_AREA,
    
    /**
     * 发送BOARD区
     */
    SEND_BOARD_FRAME,
    
    /**
     * 发送boot image
     */
    SEND_BOOT_IMAGE,
    
    /**
     * 等待burnboot运行起来
     */
    WAIT_BOOT_RUN
    
}
