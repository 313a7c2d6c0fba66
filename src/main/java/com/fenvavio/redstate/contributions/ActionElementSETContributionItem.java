/*
 * Fills a context menu with SET entries for the current state machine's outputs. Boolean variables
 * get a plain SET, while variables get SET_VARIABLE with the placeholder text "(enter value)" as
 * the initial value.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.ActionView.ActionListView;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.swt.widgets.Menu;

public class ActionElementSETContributionItem extends
		ActionElementContributionItem {

	public ActionElementSETContributionItem(ActionListView view) {
		super(view);
	}

	@Override
	public void fill(Menu menu, int index) {
		SmAction action = (SmAction) view.getDetailView().getInput();
		// With no state machine loaded there is nothing to offer.
		if (StateMachineManager.getInstance().getStateMachine() == null)
			return;
		for (SmOutput output : StateMachineManager.getInstance()
				.getStateMachine().getOutputs()) {
			// output type 0 -> operation 1, output type 1 -> operation 3 with a value
			if (output.getType() == SmIO.VAR_BOOLEAN)
				addActionElementMenuItem(menu, SmActionElement.SET,
						output, null, action);
			// This is not an else, but an output has a single type, so at most one entry is added
			// per output.
			if (output.getType() == SmIO.VARIABLE)
				addActionElementMenuItem(menu, SmActionElement.SET_VARIABLE,
						output, "(enter value)", action);
		}
	}
}
