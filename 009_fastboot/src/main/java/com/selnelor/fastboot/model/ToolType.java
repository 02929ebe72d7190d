/*
 * Run mode; LocalConfig treats Cmdline specially and everything else as Composite.
 */
package com.selnelor.fastboot.model;

public enum ToolType {
    Composite,
    Cmdline,
    
}
