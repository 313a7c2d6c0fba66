/*
 * Builds a menu entry that lists each output of the current state machine that the spec accepts
 * for one logical element. Choosing an output runs LogicalSetOutput.doSetOutput with that output,
 * inside an ExecutionEvent that carries a snapshot of the view's handler context. Nothing is added
 * when no state machine is loaded.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.SignalView.SignalView;
import com.fenvavio.redstate.handlers.LogicalSetOutput;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.handlers.IHandlerService;

public class LogicalSetOutputsContributionItem extends ContributionItem {

	private final SignalView view;
	/**
	 * Logical element that every output is checked against through validSignalIO; outputs it
	 * rejects get no menu entry.
	 */
	SmLogical child = null;

	public LogicalSetOutputsContributionItem(SignalView view, SmLogical child) {
		this.view = view;
		this.child = child;
	}

	@Override
	public void fill(Menu menu, int index) {
		// With no loaded state machine the menu gets no entries at all.
		if (StateMachineManager.getInstance().getStateMachine() == null) return;
		for (final SmOutput currentOutput : StateMachineManager.getInstance()
				.getStateMachine().getOutputs()) {
			if (!StateMachineManager.getInstance().getStateMachine().getSpec()
					.validSignalIO(currentOutput, this.child)) continue;
			MenuItem menuItem = new MenuItem(menu, SWT.NULL);
			menuItem.setText(currentOutput.getName());
			menuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The handler service is looked up when the entry is clicked, not when the
					// menu is filled, so the context snapshot reflects the state at selection
					// time.
					IHandlerService handlerSrv = (IHandlerService) view.getViewSite().getService(IHandlerService.class);
					final IEvaluationContext contextSnap = handlerSrv.createContextSnapshot(true);

					// The event has no command and no trigger, so the handler can only read its
					// variables from the context snapshot.
					ExecutionEvent ee = new ExecutionEvent(null, Collections.EMPTY_MAP,
							null, contextSnap);
					LogicalSetOutput.doSetOutput(ee, currentOutput);
				}
			});
			menuItem.setEnabled(true);
		}
	}

	@Override
	public boolean isDynamic() {
		// Returning true makes the JFace menu manager call fill again each time the menu is shown,
		// so the list follows changes to the outputs.
		return true;
	}
}
