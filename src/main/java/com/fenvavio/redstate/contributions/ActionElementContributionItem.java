/*
 * Base for the dynamic context-menu items of the action list view. Subclasses choose outputs in
 * fill and call addActionElementMenuItem, which builds one menu entry per output. On selection,
 * that entry hands its operation, output, value and parent action to ActionAddElement.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.ActionView.ActionListView;
import com.fenvavio.redstate.handlers.ActionAddElement;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmOutput;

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

/**
 * Base class that provides the implementation to add a list of outputs to a context menu attached to an ActionListView.
 */
public class ActionElementContributionItem extends ContributionItem {
  protected final ActionListView view;
  protected MenuItem menuItem;

  public ActionElementContributionItem(ActionListView view) {
    this.view = view;
  }

  public boolean isDynamic() {
    // Being dynamic, JFace calls fill again each time the menu is shown, so the entries follow the
    // current outputs.
    return true;
  }

  protected void addActionElementMenuItem(Menu menu, final int operation, final SmOutput output,
      final String value, final SmAction parent) {
    MenuItem item = new MenuItem(menu, SWT.NONE);
    item.setText(output.getName());
    item.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        IHandlerService srv =
            (IHandlerService) view.getViewSite().getService(IHandlerService.class);
        // The event carries a snapshot of the handler service's current evaluation context, with
        // no command, an empty parameter map and no trigger. The static handler method reads
        // workbench state from that snapshot.
        IEvaluationContext ctx = srv.createContextSnapshot(true);
        ExecutionEvent exe = new ExecutionEvent(null, Collections.EMPTY_MAP, null, ctx);
        ActionAddElement.doAddActionElement(exe, operation, output, value, parent);
      }
    });
    item.setEnabled(true);
  }
}
