/*
 * Edits a transition's signal through a combo box of the signal names from the StateMachineManager
 * singleton. The editor is built once and its items are reloaded on each edit, and getValue turns
 * the signal into an item index, or -1 when there is none. setValue takes the combo text,
 * registers a new SmSignal bound to the current state machine if the name is unknown, and clears
 * the signal on empty text.
 */
package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.CCombo;

public class SignalEditingSupport extends EditingSupport {

	private final TableViewer viewer;
	private ComboBoxCellEditor cellEditor;

	public SignalEditingSupport(TableViewer viewer) {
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
			cellEditor = new ComboBoxCellEditor(viewer.getTable(), StateMachineManager.getInstance().getSignalNames(), 0);
		}
		cellEditor.setItems(StateMachineManager.getInstance().getSignalNames());
		return cellEditor;				
	}

	@Override
	protected Object getValue(Object element) {
		Transition t = (Transition) element;
		if(t.getSignal()!=null){
			String name = t.getSignal().getName();
			String[] signalNames = StateMachineManager.getInstance().getSignalNames();
			int i;
			// For {x, y} and name x, i starts at 1, fails the match, drops to 0 and stops there.
			for( i = signalNames.length-1; !name.equals(signalNames[i]) && i>0; i--){}
			return new Integer(i);
		}
		return -1;
	}

	@Override
	protected void setValue(Object element, Object value) {
		Transition t = (Transition) element;
		String text = ((CCombo)cellEditor.getControl()).getText();
		if(!text.isEmpty()) {								
			if(StateMachineManager.getInstance().getStateMachine().getSignalByName(text) == null)
			{
				SmSignal signal = new SmSignal(StateMachineManager.getInstance().getStateMachine());
				signal.setName(text);
				StateMachineManager.getInstance().getStateMachine().addSignal(signal);
			}
			SmSignal signal = StateMachineManager.getInstance().getStateMachine().getSignalByName(text);
			// The signal is set only when it differs, so reselecting the same signal leaves the
			// transition untouched.
			if(t.getSignal() != signal)
				t.setSignal(signal);				
		}else if(t.getSignal() != null){
			t.setSignal(null);
		}
		// Redraws only the edited row.
		viewer.update(element, null);
	}
}
