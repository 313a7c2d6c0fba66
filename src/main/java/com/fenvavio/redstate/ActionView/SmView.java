package com.fenvavio.redstate.ActionView;

import org.eclipse.jface.viewers.TableViewer;

/**
 * Lets callers reach the table behind an input or output view.
 */
public interface SmView {

    /**
     * Gets the viewer for this part
     * @return the viewer for this part
     */
    public TableViewer getView(); 	
}
