/*
 * A one-method callback that is handed an ISettings object when its editor reports a change.
 */
package org.obvelin.connector.api;

public interface IModifiedListener {

    void modified(ISettings settings);

}
