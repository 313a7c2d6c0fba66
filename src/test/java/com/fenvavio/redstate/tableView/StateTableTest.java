/*
 * Drives the StateTable view through ViewHarness. open puts a machine in use, opens the view and
 * takes its TableViewer, after which the tests edit cells by transition and column index, click
 * column headers and run handlers against it. The last row always holds a blank transition;
 * filling it in adds a transition and a new blank row, and names that are not yet in the machine
 * create states, signals and actions. The sorter is also tested directly, and the Generate Code
 * button is tested with an Activator that records which handler asked for the licence check.
 */
package com.fenvavio.redstate.tableView;

import static com.fenvavio.redstate.ViewHarness.click;
import static com.fenvavio.redstate.ViewHarness.edit;
import static com.fenvavio.redstate.ViewHarness.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.Activator;
import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.handlers.GenerateCfiles;
import com.fenvavio.redstate.handlers.GenerateSCTfile;
import com.fenvavio.redstate.handlers.transitionRemove;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

/** The transitions table on the current machine: editing, adding, sorting, removing, and its Generate Code button. */
public class StateTableTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	private StateMachine sm;
	private StateTable view;
	private TableViewer viewer;

	private void open(StateMachine machine) throws Exception {
		sm = harness.use(machine);
		view = harness.open(new StateTable(), StateTable.ID);
		// The view publishes its TableViewer as the site's selection provider, which is how the
		// tests reach the table.
		viewer = (TableViewer) view.getSite().getSelectionProvider();
	}

	private List<String> rows() {
		return ViewHarness.rows(viewer.getTable());
	}

	/**
	 * The data of the last item is the blank entry transition. After it is filled in, a new blank
	 * row is added, so this is called again for each new row.
	 */
	private Transition blankRow() {
		Table table = viewer.getTable();
		return (Transition) table.getItem(table.getItemCount() - 1).getData();
	}

	@Test
	public void editAddSortAndRemoveTransitions() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		// The blank row shows "(click to add)" in the four name columns and "-" for priority.
		String blank = "(click to add) | (click to add) | (click to add) | (click to add) | -";
		assertEquals(List.of("state 1 | state 2 | go | action 1 | 1", blank), rows());

		Transition go = (Transition) viewer.getTable().getItem(0).getData();
		Transition stop = blankRow();
		// "idle", "stop" and "stop motor" do not exist yet; typing them creates them, as the
		// asserts further down show.
		edit(viewer, stop, 0, "state 2");
		edit(viewer, stop, 1, "idle");
		edit(viewer, stop, 2, "stop");
		edit(viewer, stop, 3, "stop motor");
		edit(viewer, stop, 4, "2");
		Transition back = blankRow();
		edit(viewer, back, 0, "idle");
		edit(viewer, back, 1, "state 1");
		edit(viewer, back, 3, "alarm");
		// A non-number priority leaves the priority unset, so the row shows "-". The signal column
		// is never edited, so it keeps "(click to add)".
		edit(viewer, back, 4, "x");
		assertNotNull(sm.getStateByName("idle"));
		assertNotNull(sm.getSignalByName("stop"));
		assertNotNull(sm.getActionByName("stop motor"));
		assertEquals(List.of("state 1 | state 2 | go | action 1 | 1", "state 2 | idle | stop | stop motor | 2",
				"idle | state 1 | (click to add) | alarm | -", blank), rows());

		// Each entry is the expected source column after one click on that column's header, for
		// the rows go (state 1 to state 2, go, action 1, 1), stop (state 2 to idle, stop, stop
		// motor, 2) and back (idle to state 1, no signal, alarm, -). For example, the action
		// column gives "action 1" < "alarm" < "stop motor", that is state 1, idle, state 2. The
		// priority column gives 2, then 1, then the unset one.
		String[][] orders = { { "idle", "state 1", "state 2" }, { "state 2", "idle", "state 1" },
				{ "state 1", "state 2", "idle" }, { "state 1", "idle", "state 2" }, { "state 2", "state 1", "idle" } };
		for (int column = 0; column < 5; column++) {
			click(viewer.getTable().getColumn(column));
			List<String> sources = new ArrayList<>();
			// Only the three filled rows are checked; the blank row is left out.
			for (int i = 0; i < 3; i++)
				sources.add(viewer.getTable().getItem(i).getText(0));
			assertEquals("sorted by column " + column, List.of(orders[column]), sources);
		}

		// Clearing the signal cell of go with an empty string makes it show "(click to add)"
		// again.
		edit(viewer, go, 2, "");
		new transitionRemove().execute(event(view, back));
		// The table is still sorted by priority from the last header click, which is why the stop
		// row (priority 2) comes before go (priority 1).
		assertEquals(List.of("state 2 | idle | stop | stop motor | 2", "state 1 | state 2 | (click to add) | action 1 | 1",
				blank), rows());
		// The blank row is not a transition of the machine, so two transitions remain.
		assertEquals(2, sm.getTransitions().size());
	}

	/** Sorted by current or next state, the blank entry row, which has neither, goes last. */
	@Test
	public void sortByStateKeepsTheBlankRowLast() throws Exception {
		sm = TestSupport.load("motor.rsm", folder.getRoot());
		Transition go = sm.getTransitions().get(0);
		Transition back = new Transition(go.getTarget(), go.getSource(), null, null, sm);
		Transition blank = new Transition(null, null, null, null, sm);
		Object[] rows = { back, blank, go };
		// The viewer argument is null because the sorter is called directly. The back transition
		// starts from state 2 and go starts from state 1, so go sorts first and the blank row,
		// which has no state, sorts last.
		new StateTableSorter(StateTableSorter.CURRENT_STATE).sort(null, rows);
		assertEquals(List.of(go, back, blank), List.of(rows));
		rows = new Object[] { go, blank, back };
		// The targets are state 1 for back and state 2 for go, so back sorts first, with the blank
		// row again last.
		new StateTableSorter(StateTableSorter.NEXT_STATE).sort(null, rows);
		assertEquals(List.of(back, go, blank), List.of(rows));
	}

	/** The licence check that the button reached, and from which handler. */
	private final List<String> checks = new ArrayList<>();

	/**
	 * Clicks every Button labelled "Generate Code" among the siblings of the table.
	 */
	private void pressGenerateCode() {
		for (Control child : viewer.getTable().getParent().getChildren())
			if (child instanceof Button && ((Button) child).getText().equals("Generate Code"))
				click(child);
	}

	@Test
	public void generateCodeReachesTheGeneratorOfTheMachinesType() throws Exception {
		harness.start(new Activator() {
			@Override
			public boolean isLicenced(SmSpecification spec) {
				boolean licenced = super.isLicenced(spec);
				// Index 0 of the stack trace is this overriding method, so index 1 is the handler
				// that called isLicenced.
				checks.add(new Throwable().getStackTrace()[1].getClassName() + " " + licenced);
				return licenced;
			}
		});
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		// The returned list collects the title and message of the next dialog, which is answered
		// with 0.
		List<String> dialog = ViewHarness.answer(0);
		pressGenerateCode();
		assertEquals(List.of(GenerateCfiles.class.getName() + " false"), checks);
		assertEquals(List.of("Error", "Unable to Generate code due to license restrictions."), dialog);

		// Putting an SCT machine in use makes the same button reach GenerateSCTfile. checks keeps
		// growing, so its second entry is read.
		harness.use(ViewHarness.sct(SmSCTv1.LPC8XX));
		dialog = ViewHarness.answer(0);
		pressGenerateCode();
		assertEquals(GenerateSCTfile.class.getName() + " false", checks.get(1));
		assertEquals(List.of("Error", "Unable to Generate code due to license restrictions."), dialog);
	}
}
