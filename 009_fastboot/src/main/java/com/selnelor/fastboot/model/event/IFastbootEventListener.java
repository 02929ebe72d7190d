package com.selnelor.fastboot.model.event;

import com.selnelor.fastboot.model.PartitionItem;

import java.util.List;

/**
 * Listener for fastboot event
 */
public interface IFastbootEventListener {
    /**
     * process start to run
     */
    void started(FastbootEvent event);

    /**
     * process finished normal
     */
    void finished(FastbootEvent event);

    /**
     * partition index that is processing at this moment
     */
    void hightLight(List<PartitionItem> list);

    /**
     * Current total length of processed data
     */
    void updateLength(long totalLength);
}
