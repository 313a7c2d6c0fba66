/*
 * Drives the actions view through a view harness rule, on machines made current with harness.use:
 * one loaded from motor.rsm in a temporary folder, and a generated SCT machine. Handlers run with
 * events built for the view, and new names are typed into the active cell editor. The tables and
 * the detail context menu are read back as text rows and item labels. The second test opens the
 * view with no machine current.
 */
package com.fenvavio.redstate.ActionView;

import static com.fenvavio.redstate.ViewHarness.choose;
import static com.fenvavio.redstate.ViewHarness.event;
import static com.fenvavio.redstate.ViewHarness.rows;
import static com.fenvavio.redstate.ViewHarness.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.handlers.AddAction;
import com.fenvavio.redstate.handlers.OutputAdd;
import com.fenvavio.redstate.handlers.Rename;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/** The actions view on the current machine: the list of actions and the elements of the selected one. */
public class ActionListViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	private StateMachine sm;
	private ActionListView view;

	private void select(String action) {
		view.getView().setSelection(new StructuredSelection(sm.getActionByName(action)));
	}

	@Test
	public void addRenameAndFillActions() throws Exception {
		sm = harness.use(TestSupport.load("motor.rsm", folder.getRoot()));
		view = harness.open(new ActionListView(), ActionListView.ID);
		// motor.rsm already holds action 1, so the two new actions are named action 2 and action
		// 3.
		new AddAction().execute(event(view));
		new AddAction().execute(event(view));
		select("action 2");
		new Rename().execute(event(view));
		ViewHarness.type(ViewHarness.activeEditor(view.getView().getTable()), "open valve");
		// action 3 is renamed to the name action 1, which already exists; the rows below show that
		// it keeps its name.
		select("action 3");
		new Rename().execute(event(view));
		ViewHarness.type(ViewHarness.activeEditor(view.getView().getTable()), "action 1");
		assertEquals(List.of("action 1", "open valve", "action 3"), rows(view.getView().getTable()));

		Table detail = view.getDetailView().getTable();
		select("action 1");
		assertEquals(List.of("SET | duty | 50", "CALL | beep | "), rows(detail));
		select("open valve");
		// A new action shows one placeholder row until an element is chosen.
		assertEquals(List.of("(none) | (none) | "), rows(detail));
		Menu menu = detail.getMenu();
		assertEquals(List.of("Set", "Call"), show(menu));
		assertEquals(List.of("duty"), show(menu, "Set"));
		assertEquals(List.of("beep"), show(menu, "Call"));
		// The first choice replaces the placeholder and the second appends; a Set element without
		// a value shows (enter value).
		choose(menu, "Set", "duty");
		choose(menu, "Call", "beep");
		assertEquals(List.of("SET | duty | (enter value)", "CALL | beep | "), rows(detail));
		ViewHarness.edit(detail, view.getDetailView().getElementAt(0), 2, "75");
		// The value cell of a Call element opens no editor, so click returns null.
		assertNull(ViewHarness.click(detail, view.getDetailView().getElementAt(1), 2));
		assertEquals(List.of("SET | duty | 75", "CALL | beep | "), rows(detail));
		assertEquals("75", sm.getActionByName("open valve").getElements().get(0).getValue());

		// The detail menu fetched earlier is reused and must now list the SCT machine's kinds and
		// targets; the output added here is the only Capture target.
		sm = harness.use(ViewHarness.sct(SmSCTv1.LPC8XX));
		new OutputAdd().execute(event(view));
		new AddAction().execute(event(view));
		select("action 1");
		assertEquals(List.of("Set", "Clear", "Toggle", "Call", "Capture"), show(menu));
		List<String> pins = List.of("Output pin 0", "Output pin 1", "Output pin 2", "Output pin 3");
		assertEquals(pins, show(menu, "Clear"));
		assertEquals(pins, show(menu, "Toggle"));
		assertEquals(List.of("output 1"), show(menu, "Capture"));
		choose(menu, "Set", "Output pin 0");
		choose(menu, "Clear", "Output pin 1");
		choose(menu, "Toggle", "Output pin 2");
		choose(menu, "Call", "IRQname");
		choose(menu, "Capture", "output 1");
		assertEquals(List.of("SET | Output pin 0 | ", "CLEAR | Output pin 1 | ", "TOGGLE | Output pin 2 | ",
				"CALL | IRQname | ", "CAPTURE | output 1 | "), rows(detail));
	}

	/** With no machine loaded, as at startup, the detail menu still opens: Set and Call, with nothing in them. */
	@Test
	public void detailMenuOpensWithNoMachineLoaded() throws Exception {
		view = harness.open(new ActionListView(), ActionListView.ID);
		assertNull(StateMachineManager.getInstance().getStateMachine());
		Menu menu = view.getDetailView().getTable().getMenu();
		assertEquals(List.of("Set", "Call"), show(menu));
		assertEquals(List.of(), show(menu, "Set"));
		assertEquals(List.of(), show(menu, "Call"));
	}
}
