package com.fenvavio.redstate;

import com.fenvavio.redstate.factory.StateFactory;
import com.fenvavio.redstate.factory.TransitionFactory;

import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.SelectionToolEntry;

public class GraphPalette extends PaletteRoot {
	
	PaletteGroup group;

	/**
	 * Create the palette.
	 */
	public GraphPalette() {
		// addGroup must run first, because every other add method puts its entry into group, which
		// is null until this call.
		addGroup();
		addSelectionTool();
		addSeparator();
		addStateTool();
		addSeparator();
		addTransitionTool();
	}

	/**
	 * Add the group.
	 */
	private void addGroup() {
		group = new PaletteGroup("Graph Controls");
		add(group);
	}

	/**
	 * Add the selection tool to the group.
	 */
	private void addSelectionTool() {
		SelectionToolEntry entry = new SelectionToolEntry();
		entry.setId("com.fenvavio.redstate.ui.palette.selection");
		group.add(entry);
		// The selection tool is the palette's default entry, so it is the active tool whenever no
		// other tool is chosen.
		setDefaultEntry(entry);
	}

	/**
	 * Add a separator to the group.
	 */
	private void addSeparator() {
		PaletteSeparator separator = new PaletteSeparator();
		separator.setId("com.fenvavio.redstate.ui.palette.separator");
		group.add(separator);
	}

	/** 
	 * Add the State create-tool to the palette group.
	 */
	private void addStateTool() {
		// The factory supplies each new state object. Both icons are null, so the entry shows only
		// its label.
		CreationToolEntry entry = new CreationToolEntry("State", "Creates a new state.", new StateFactory(), null, null);
		entry.setId("com.fenvavio.redstate.ui.palette.state");
		group.add(entry);
	}

	/**
	 * Add the Transition connection-tool to the palette group.
	 */
	private void addTransitionTool() {
		// The factory supplies each new transition object. Like the state tool, this entry has no
		// icons.
		ConnectionCreationToolEntry entry = new ConnectionCreationToolEntry("Transition", "Creates a new state transition.", new TransitionFactory(), null, null);
		entry.setId("com.fenvavio.redstate.ui.palette.transition");
		group.add(entry);
	}
}
