package com.selnelor.fastboot.model.define;

/**
 * checkerboard checker.
 *
 */
public interface ICheckerBoard extends IBurner, ICheckable {

}
