/*
 * Contract for fixed-size layouts that fill their fields from an int array and flatten back.
 */
package com.selnelor.fastboot.model.struct;

/**
 * 结构
 * 
 */
public interface IStruct {
    boolean build(int[] itemData);

    int[] getData();
}
