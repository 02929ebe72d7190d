/*
 * Empty marker interface that declares no methods or constants.
 */
package com.selnelor.fastboot.model.define;

public interface IConfig {

}
