/*
 * Opens the machine settings view on a loaded or a newly made machine and drives its table as a
 * user would: text cells are typed into, list cells are opened by a click and picked from. Each
 * test then checks both the model's settings and the text shown in the cells. The SCT test answers
 * the confirmation that a target change opens, declining and then accepting, and compares the pins
 * of the inputs and outputs.
 */
package com.fenvavio.redstate;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.StateMachine;

/** The machine settings view: free text, names chosen from the machine, and the target of an SCT machine. */
public class SMPropertiesViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	private StateMachine sm;
	private Table table;

	private void open(StateMachine machine) throws Exception {
		sm = harness.use(machine);
		// The table is taken as the first child of the shell that ViewHarness.open passes to
		// createPartControl.
		table = (Table) harness.open(new SMPropertiesView(), SMPropertiesView.ID).getSite().getShell().getChildren()[0];
	}

	/**
	 * Rows are found by their first-column text, the setting's name; a missing one fails the test.
	 */
	private TableItem row(String key) {
		for (TableItem item : table.getItems())
			if (item.getText(0).equals(key))
				return item;
		throw new AssertionError("no setting " + key);
	}

	private void edit(String key, String value) {
		// Column 1 holds the value; the row's data is the element the viewer bound to it.
		ViewHarness.edit(table, row(key).getData(), 1, value);
	}

	/** Picks the value from the list that the cell offers, and returns the list. */
	private List<String> pick(String key, String value) {
		CCombo combo = (CCombo) ViewHarness.click(table, row(key).getData(), 1);
		// Read before typing, so this is the list the cell offered when it opened.
		List<String> items = List.of(combo.getItems());
		ViewHarness.type(combo, value);
		return items;
	}

	@Test
	public void editSettingsAndPickNamesOfTheMachine() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		edit("Name", "pump");
		// The lists offer the machine's state names and its signal names, in the machine's order.
		assertEquals(List.of("state 1", "state 2"), pick("Initial State", "state 2"));
		assertEquals(List.of("RESET", "go"), pick("Reset Signal", "go"));
		assertEquals("pump", sm.getSetting("Name"));
		assertEquals("state 2", sm.getSetting("Initial State"));
		assertEquals("go", sm.getSetting("Reset Signal"));
		assertEquals("state 2", row("Initial State").getText(1));
		assertEquals("go", row("Reset Signal").getText(1));
	}

	/**
	 * Sources of all inputs, then all outputs, each followed by a space, so the string also
	 * records their order.
	 */
	private String pins() {
		StringBuilder b = new StringBuilder();
		for (SmIO io : sm.getInputs())
			b.append(io.getSource()).append(' ');
		for (SmIO io : sm.getOutputs())
			b.append(io.getSource()).append(' ');
		return b.toString();
	}

	@Test
	public void changingTheTargetOfAnSctMachineConfirmsAndMovesItsPins() throws Exception {
		open(ViewHarness.sct(SmSCTv1.LPC18XX));
		String lpc18 = pins();
		// Button 1 declines; the returned list is filled later from a timer, once the dialog
		// opened by the edit below is visible.
		List<String> dialog = ViewHarness.answer(1);
		edit("Target", SmSCTv1.LPC8XX);
		assertEquals("Changing target", dialog.get(0));
		// Declining leaves both the pins and the Target cell as they were.
		assertEquals(lpc18, pins());
		assertEquals(SmSCTv1.LPC18XX, row("Target").getText(1));

		// Button 0 accepts the same change the second time.
		ViewHarness.answer(0);
		edit("Target", SmSCTv1.LPC8XX);
		assertEquals("CTIN_0 CTIN_1 CTIN_2 CTIN_3 CTOUT_0 CTOUT_1 CTOUT_2 CTOUT_3 U_LIMIT U_START U_STOP U_HALT L_LIMIT "
				+ "L_START L_STOP L_HALT H_LIMIT H_START H_STOP H_HALT IRQ ", pins());
		assertEquals(SmSCTv1.LPC8XX, row("Target").getText(1));
		assertEquals("LPC8xx.h", row("Header in sct_user.h").getText(1));

		edit("Target", SmSCTv1.LPC43XX);
		// Compared as sorted sets, so only which pins are used matters, not their order or
		// repeats.
		assertEquals(new TreeSet<>(Arrays.asList(lpc18.split(" "))), new TreeSet<>(Arrays.asList(pins().split(" "))));
		assertEquals("LPC43xx.h", row("Header in sct_user.h").getText(1));
	}
}
