/*
 * Empty class with no fields or methods, so it adds no behaviour.
 */
package com.obvelin.selnelor.platform.core;

public class ExtensionUtils {
}
