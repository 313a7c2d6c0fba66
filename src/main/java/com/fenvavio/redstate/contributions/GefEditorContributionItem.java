/*
 * Adds editor context-menu entries that depend on the kind of specification attached to the state
 * machine. Both SmSoftware and SmSCTv1 get code generation, SmSoftware alone gets an
 * action-template generator, and SmSCTv1 alone gets a Unified/Split timer submenu. fill adds
 * nothing when there is no machine or no specification. Entries are inserted at fixed indexes at
 * the top of the menu, and each generator runs its handler directly with a null event, logging and
 * reporting any ExecutionException.
 */
package com.fenvavio.redstate.contributions;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.handlers.GenerateActionCTemplate;
import com.fenvavio.redstate.handlers.GenerateCfiles;
import com.fenvavio.redstate.handlers.GenerateSCTfile;
import com.fenvavio.redstate.statemachine.StateMachine;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class GefEditorContributionItem extends ContributionItem {

	StateMachine stateMachine;

	public GefEditorContributionItem(StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public void fill(Menu menu, int index) {
		/* Empty stateMachine view or no SMSpecification created */
		if (stateMachine == null || stateMachine.getSpec() == null)
			return;

		// timerMode runs first, so for SmSCTv1 the Timer config submenu inserted at index 0 is
		// pushed to index 1 when Generate Code is then inserted at index 0.
		timerMode(menu);
		generateCode(menu);
	}

	// generate menu item
	private void generateCode(final Menu menu) {
		SmSpecification spec = stateMachine.getSpec();
		AbstractHandler generateMenuCmd = null;
		AbstractHandler templateMenuCmd = null;
		// TODO: put this in the spec?
		if (spec instanceof SmSoftware) {
			generateMenuCmd = new GenerateCfiles();
			templateMenuCmd = new GenerateActionCTemplate();
		} else if (spec instanceof SmSCTv1) {
			generateMenuCmd = new GenerateSCTfile();
		}

		if (generateMenuCmd != null) {
			final AbstractHandler cmd = generateMenuCmd;
			MenuItem item = new MenuItem(menu, SWT.PUSH, 0);
			item.setText("Generate Code");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						cmd.execute(null);
					} catch (ExecutionException ex) {
						String msg = "Problem generating code";
						RedStateLog.logError(msg, ex);
						MessageDialog.openError(null, "State machine", msg);
					}
				}
			});
		}

		if (templateMenuCmd != null) {
			final AbstractHandler cmd = templateMenuCmd;
			// Index 1 places the template entry right after Generate Code. Only SmSoftware reaches
			// this point, and it has no timer submenu.
			MenuItem item = new MenuItem(menu, SWT.PUSH, 1);
			item.setText("Generate Action template");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					try {
						cmd.execute(null);
					} catch (ExecutionException ex) {
						String msg = "Problem generating action template code";
						RedStateLog.logError(msg, ex);
						MessageDialog.openError(null, "State machine", msg);
					}
				}
			});
		}
	}

	private void timerMode(Menu menu) {
		SmSpecification spec = stateMachine.getSpec();
		if (spec instanceof SmSoftware) {
			return;
		}

		if (spec instanceof SmSCTv1) {
			// Timer configuration submenu
			MenuItem item = new MenuItem(menu, SWT.CASCADE, 0);
			item.setText("Timer config");
			Menu child_menu = new Menu(menu);
			item.setMenu(child_menu);

			MenuItem uTimer = new MenuItem(child_menu, SWT.CHECK, 0);
			uTimer.setText("Unified");
			// Only the mode not currently in use gets a listener, so picking it switches the
			// spec's timer setting, while picking the checked mode changes nothing in the spec.
			if (((SmSCTv1) spec).isTimerUnified()) {
				uTimer.setSelection(true);
			} else {
				uTimer.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						((SmSCTv1) spec).setTimerUnified(true);
					}
				});

			}
			MenuItem sTimer = new MenuItem(child_menu, SWT.CHECK, 1);
			sTimer.setText("Split");
			if (!((SmSCTv1) spec).isTimerUnified()) {
				sTimer.setSelection(true);
			} else {
				sTimer.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						((SmSCTv1) spec).setTimerUnified(false);
					}
				});
			}
		}
	}
}
