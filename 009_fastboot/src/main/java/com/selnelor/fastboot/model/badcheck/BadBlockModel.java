/*
 * Holds what the bad-block views draw: block size in bytes (default 524288), chip size (default 0)
 * and bad addresses, whose array is copied on every get and set.
 */
package com.selnelor.fastboot.model.badcheck;

public class BadBlockModel {
    private int block = 512*1024;
    private double chip = 0;
    private long [] badAddress = new long[0];
    
    public int getBlock() {
        return block;
    }
    public void setBlock(int block) {
        this.block = block;
    }
    public double getChip() {
        return chip;
    }
    public void setChip(double chip) {
        this.chip = chip;
    }
    public long[] getBadAddress() {
        return badAddress.clone();
    }
    public void setBadAddress(long[] badAddress) {
        this.badAddress = badAddress.clone();
    }
}
