/*
 * Edits a transition's action through a combo box of the action names held by the
 * StateMachineManager singleton. getValue maps the current action to an item index, and setValue
 * reads the combo text back, adding a new action to the state machine when the name is unknown.
 * setValue reads the editor made by getCellEditor, so that call must come first.
 */
package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.CCombo;

public class ActionEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private ComboBoxCellEditor cellEditor;
	

	public ActionEditingSupport(TableViewer viewer) {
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
			cellEditor = new ComboBoxCellEditor(viewer.getTable(), StateMachineManager.getInstance().getActionNames(), 0);
		}
		// The items are reloaded on each edit so that actions added by earlier edits appear.
		cellEditor.setItems(StateMachineManager.getInstance().getActionNames());
		return cellEditor;				
	}

	@Override
	protected Object getValue(Object element) {
		Transition t = (Transition) element;
		if(t.getAction()!=null){
			String name = t.getAction().getName();
			String[] actionNames = StateMachineManager.getInstance().getActionNames();
			int i;
			// Searches down from the end and stops at 0 even without a match, so an unknown name
			// shows item 0; for {a, b, c} and name b, i goes 2 and then stops at 1.
			for( i = actionNames.length-1; !name.equals(actionNames[i]) && i>0; i--){}
			return new Integer(i);
		}
		return -1;
	}

	@Override
	protected void setValue(Object element, Object value) {
		Transition t = (Transition) element;
		// The value argument is ignored, and the combo text is used instead, so a freely typed
		// name is accepted.
		String text = ((CCombo)cellEditor.getControl()).getText();
		if(!text.isEmpty()) {						
			if(StateMachineManager.getInstance().getStateMachine().getActionByName(text) == null)
			{
				SmAction action = new SmAction(StateMachineManager.getInstance().getStateMachine());
				action.setName(text);
				StateMachineManager.getInstance().getStateMachine().addAction(action);
			}
			SmAction action = StateMachineManager.getInstance().getStateMachine().getActionByName(text);
			if(t.getAction() != action)
				t.setAction(action);				
		}else if(t.getAction() != null){
			// Empty text detaches the action from the transition.
			t.setAction(null);
		}
		viewer.update(element, null);
	}
}
