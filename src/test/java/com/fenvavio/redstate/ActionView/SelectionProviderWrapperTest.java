/*
 * Checks that the selection a view's site reports follows whichever of its two viewers last got a
 * FocusIn, and that every switch is announced to the site's listeners. Focus is moved only by
 * sending SWT FocusIn events. The test then compares the site's current selection and the ordered
 * list of first elements that the listener added in site() recorded.
 */
package com.fenvavio.redstate.ActionView;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.part.ViewPart;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SignalView.SignalView;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;

/** The selection that a view with two viewers gives its site, where the workbench reads it for handlers and menus. */
public class SelectionProviderWrapperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public ViewHarness harness = new ViewHarness();

	/**
	 * First element of each selection-change event from the site, in order; an empty selection
	 * records null. Both halves of the test clear it before the events they check.
	 */
	private final List<Object> heard = new ArrayList<>();

	/** Listens to the site's selection, as the workbench's selection service does. */
	private ISelectionProvider site(ViewPart view) {
		ISelectionProvider provider = view.getSite().getSelectionProvider();
		// The cast assumes the site always reports a StructuredSelection; any other ISelection
		// would throw ClassCastException here and in selected().
		provider.addSelectionChangedListener(e -> heard.add(((StructuredSelection) e.getSelection()).getFirstElement()));
		return provider;
	}

	private static void focus(StructuredViewer viewer) {
		// Runs only the control's FocusIn listeners; native focus does not move, so the shell need
		// not be active.
		viewer.getControl().notifyListeners(SWT.FocusIn, new Event());
	}

	private static Object selected(ISelectionProvider site) {
		return ((StructuredSelection) site.getSelection()).getFirstElement();
	}

	@Test
	public void theSiteSelectionFollowsTheViewerThatLastHadFocus() throws Exception {
		StateMachine sm = harness.use(TestSupport.load("motor.rsm", folder.getRoot()));
		SignalView signals = harness.open(new SignalView(), SignalView.ID);
		ISelectionProvider site = site(signals);
		SmSignal go = sm.getSignalByName("go");
		focus(signals.getView());
		signals.getView().setSelection(new StructuredSelection(go));
		// The focus and selection above are only setup; clearing here keeps just the events caused
		// by the switches below.
		heard.clear();
		Object speed = go.getLogic().getChildren()[0];
		focus(signals.getTreeView());
		// The tree has nothing selected yet, so moving focus to it empties the site's selection
		// even though the table still holds go.
		assertEquals(null, selected(site));
		signals.getTreeView().setSelection(new StructuredSelection(speed));
		assertEquals(speed, selected(site));
		focus(signals.getView());
		assertEquals(go, selected(site));
		// Three events: empty on the move to the tree, speed when it is selected there, and go
		// again when the table regains focus.
		assertEquals(Arrays.asList(null, speed, go), heard);

		ActionListView actions = harness.open(new ActionListView(), ActionListView.ID);
		site = site(actions);
		SmAction action = sm.getActionByName("action 1");
		focus(actions.getView());
		actions.getView().setSelection(new StructuredSelection(action));
		heard.clear();
		focus(actions.getDetailView());
		actions.getDetailView().setSelection(new StructuredSelection(action.getElements().get(1)));
		assertEquals(action.getElements().get(1), selected(site));
		focus(actions.getView());
		// Same pattern on the second view: empty on focus to the detail list, the element when it
		// is selected, then the action when the list of actions regains focus.
		assertEquals(Arrays.asList(null, action.getElements().get(1), action), heard);
	}
}
