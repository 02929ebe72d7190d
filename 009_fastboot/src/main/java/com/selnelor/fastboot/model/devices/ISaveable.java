package com.selnelor.fastboot.model.devices;

/**
 * Implemented by classes which represent workbench parts (or other UI elements)
 * that can have their state saved when the user requests that the part be
 * saved.
 */
public interface ISaveable {

    /**
     * The isBurning flag tells the prompt whether a burn is running.
     */
    public int promptToSave(boolean isBurning);

}
