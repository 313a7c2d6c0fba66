/*
 * Offers four fixed entries that set the trigger level of one SmLogicalBool: HIGH, LOW, rising
 * edge and falling edge, in that menu order. Each entry writes the matching SmLogicalBool constant
 * through setType when chosen.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.statemachine.SmLogicalBool;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class LogicalSetLevelContributionItem extends ContributionItem {
  private final SmLogicalBool selection;

  public LogicalSetLevelContributionItem(SmLogicalBool selection) {
    this.selection = selection;
  }



  // Level types: 0 = LOW, 1 = HIGH, 2 = rising edge, 3 = falling edge
  public void fill(Menu menu, int index) {
    {
      // Each entry sits in its own block so the local name item can be reused. Entries are
      // appended in order, since index is not used.
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText("HIGH");
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // The choice is applied straight to the model object rather than wrapped in a command.
          selection.setType(SmLogicalBool.HIGH);
        }
      });

    }

    {
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText("LOW");
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          selection.setType(SmLogicalBool.LOW);
        }
      });

    }
    {
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText("Rising edge");
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          selection.setType(SmLogicalBool.RISING_EDGE);
        }
      });

    }
    {
      final MenuItem item = new MenuItem(menu, SWT.NONE);
      item.setText("Falling edge");
      item.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          selection.setType(SmLogicalBool.FALLING_EDGE);
        }
      });

    }
  }

  public boolean isDynamic() {
    // Being dynamic, JFace calls fill whenever the menu is shown, so the four entries are created
    // afresh each time.
    return true;
  }
}
