/*
 * Edits a transition's target state through a combo box of state names from the
 * StateMachineManager singleton. getValue gives the item index of the current target, or -1 when
 * there is none. setValue takes the combo text, creates and registers a State if no state has that
 * name, and then redraws just the edited row.
 */
package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.CCombo;

public class NextStateEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private ComboBoxCellEditor cellEditor;

	public NextStateEditingSupport(TableViewer viewer) {
		super(viewer);
		this.viewer = viewer;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if(cellEditor == null){
			cellEditor = new ComboBoxCellEditor(viewer.getTable(), StateMachineManager.getInstance().getStateNames(), 0);
		}
		cellEditor.setItems(StateMachineManager.getInstance().getStateNames());
		return cellEditor;				
	}

	@Override
	protected Object getValue(Object element) {
		Transition t = (Transition) element;
		if(t.getTarget() == null)
			return -1;
		String name = t.getTarget().getName();
		String[] stateNames = StateMachineManager.getInstance().getStateNames();
		int i;
		// Checks indices from the last one down to 1, and index 0 is returned both for a match
		// there and for no match at all.
		for( i = stateNames.length-1; !name.equals(stateNames[i]) && i>0; i--){}
		return new Integer(i);
	}

	@Override
	protected void setValue(Object element, Object value) {
		Transition t = (Transition) element;
		String text = ((CCombo)cellEditor.getControl()).getText(); 
		if(!text.isEmpty()) {
			if(StateMachineManager.getInstance().getStateMachine().getStateByName(text)==null){
				State state = new State();
				state.setName(text);
				StateMachineManager.getInstance().getStateMachine().addState(state);
				
			}
			// The state is looked up again after adding, so the transition gets the state now
			// stored in the machine.
			State state = StateMachineManager.getInstance().getStateMachine().getStateByName(text);
			if(t.getTarget() != state)
				t.setTarget(state);
		}
		viewer.update(element, null);
	}
}
