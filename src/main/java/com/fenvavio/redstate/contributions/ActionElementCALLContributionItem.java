/*
 * Fills a context menu with one entry for each function-type output of the loaded state machine.
 * Choosing an entry adds a CALL element to the action shown in the view's detail pane.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.ActionView.ActionListView;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.swt.widgets.Menu;

public class ActionElementCALLContributionItem extends
		ActionElementContributionItem {

	public ActionElementCALLContributionItem(ActionListView view) {
		super(view);
	}

	@Override
	public void fill(Menu menu, int index) {
		// The detail view's input must be an SmAction, or this cast throws.
		SmAction action = (SmAction) view.getDetailView().getInput();
		// With no state machine loaded there is nothing to offer.
		if (StateMachineManager.getInstance().getStateMachine() == null)
			return;
		// Each matching output goes through the shared helper with no value attached.
		for (SmOutput output : StateMachineManager.getInstance()
				.getStateMachine().getOutputs()) {
			// output type 2 -> action element operation 2
			if (output.getType() == SmIO.FUNCTION)
				addActionElementMenuItem(menu, SmActionElement.CALL,
						output, null, action);
		}
	}
}
