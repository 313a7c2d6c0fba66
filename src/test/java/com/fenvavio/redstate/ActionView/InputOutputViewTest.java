/*
 * Exercises the inputs and outputs views side by side, opened through the view harness on a
 * machine made current with harness.use. The tests run add and rename handlers and edit table
 * cells, each cell found by row object and column index. Rows are compared as text, with columns
 * joined by " | ", and click returns the cell's editor control, or null where the cell cannot be
 * edited. Three machines are used: one loaded from motor.rsm, a software machine built as the
 * new-file wizard builds it, and a generated SCT machine.
 */
package com.fenvavio.redstate.ActionView;

import static com.fenvavio.redstate.ViewHarness.edit;
import static com.fenvavio.redstate.ViewHarness.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.handlers.InputAdd;
import com.fenvavio.redstate.handlers.OutputAdd;
import com.fenvavio.redstate.handlers.Rename;
import com.fenvavio.redstate.statemachine.StateMachine;

/** The inputs and outputs tables on the current machine: adding, and editing cells within their rules. */
public class InputOutputViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	private InputView inputs;
	private OutputView outputs;

	/**
	 * Makes the machine current before opening both views, so they start on it.
	 */
	private void open(StateMachine machine) throws Exception {
		harness.use(machine);
		inputs = harness.open(new InputView(), InputView.ID);
		outputs = harness.open(new OutputView(), OutputView.ID);
	}

	private static List<String> rows(SmView view) {
		return ViewHarness.rows(view.getView().getTable());
	}

	/**
	 * A row is addressed by the data of the table item at that position, which is the object the
	 * harness edits.
	 */
	private static Object row(SmView view, int index) {
		return view.getView().getTable().getItem(index).getData();
	}

	@Test
	public void softwareInputsAndOutputs() throws Exception {
		StateMachine sm = TestSupport.load("motor.rsm", folder.getRoot());
		open(sm);
		new InputAdd().execute(event(inputs));
		new OutputAdd().execute(event(outputs));
		Table in = inputs.getView().getTable(), out = outputs.getView().getTable();
		// Row 2 is the input added above; the rename turns it into rate.
		inputs.getView().setSelection(new StructuredSelection(row(inputs, 2)));
		new Rename().execute(event(inputs));
		ViewHarness.type(ViewHarness.activeEditor(in), "rate");
		edit(in, row(inputs, 0), 2, "long");
		// Output row 0, duty, becomes a function in column 1; row 2, the added output, gets 5 in
		// its value column and is then renamed level.
		edit(out, row(outputs, 0), 1, "function");
		edit(out, row(outputs, 2), 3, "5");
		outputs.getView().setSelection(new StructuredSelection(row(outputs, 2)));
		new Rename().execute(event(outputs));
		ViewHarness.type(ViewHarness.activeEditor(out), "level");
		// beep has no value cell to edit, as its empty last columns show, so click returns null.
		assertNull(ViewHarness.click(out, row(outputs, 1), 3));
		assertEquals(List.of("speed | variable | long", "reset req | variable | int", "rate | variable | int"), rows(inputs));
		assertEquals(List.of("duty | function | int | 0", "beep | function |  | ", "level | variable | int | 5"), rows(outputs));
	}

	/** A software machine made as the new-file wizard makes it offers the types of its inputs and outputs by name. */
	@Test
	public void newSoftwareMachineOffersItsTypes() throws Exception {
		StateMachine sm = new StateMachine();
		// The SmSoftware instance is used only for its effect on sm and is not kept.
		new SmSoftware(sm, true, true);
		open(harness.use(sm));
		new InputAdd().execute(event(inputs));
		new OutputAdd().execute(event(outputs));
		// Column 1 opens a combo of type names: only variable for inputs, and variable and
		// function for outputs.
		CCombo types = (CCombo) ViewHarness.click(inputs.getView().getTable(), row(inputs, 0), 1);
		assertEquals(List.of("variable"), List.of(types.getItems()));
		types = (CCombo) ViewHarness.click(outputs.getView().getTable(), row(outputs, 0), 1);
		assertEquals(List.of("variable", "function"), List.of(types.getItems()));
	}

	@Test
	public void sctInputsAndOutputsKeepTheirReadOnlyCells() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		StateMachine sm = harness.use(ViewHarness.sct(SmSCTv1.LPC8XX)); // the views move to the machine made current after them
		new InputAdd().execute(event(inputs));
		new InputAdd().execute(event(inputs));
		new OutputAdd().execute(event(outputs));
		Table in = inputs.getView().getTable(), out = outputs.getView().getTable();
		// The pin inputs accept a new name in column 0, but their type and source cells open no
		// editor.
		edit(in, row(inputs, 0), 0, "start button");
		assertNull(ViewHarness.click(in, row(inputs, 0), 1));
		assertNull(ViewHarness.click(in, row(inputs, 0), 2));
		// Row 4 is the first input added here, after the four pin inputs; after Match High is
		// chosen, its source combo lists only input 2, the other added input.
		CCombo types = (CCombo) ViewHarness.click(in, row(inputs, 4), 1);
		assertEquals(List.of("const int", "Match Low", "Match High", "Match Unified"), List.of(types.getItems()));
		ViewHarness.type(types, "Match High");
		CCombo sources = (CCombo) ViewHarness.click(in, row(inputs, 4), 2);
		assertEquals(List.of("input 2"), List.of(sources.getItems()));
		ViewHarness.type(sources, "input 2");
		assertEquals(List.of("start button | bool* | CTIN_0*", "Input pin 1 | bool* | CTIN_1*", "Input pin 2 | bool* | CTIN_2*",
				"Input pin 3 | bool* | CTIN_3*", "input 1 | Match High | input 2", "input 2 | const int | 0"), rows(inputs));

		// The capture output is looked up by name, and the last two rows are checked from the end
		// of the list; its column 2 offers LOW, HIGH and UNIFIED, and its column 3 opens no
		// editor.
		Object capture = sm.getOutputByName("output 1");
		assertEquals(List.of("LOW", "HIGH", "UNIFIED"), List.of(((CCombo) ViewHarness.click(out, capture, 2)).getItems()));
		ViewHarness.type(ViewHarness.activeEditor(out), "HIGH");
		assertNull(ViewHarness.click(out, capture, 3));
		edit(out, row(outputs, 0), 3, "TRUE");
		List<String> rows = rows(outputs);
		assertEquals("Output pin 0 | bool* | CTOUT_0* | TRUE", rows.get(0));
		assertEquals("IRQname | function* | IRQ* | ", rows.get(rows.size() - 2));
		assertEquals("output 1 | Capture register | HIGH | ", rows.get(rows.size() - 1));
	}
}
