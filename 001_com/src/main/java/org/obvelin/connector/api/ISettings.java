/*
 * The common settings contract: a timeout value and a one-line text summary.
 */
package org.obvelin.connector.api;

public interface ISettings {

    public int getTimeout();

    public String getSummary();

}
