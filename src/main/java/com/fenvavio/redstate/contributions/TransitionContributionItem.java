/*
 * Builds the context menu for one transition, with cascades placed at positions 0, 1 and 2. "Set
 * Signal" lists every signal of the transition's state machine, "Add action" groups outputs under
 * each operation the spec allows, and "delete action element" lists the elements of the
 * transition's existing action. The selection handlers change the transition and its action
 * directly. When the transition has no action yet, adding an element first creates a new action,
 * registers it with the machine and attaches it to the transition.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.Transition;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class TransitionContributionItem extends ContributionItem {

	Transition transition = null;

	public TransitionContributionItem(Transition transition) {
		this.transition = transition;

	}

	@Override
	public void fill(Menu menu, int index) {
		// A transition without a state machine or spec gets no entries, because every submenu
		// needs both.
		if (this.transition == null || this.transition.getStateMachine() == null
				|| this.transition.getStateMachine().getSpec() == null)
			return;
		setSignal(menu, 0);
		addActionElement(menu, 1);
		deleteActionElement(menu, 2);
	}

	private void setSignal(Menu menu, int index) {
		// The current signal is read once, before the loop, so that the entry matching it can be
		// disabled.
		SmSignal signal = transition.getSignal();
		StringBuffer sb;
		Menu smenu = new Menu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE, index);
		menuItem.setText("Set Signal");
		menuItem.setMenu(smenu);
		for (final SmSignal sig : transition.getStateMachine().getSignals()) {
			menuItem = new MenuItem(smenu, SWT.PUSH);

			sb = new StringBuffer(sig.getName());
			sb.append(" : ");
			// A signal whose logic is null or an SmLogicalNull is shown as, for example, "start :
			// (no test set)".
			if (sig.getLogic() == null || sig.getLogic() instanceof SmLogicalNull) {
				sb.append("(no test set)");
			} else
				sb.append(sig.getLogic().getDescription());
			menuItem.setText(sb.toString());

			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					transition.setSignal(sig);
				}
			});
			// disable if signal is current signal
			if (sig == signal) menuItem.setEnabled(false);
		}
	}

	private void addActionElement(Menu menu, int index) {
		Menu smenu = new Menu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE, index);
		menuItem.setText("Add action");
		menuItem.setMenu(smenu);

		// arguments: title, action operation, output type, value
		addActionElementSET(smenu);
		// CLEAR and TOGGLE list only boolean outputs, CAPTURE only outputs of type CAPTURE, and
		// CALL only FUNCTION outputs; every one of these elements gets a null value.
		addActionElementBINARY(smenu, "CLEAR", SmActionElement.CLEAR, SmIO.VAR_BOOLEAN, null);
		addActionElementBINARY(smenu, "TOGGLE", SmActionElement.TOGGLE, SmIO.VAR_BOOLEAN, null);
		addActionElementBINARY(smenu, "CAPTURE", SmActionElement.CAPTURE, SmIO.CAPTURE, null);
		addActionElementBINARY(smenu, "CALL", SmActionElement.CALL, SmIO.FUNCTION, null);
	}

	private void deleteActionElement(Menu menu, int index) {
		// Without an action, or with an action that has no elements, the delete cascade is left
		// out.
		if (transition.getAction() == null
				|| transition.getAction().getElements().size() == 0)
			return;
		// Captured when the menu is filled, so each click removes its element from this action.
		final SmAction currentAction = transition.getAction();
		Menu smenu = new Menu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE, index);
		menuItem.setText("delete action element");
		menuItem.setMenu(smenu);
		for (final SmActionElement actEl : transition.getAction().getElements()) {
			menuItem = new MenuItem(smenu, SWT.PUSH);
			menuItem.setText(actEl.getName());
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					currentAction.removeElement(actEl);
				}
			});
		}
	}

	/**
	 * Builds one SET cascade that can mix two kinds of output. When SET is valid, each boolean
	 * output gets a SET element with a null value. When SET_VARIABLE is valid, each VARIABLE
	 * output gets an element with the placeholder value "(enter value)". Any other output is
	 * skipped. For example, if only SET is valid, VARIABLE outputs do not appear.
	 */
	private void addActionElementSET(Menu menu) {
		// operation 1 sets a binary output, operation 3 a logical one
		boolean operationSETOutputBINARY = transition.getStateMachine().getSpec()
				.isActionValid(SmActionElement.SET);
		boolean operationSETOutputLOGICAL = transition.getStateMachine().getSpec()
				.isActionValid(SmActionElement.SET_VARIABLE);
		if (operationSETOutputBINARY == false && operationSETOutputLOGICAL == false)
			return;
		// Read when the menu is filled; a null here means the first click must create the action.
		final SmAction currentAct = transition.getAction();
		Menu smenu = null;
		if (operationSETOutputBINARY || operationSETOutputLOGICAL) {
			smenu = new Menu(menu);
			MenuItem sitem = new MenuItem(menu, SWT.CASCADE);
			sitem.setText("SET");
			sitem.setMenu(smenu);
		}
		MenuItem menuItem;
		for (final SmOutput output : transition.getStateMachine().getOutputs()) {
			final int operation;
			final String value;
			int outputType = output.getType();
			if (operationSETOutputBINARY && outputType == SmIO.VAR_BOOLEAN) {
				operation = SmActionElement.SET;
				value = null;
			} else if (operationSETOutputLOGICAL && outputType == SmIO.VARIABLE) {
				operation = SmActionElement.SET_VARIABLE;
				value = "(enter value)";
			} else continue;

			menuItem = new MenuItem(smenu, SWT.PUSH);
			menuItem.setText(output.getName());
			menuItem.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					SmAction act;
					// The new action is named by getNextActionName and gets an empty third
					// argument. It is added to the machine and set on the transition before the
					// element is appended to it.
					if (currentAct == null) {
						act = new SmAction(transition.getStateMachine(), transition
								.getStateMachine().getNextActionName(), "");
						transition.getStateMachine().addAction(act);
						transition.setAction(act);
					} else act = currentAct;
					SmActionElement ac = new SmActionElement(operation, output, value, act);
					act.addElement(ac);
				}
			});
		}
	}

	private void addActionElementBINARY(Menu menu, String title,
			final int operation, final int outputType, final String value) {
		// When the spec rejects the operation, its whole cascade is left out.
		if (transition.getStateMachine().getSpec().isActionValid(operation) == false)
			return;
		final SmAction currentAct = transition.getAction();
		// The cascade is still created when no output has the matching type, in which case its
		// submenu stays empty.
		Menu smenu = new Menu(menu);
		MenuItem sitem = new MenuItem(menu, SWT.CASCADE);
		sitem.setText(title);
		sitem.setMenu(smenu);
		MenuItem menuItem;
		for (final SmOutput output : transition.getStateMachine().getOutputs()) {
			if (output.getType() != outputType) continue;
			menuItem = new MenuItem(smenu, SWT.PUSH);
			menuItem.setText(output.getName());
			menuItem.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					SmAction act;
					if (currentAct == null) {
						act = new SmAction(transition.getStateMachine(), transition
								.getStateMachine().getNextActionName(), "");
						transition.getStateMachine().addAction(act);
						transition.setAction(act);
					} else act = currentAct;
					SmActionElement ac = new SmActionElement(operation, output, value, act);
					act.addElement(ac);
				}
			});
		}
	}

	@Override
	public boolean isDynamic() {
		// Dynamic, so the menu is rebuilt from the transition's current signal and action each
		// time it is shown.
		return true;
	}
}
