/*
 * Opens the SignalView on a machine loaded from motor.rsm or built as an SCT machine, and drives
 * it as a user would. It clicks the signal table and the logic tree of the selected signal, runs
 * handlers with an ExecutionEvent that carries a selection, and picks from the context menus of
 * both viewers. Results are read back as text: table() gives a line per signal with its icon key,
 * and tree() a line per node indented by depth, so one assertion compares all that is shown.
 * click() and node() move focus before selecting, and that decides what site() reports as the
 * view's selection.
 */
package com.fenvavio.redstate.SignalView;

import static com.fenvavio.redstate.ViewHarness.choose;
import static com.fenvavio.redstate.ViewHarness.event;
import static com.fenvavio.redstate.ViewHarness.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.handlers.LogicAndAdd;
import com.fenvavio.redstate.handlers.LogicalMatchAdd;
import com.fenvavio.redstate.handlers.LogicalNotAdd;
import com.fenvavio.redstate.handlers.LogicalOrAdd;
import com.fenvavio.redstate.handlers.Rename;
import com.fenvavio.redstate.handlers.signalAdd;
import com.fenvavio.redstate.handlers.signalRemove;
import com.fenvavio.redstate.handlers.signalSetReset;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmLogicalBinOp;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/** The SignalView on the current machine: its table, its logic tree, its menus and the handlers that act on them. */
public class SignalViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	/**
	 * Set by open; every helper reads the machine and view of the last open call.
	 */
	private StateMachine sm;
	private SignalView view;

	private void open(StateMachine machine) throws Exception {
		sm = harness.use(machine);
		view = harness.open(new SignalView(), SignalView.ID);
	}

	/** The table rows, each with the image it shows. */
	private String table() {
		StringBuilder b = new StringBuilder();
		for (TableItem item : view.getView().getTable().getItems())
			b.append(item.getText()).append(" [").append(harness.icon(item.getImage())).append("]\n");
		return b.toString();
	}

	/** The logic tree, a row per node with its image, children indented. */
	private String tree() {
		StringBuilder b = new StringBuilder();
		tree(view.getTreeView().getTree().getItems(), "", b);
		return b.toString();
	}

	private void tree(TreeItem[] items, String indent, StringBuilder b) {
		for (TreeItem item : items) {
			b.append(indent).append(item.getText()).append(" [").append(harness.icon(item.getImage())).append("]\n");
			// Two more spaces per level: a grandchild is indented by four.
			tree(item.getItems(), indent + "  ", b);
		}
	}

	/** Clicks a row of the table or the tree: it is selected and its viewer has the focus. */
	private Object click(StructuredViewer viewer, Object element) {
		viewer.getControl().notifyListeners(SWT.FocusIn, new Event());
		// The FocusIn first makes this viewer the source of the site's selection; true also
		// reveals the element.
		viewer.setSelection(new StructuredSelection(element), true);
		return element;
	}

	/** Clicks the node of the selected signal's tree at the path of child indexes. */
	private Object node(int... path) {
		// Indexes start at the tree's top items: node(0, 1, 0) is the first child of the second
		// child of the first top item.
		TreeItem item = view.getTreeView().getTree().getItem(path[0]);
		for (int i = 1; i < path.length; i++)
			item = item.getItem(path[i]);
		return click(view.getTreeView(), item.getData());
	}

	private Object site() {
		return ((StructuredSelection) view.getSite().getSelectionProvider().getSelection()).getFirstElement();
	}

	@Test
	public void showsTheSignalsAndTheLogicOfTheSelectedOneWithTheirIcons() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		assertEquals("RESET [IMG_TOOL_UNDO]\ngo [IMG_OBJ_ELEMENTS]\n", table());
		// No signal is selected yet, so the tree is empty.
		assertEquals("", tree());
		click(view.getView(), sm.getSignalByName("go"));
		assertEquals("And: (speed && !(click to change)) [icons/and16.gif]\n  speed: speed [icons/high.gif]\n"
				+ "  Not: !(click to change) [icons/not16.gif]\n    (none): (click to change) [icons/unknown.gif]\n", tree());
		click(view.getView(), sm.getSignalByName("RESET"));
		assertEquals("reset req: reset req [icons/high.gif]\n", tree());
	}

	@Test
	public void addRenameResetAndRemoveSignals() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		new signalAdd().execute(event(view));
		new signalAdd().execute(event(view));
		// New signals are named signal 1 and signal 2 and appended at the end of the table.
		assertEquals("RESET [IMG_TOOL_UNDO]\ngo [IMG_OBJ_ELEMENTS]\nsignal 1 [IMG_OBJ_ELEMENTS]\nsignal 2 [IMG_OBJ_ELEMENTS]\n", table());
		click(view.getView(), sm.getSignalByName("signal 1"));
		assertEquals("(none): (click to change) [icons/unknown.gif]\n", tree());

		// The event carries no selection; signal 1, still selected in the table, is the one
		// renamed, as the table below shows.
		new Rename().execute(event(view));
		ViewHarness.type(ViewHarness.activeEditor(view.getView().getTable()), "stop");
		new Rename().execute(event(view, click(view.getView(), sm.getSignalByName("signal 2"))));
		// go is already taken, so signal 2 keeps its name, as the table below shows.
		ViewHarness.type(ViewHarness.activeEditor(view.getView().getTable()), "go");
		// The reset icon moves from RESET to go, and the setting now names go.
		new signalSetReset().execute(event(view, click(view.getView(), sm.getSignalByName("go"))));
		assertEquals("go", sm.getSetting("Reset Signal"));
		assertEquals("RESET [IMG_OBJ_ELEMENTS]\ngo [IMG_TOOL_UNDO]\nstop [IMG_OBJ_ELEMENTS]\nsignal 2 [IMG_OBJ_ELEMENTS]\n", table());

		// site() is go, the last row clicked; removing the reset signal empties the setting, and
		// the first transition is left with no signal.
		new signalRemove().execute(event(view, site()));
		assertEquals("RESET [IMG_OBJ_ELEMENTS]\nstop [IMG_OBJ_ELEMENTS]\nsignal 2 [IMG_OBJ_ELEMENTS]\n", table());
		assertEquals("", sm.getSetting("Reset Signal"));
		assertNull(sm.getTransitions().get(0).getSignal());
		click(view.getView(), sm.getSignalByName("RESET"));
		// node(0) is the top of RESET's tree; removing a node puts an empty condition in its place
		// instead of removing the signal.
		new signalRemove().execute(event(view, node(0)));
		assertEquals("(none): (click to change) [icons/unknown.gif]\n", tree());
	}

	@Test
	public void andOrNotAndMatchOnTheSelectedNode() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		click(view.getView(), sm.getSignalByName("go"));
		// On the And at the top, adding Or turns it into an Or with the same sides; then Not wraps
		// speed, and Match replaces the empty condition with a comparison of two empty sides.
		new LogicalOrAdd().execute(event(view, node(0)));
		new LogicalNotAdd().execute(event(view, node(0, 0)));
		new LogicalMatchAdd().execute(event(view, node(0, 1, 0)));
		String or = "Or: (!speed || !((null) == (null))) [icons/or16.gif]\n  Not: !speed [icons/not16.gif]\n"
				+ "    speed: speed [icons/high.gif]\n  Not: !((null) == (null)) [icons/not16.gif]\n"
				+ "    Match: ((null) == (null)) [icons/equals.gif]\n      null: null [icons/unknown.gif]\n"
				+ "      null: null [icons/unknown.gif]\n";
		assertEquals(or, tree());
		// With the signal selected instead of a node, adding And acts on the top of its tree: the
		// Or becomes an And again, sides unchanged.
		new LogicAndAdd().execute(event(view, click(view.getView(), sm.getSignalByName("go"))));
		assertEquals(or.replace("Or: (!speed ||", "And: (!speed &&").replace("or16", "and16"), tree());
		// On a node that is not an operator, Or wraps it as the left side, with an empty condition
		// on the right.
		new LogicalOrAdd().execute(event(view, node(0, 0)));
		assertEquals("And: ((!speed || (click to change)) && !((null) == (null))) [icons/and16.gif]",
				tree().split("\n")[0]);
	}

	@Test
	public void inputAndOutputMenusSetWhatANodeTests() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		// One menu object, reused; the items it offers depend on the node selected when show sends
		// it SWT.Show.
		Menu menu = view.getTreeView().getTree().getMenu();
		click(view.getView(), sm.getSignalByName("go"));
		node(0, 1, 0);
		assertEquals(Arrays.asList("Input", "Output"), show(menu));
		// Input lists the machine's inputs and Output its outputs, in the machine's order.
		assertEquals(Arrays.asList("speed", "reset req"), show(menu, "Input"));
		assertEquals(Arrays.asList("duty"), show(menu, "Output"));
		// The empty condition under Not now tests reset req; next, the And's left side, speed, is
		// switched to the output duty.
		choose(menu, "Input", "reset req");
		node(0, 0);
		choose(menu, "Output", "duty");
		assertEquals("And: (duty && !reset req) [icons/and16.gif]\n  duty: duty [icons/high.gif]\n"
				+ "  Not: !reset req [icons/not16.gif]\n    reset req: reset req [icons/high.gif]\n", tree());

		click(view.getView(), sm.getSignalByName("go"));
		// The table's own menu sets the whole signal to one input, replacing its tree.
		choose(view.getView().getTable().getMenu(), "Input", "speed");
		assertEquals("speed: speed [icons/high.gif]\n", tree());
		// A match added on the signal replaces its logic; its two sides are then set one at a
		// time, and shown with the input icon rather than the high one.
		new LogicalMatchAdd().execute(event(view, site()));
		node(0, 0);
		assertEquals(Arrays.asList("speed", "reset req"), show(menu, "Input"));
		choose(menu, "Input", "speed");
		node(0, 1);
		assertEquals(Arrays.asList("duty"), show(menu, "Output"));
		choose(menu, "Output", "duty");
		assertEquals("Match: (speed == duty) [icons/equals.gif]\n  speed: speed [icons/input.gif]\n"
				+ "  duty: duty [icons/input.gif]\n", tree());
		// Removing a side of a match empties that side and keeps the match.
		new signalRemove().execute(event(view, node(0, 1)));
		assertEquals("Match: (speed == (null)) [icons/equals.gif]\n  speed: speed [icons/input.gif]\n"
				+ "  null: null [icons/unknown.gif]\n", tree());
	}

	/**
	 * A condition replaced in its tree stops watching its input; one in no tree, as the C generator makes, is left
	 * alone when its input is deleted; an operator made with its sides has its operator.
	 */
	@Test
	public void conditionsOutOfTheTreeAndOperatorsMadeWithTheirSides() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		SmInput speed = sm.getInputByName("speed");
		// Counted before the change, to show that the replaced condition stops observing speed.
		int watchers = speed.countObservers();
		click(view.getView(), sm.getSignalByName("go"));
		node(0, 0);
		choose(view.getTreeView().getTree().getMenu(), "Input", "reset req");
		assertEquals(watchers - 1, speed.countObservers());
		// Made and dropped at once; it still observes speed when speed is removed below.
		new SmLogicalBool(speed);
		sm.removeIO(speed);
		// The tree is unchanged by the removal, because its old speed condition was already
		// replaced.
		assertEquals("And: (reset req && !(click to change)) [icons/and16.gif]", tree().split("\n")[0]);
		SmLogicalBool reset = new SmLogicalBool(sm.getInputByName("reset req"));
		// Sides are described in argument order, joined by the operator the constructor set: ||
		// for LOGICAL_OR.
		assertEquals("(reset req || duty)", new SmLogicalBinOp(SmLogicalBinOp.LOGICAL_OR, new SmLogicalBool(sm.getOutputByName("duty")), reset).getDescription());
	}

	@Test
	public void ioConditionsAndTheIosAnSctNodeMayTest() throws Exception {
		// Two extra inputs: a constant, and a match on that constant, which a node beside a pin
		// may test.
		StateMachine sct = ViewHarness.sct(SmSCTv1.LPC8XX);
		sct.addInput(new SmInput(sct, "limit", SmIO.CONST_INT, "100"));
		sct.addInput(new SmInput(sct, "at limit", SmIO.SCT_MATCH_H, "limit"));
		SmSignal start = new SmSignal(sct, "start", "");
		start.setLogic(new SmLogicalBool(sct.getInputByName("Input pin 0")));
		sct.addSignal(start);
		open(sct);
		Menu menu = view.getTreeView().getTree().getMenu();
		click(view.getView(), start);
		node(0);
		// On an SCT machine, a node that tests a pin has a third menu for its I/O condition.
		assertEquals(Arrays.asList("Input", "Output", "Set I/O condition"), show(menu));
		// Pins and the match input are offered; the constant limit is not.
		assertEquals(Arrays.asList("Input pin 0", "Input pin 1", "Input pin 2", "Input pin 3", "at limit"), show(menu, "Input"));
		assertEquals(Arrays.asList("HIGH", "LOW", "Rising edge", "Falling edge"), show(menu, "Set I/O condition"));
		choose(menu, "Set I/O condition", "Falling edge");
		// A falling edge is shown by a leading minus and its own icon.
		assertEquals("Input pin 0: -Input pin 0 [icons/falling.gif]\n", tree());
		// beside a pin, an AND takes a match only; a match has no I/O condition
		new LogicAndAdd().execute(event(view, click(view.getView(), start)));
		node(0, 1);
		assertEquals(Arrays.asList("at limit"), show(menu, "Input"));
		choose(menu, "Input", "at limit");
		node(0, 1);
		assertEquals(Arrays.asList("Input", "Output"), show(menu));
		assertEquals("And: (-Input pin 0 && at limit) [icons/and16.gif]\n  Input pin 0: -Input pin 0 [icons/falling.gif]\n"
				+ "  at limit: at limit [icons/high.gif]\n", tree());
	}

	@Test
	public void followsTheCurrentMachineAcrossEditors() throws Exception {
		open(TestSupport.load("motor.rsm", folder.getRoot()));
		// use makes other current; setStateMachine makes sm current again, so the handler adds to
		// the machine the view shows.
		StateMachine other = harness.use(TestSupport.load("motor.rsm", folder.getRoot()));
		StateMachineManager.getInstance().setStateMachine(sm);
		new signalAdd().execute(event(view));
		assertEquals("RESET [IMG_TOOL_UNDO]\ngo [IMG_OBJ_ELEMENTS]\nsignal 1 [IMG_OBJ_ELEMENTS]\n", table());
		// Removing a machine that is not current leaves the view on sm: the next signal still
		// lands in its table.
		StateMachineManager.getInstance().removeStateMachine(other);
		new signalAdd().execute(event(view));
		assertEquals("RESET [IMG_TOOL_UNDO]\ngo [IMG_OBJ_ELEMENTS]\nsignal 1 [IMG_OBJ_ELEMENTS]\nsignal 2 [IMG_OBJ_ELEMENTS]\n", table());
	}
}
