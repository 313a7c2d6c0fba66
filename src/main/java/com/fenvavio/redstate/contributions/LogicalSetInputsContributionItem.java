/*
 * Builds a context menu listing the state machine's inputs that the specification accepts for the
 * given SmLogical. Selecting one runs LogicalSetInput with a context snapshot taken from the
 * signal view's handler service. The list is rebuilt on every show, so it follows the machine's
 * current inputs.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.SignalView.SignalView;
import com.fenvavio.redstate.handlers.LogicalSetInput;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmLogical;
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

public class LogicalSetInputsContributionItem extends ContributionItem {
  private final SignalView view;
  SmLogical child;

  public LogicalSetInputsContributionItem(SignalView view, SmLogical child) {
    this.view = view;
    this.child = child;
  }

  @Override
  public void fill(Menu menu, int index) {
    if (StateMachineManager.getInstance().getStateMachine() == null) {
      return;
    }
    for (final SmInput currentInput : StateMachineManager.getInstance().getStateMachine().getInputs()) {
      // The child is used only for this filter; the handler call below receives just the event and
      // the chosen input.
      if (!StateMachineManager.getInstance().getStateMachine().getSpec().validSignalIO(currentInput, child)) {
        continue;
      }
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText(currentInput.getName());
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          IHandlerService srv = (IHandlerService) view.getViewSite().getService(IHandlerService.class);
          IEvaluationContext ctx = srv.createContextSnapshot(true);
          // The event has no command, an empty parameter map and no trigger. Only the evaluation
          // context snapshot, taken from the view site's handler service at click time, goes to
          // the handler.
          ExecutionEvent exe = new ExecutionEvent(null, Collections.EMPTY_MAP, null, ctx);
          LogicalSetInput.doSetInput(exe, currentInput);
        }
      });

      item.setEnabled(true);
    }
  }

  @Override
  public boolean isDynamic() {
    return true;
  }
}
