/*
 * Fills a context menu with one entry for each boolean-variable output of the current state
 * machine. Selecting an entry adds a CLEAR element to the SmAction shown in the view's detail
 * pane.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.ActionView.ActionListView;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.swt.widgets.Menu;

public class ActionElementCLEARContributionItem extends
		ActionElementContributionItem {

	public ActionElementCLEARContributionItem(ActionListView view) {
		super(view);
	}

	@Override
	public void fill(Menu menu, int index) {
		SmAction action = (SmAction) view.getDetailView().getInput();
		// This expects a loaded state machine, because getOutputs is called on it directly;
		// outputs of any other type get no entry.
		for (SmOutput output : StateMachineManager.getInstance()
				.getStateMachine().getOutputs()) {
			// output type 0 -> action element operation 0
			if (output.getType() == SmIO.VAR_BOOLEAN)
				addActionElementMenuItem(menu, SmActionElement.CLEAR,
						output, null, action);
		}
	}
}
