package com.obvelin.selnelor.platform.rcp.internal;

import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Configures the action bars of the standard window.
 */
public class StandardActionBarAdvisor extends MainActionBarAdvisor {
	
    /**
     * Adds no behaviour of its own; all menus and actions come from MainActionBarAdvisor.
     */
    public StandardActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }
}
