/*
 * Supplies a table viewer's rows: the transitions of the state machine the manager currently
 * holds, then one empty transition used as the entry row. With no machine loaded there are no rows
 * at all. The viewer's input argument is never read; the manager is asked afresh on every call.
 */
package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class StateTableContentProvider implements IStructuredContentProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object parent) {

		// With no state machine loaded, the table is empty and has no entry row either.
		if (StateMachineManager.getInstance().getStateMachine() != null) {
			List<Transition> transList = StateMachineManager.getInstance()
					.getStateMachine().getTransitions();

			/*
			 * Add an empty transition as the row for new entries in the table
			 */
			transList.add(new Transition(null, null, null, null,
					StateMachineManager.getInstance().getStateMachine()));
			// The blank transition is the last array element, but the viewer's sorter sets the
			// order in which rows are shown.
			return transList.toArray();

		} else {
			return new Object[0];
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
