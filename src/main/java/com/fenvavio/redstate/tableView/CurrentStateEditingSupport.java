/*
 * Edits a transition's source state through a combo box of the state names from the
 * StateMachineManager singleton, using the same lazy editor and index lookup as the other column
 * editors. setValue reads the combo text, adds a new State when the name is unknown, and then
 * redraws the whole table.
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

public class CurrentStateEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private ComboBoxCellEditor cellEditor;

	public CurrentStateEditingSupport(TableViewer viewer) {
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
		// The items are reloaded each time so that states created by any column's edit are listed.
		cellEditor.setItems(StateMachineManager.getInstance().getStateNames());
		return cellEditor;				
	}

	@Override
	protected Object getValue(Object element) {
		Transition t = (Transition) element;
		if(t.getSource()==null)
			return -1;
		String name = t.getSource().getName();
		String[] stateNames = StateMachineManager.getInstance().getStateNames();
		int i;
		// With no match the loop ends at 0, so an unknown source name displays the first state.
		for( i = stateNames.length-1; !name.equals(stateNames[i]) && i>0; i--){}
		return new Integer(i);
	}

	@Override
	protected void setValue(Object element, Object value) {
		Transition t = (Transition) element;
		String text = ((CCombo)cellEditor.getControl()).getText();                               
		// Empty text leaves the source unchanged, because nothing clears it here.
		if(!text.isEmpty()) {												
			if(StateMachineManager.getInstance().getStateMachine().getStateByName(text) == null){
				State state = new State();
				state.setName(text);
				StateMachineManager.getInstance().getStateMachine().addState(state);
			}
			State state = StateMachineManager.getInstance().getStateMachine().getStateByName(text);
			if(t.getSource() != state)
				t.setSource(state);			
		}			
		// Refreshes every row, not only the edited one.
		viewer.refresh();
	}

	
}
