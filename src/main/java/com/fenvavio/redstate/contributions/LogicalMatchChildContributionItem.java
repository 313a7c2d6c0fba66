/*
 * Builds a context menu that offers replacement signals for one child of a logical match. Each IO
 * from the given list that the specification accepts for that child becomes an entry. Choosing an
 * entry swaps the child for a new SmLogicalMatchChild built on that IO under the same parent.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.SignalView.SignalView;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class LogicalMatchChildContributionItem extends ContributionItem {
  final SmLogicalMatchChild child;
  List<SmIO> smIO;
  final SmLogicalMatch parent;

  public LogicalMatchChildContributionItem(SignalView view, SmLogicalMatchChild child, List<SmIO> smIO) {
    this.child = child;
    this.smIO = smIO;
    // The child's parent must be an SmLogicalMatch, or this cast throws when the item is created.
    this.parent = (SmLogicalMatch) child.getParent();
  }

  @Override
  public void fill(Menu menu, int index) {
    // No state machine loaded.
    if (StateMachineManager.getInstance().getStateMachine() == null) {
      return;
    }

    for (final SmIO currentIO : smIO) {
      // The list is the one passed to the constructor, not a copy, so the entries reflect its
      // contents each time the menu is filled.
      if (!StateMachineManager.getInstance().getStateMachine().getSpec().validMatchIO(currentIO, child)) {
        continue;
      }
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText(currentIO.getName());
      item.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
          parent.replaceChild(child, new SmLogicalMatchChild(currentIO, parent));
        }
      });
      item.setEnabled(true);
    }
  }

  public boolean isDynamic() {
    return true;
  }
}
