/*
 * Tests editor actions, zoom and context menus against a GraphEditor subclass whose workbench
 * site, window and page are a single dynamic proxy: selection comes from the viewer, and listener
 * removals are recorded in removed. Undo, Redo and Delete actions are registered in an
 * ActionRegistry, and a GraphEditorListener updates them from the command stack and from selection
 * changes that the tests pass in directly. Context menus are filled from contribution items
 * through a MenuManager, shown with an SWT.Show event, and items are chosen with Selection events.
 * Some tests call open again to swap in a machine built in code.
 */
package com.fenvavio.redstate.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.Test;

import com.fenvavio.redstate.GraphEditor;
import com.fenvavio.redstate.GraphEditorListener;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.contributions.GefEditorContributionItem;
import com.fenvavio.redstate.contributions.TransitionContributionItem;
import com.fenvavio.redstate.figure.InfoFigure;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

/**
 * The editor's actions, zoom and context menus around the diagram of motor.rsm. GEF's Undo, Redo and Delete
 * actions take their images from the running workbench in init(), so here init() only gives them their ids; what
 * they do and when they are enabled is GEF's own.
 */
public class EditorActionsTest extends DiagramTestBase {

	/** What the editor removed from its page and window, each with the listener it removed. */
	private final List<Object> removed = new ArrayList<>();

	/** A GraphEditor standing for one opened on this diagram: its registry, command stack and window selection. */
	private GraphEditor editor(final ActionRegistry registry) {
		// One proxy implements all three interfaces, and any method not listed returns the proxy
		// itself, so site, window and page lookups all lead back to it.
		final Object site = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchPartSite.class, IWorkbenchWindow.class, IWorkbenchPage.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSelection":
						return viewer.getSelection();
					case "removePartListener":
					case "removeSelectionListener":
						// Records pairs: the method name, then the listener that was passed in.
						removed.add(method.getName());
						removed.add(args[0]);
						return null;
					case "hashCode":
						// Identity hashCode and equals let the proxy be compared and kept in
						// collections.
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						return proxy;
					}
				});
		return new GraphEditor() {
			{
				// The instance initializer sets the inherited machine field before the editor is
				// used.
				stateMachine = sm;
			}

			public ActionRegistry getActionRegistry() {
				return registry;
			}

			@SuppressWarnings("rawtypes")
			public Object getAdapter(Class type) {
				// GEF's workbench part actions obtain their command stack through getAdapter, so
				// Undo, Redo and Delete all act on the test's stack.
				return type == CommandStack.class ? stack() : null;
			}

			public IWorkbenchPartSite getSite() {
				return (IWorkbenchPartSite) site;
			}
		};
	}

	/**
	 * The actions GraphEditor.initActionRegistry registers, kept up to date by GraphEditorListener as
	 * initGraphEditorListener hooks it: Delete follows the editor's selection, Undo and Redo the command stack.
	 */
	@Test
	public void deleteUndoAndRedoActionsFollowSelectionAndStack() {
		ActionRegistry registry = new ActionRegistry();
		GraphEditor editor = editor(registry);
		// Overriding init keeps the workbench images out; only the id is set.
		registry.registerAction(new UndoAction(editor) {
			protected void init() {
				setId(ActionFactory.UNDO.getId());
			}
		});
		registry.registerAction(new RedoAction(editor) {
			protected void init() {
				setId(ActionFactory.REDO.getId());
			}
		});
		registry.registerAction(new DeleteAction(editor) {
			protected void init() {
				setId(ActionFactory.DELETE.getId());
				// Delete stays disabled until a selection from this editor arrives.
				setEnabled(false);
			}
		});
		GraphEditorListener listener = new GraphEditorListener(registry);
		// The listener follows the stack through this registration; selection changes reach it
		// only through the explicit selectionChanged calls below.
		stack().addCommandStackListener(listener);
		IAction delete = registry.getAction(ActionFactory.DELETE.getId());
		IAction undo = registry.getAction(ActionFactory.UNDO.getId());
		IAction redo = registry.getAction(ActionFactory.REDO.getId());

		State two = sm.getStateByName("state 2");
		viewer.select(part(two));
		// A selection from a different editor instance must leave Delete disabled.
		listener.selectionChanged(editor(new ActionRegistry()), viewer.getSelection());
		assertFalse("another editor's selection", delete.isEnabled());
		listener.selectionChanged(editor, viewer.getSelection());
		assertTrue(delete.isEnabled());
		assertFalse(undo.isEnabled());

		delete.run();
		flush();
		assertNull(sm.getStateByName("state 2"));
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		undo.run();
		flush();
		assertSame(two, sm.getStateByName("state 2"));
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		redo.run();
		flush();
		assertNull(sm.getStateByName("state 2"));
		// Undone again so that state 2 and go are back for the combined delete below.
		undo.run();
		flush();

		// A transition's line and label box selected together make one delete, which undoes whole.
		Transition go = two.getTargetTransitions().get(0);
		viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(
				new Object[] { part(go.getConnectionModel()), part(go) }));
		// After one undo, the transition is back with its target, and its label box part is
		// recreated.
		listener.selectionChanged(editor, viewer.getSelection());
		delete.run();
		flush();
		assertTrue(sm.getTransitions().isEmpty());
		undo.run();
		flush();
		assertEquals(Arrays.asList(go), sm.getTransitions());
		assertSame(two, go.getTarget());
		assertNotNull(part(go));
	}

	/**
	 * Zoom in and out as the editor's ZoomIn/ZoomOut actions do (they themselves take their images from the running
	 * workbench), the fit levels the zoom combo offers, and a state added at a click while zoomed.
	 */
	@Test
	public void zoomActionsAndFitLevelsScaleTheDiagram() {
		ZoomManager zoom = zoom();
		// Adds the fit levels to the levels the zoom combo lists.
		zoom.setZoomLevelContributions(Arrays.asList(ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH));
		IFigure two = part(sm.getStateByName("state 2")).getFigure();

		// With the default levels, one step in from 1 gives 1.5, and two steps out from there give
		// 0.75.
		zoom.zoomIn();
		flush();
		assertEquals(1.5, zoom.getZoom(), 0);
		assertEquals(new Rectangle(205, 10, 65, 35).scale(1.5), absolute(two));
		zoom.zoomOut();
		zoom.zoomOut();
		flush();
		assertEquals(0.75, zoom.getZoom(), 0);
		assertTrue(Arrays.asList(zoom.getZoomLevelsAsText())
				.containsAll(Arrays.asList(ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH)));
		// The diagram's right edge is at 270, far inside the 900-wide shell, so fitting to width
		// zooms in, and state 2 must still end within the control.
		zoom.setZoomAsText(ZoomManager.FIT_WIDTH);
		flush();
		assertTrue(zoom.getZoom() > 1);
		assertTrue(viewer.getControl().getBounds().width >= absolute(two).right());

		zoom.setZoom(2);
		flush();
		CreateRequest create = new CreateRequest();
		create.setFactory((CreationFactory) paletteEntry("com.fenvavio.redstate.ui.palette.state")
				.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
		// At zoom 2, a click at (600,400) in the control falls on model point (300,200), where the
		// new state is placed.
		create.setLocation(new Point(600, 400));
		run(viewer.getContents(), create);
		assertEquals(new Rectangle(300, 200, 65, 35), sm.getStateByName("state 3").getConstraint());
	}

	private static Rectangle absolute(IFigure figure) {
		Rectangle r = figure.getBounds().getCopy();
		figure.translateToAbsolute(r);
		return r;
	}

	private Menu menu(ContributionItem item) {
		MenuManager manager = new MenuManager();
		// A MenuManager fills its menu when the menu is shown, so SWT.Show is sent before the
		// items are read.
		manager.add(item);
		Menu menu = manager.createContextMenu(viewer.getControl());
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	private static List<String> texts(Menu menu) {
		List<String> texts = new ArrayList<String>();
		for (MenuItem item : menu.getItems())
			texts.add(item.getText());
		return texts;
	}

	private static MenuItem item(Menu menu, String... path) {
		MenuItem found = null;
		for (String text : path) {
			found = null;
			// If several items share a text, the last one wins; each step then descends into that
			// item's submenu, and the failure message lists what was there.
			for (MenuItem item : menu.getItems())
				if (item.getText().equals(text))
					found = item;
			assertNotNull(text + " in " + texts(menu), found);
			menu = found.getMenu();
		}
		return found;
	}

	private void choose(MenuItem item) {
		// A Selection event is what clicking a menu item sends.
		item.notifyListeners(SWT.Selection, new Event());
		flush();
	}

	/** The editor menu offers code generation by machine kind; the SCT timer switch is saved, so it dirties. */
	@Test
	public void editorMenuOffersGenerationAndTheTimerSwitchDirtiesTheMachine() {
		assertEquals(Arrays.asList("Generate Code", "Generate Action template"), texts(menu(new GefEditorContributionItem(sm))));

		StateMachine sct = new StateMachine();
		// The target setting is put on the machine before SmSCTv1 is constructed on it; open then
		// shows this machine instead of motor.
		sct.putSetting(StateMachine.SETTING_TARGET, SmSCTv1.LPC18XX);
		new SmSCTv1(sct, true, true, true);
		open(sct);
		int[] notified = { 0 };
		// Counts the machine's observer notifications, standing for an editor that updates its
		// dirty mark.
		Observer editor = (o, arg) -> notified[0]++;
		sct.addObserver(editor);
		Menu menu = menu(new GefEditorContributionItem(sct));
		assertEquals(Arrays.asList("Generate Code", "Timer config"), texts(menu));
		assertTrue(item(menu, "Timer config", "Unified").getSelection());

		choose(item(menu, "Timer config", "Split"));
		assertFalse(((SmSCTv1) sct.getSpec()).isTimerUnified());
		assertTrue(sct.isDirty());
		assertTrue(notified[0] > 0);
	}

	private String labelText(Transition t) {
		return ((InfoFigure) part(t).getFigure()).getLabel().getText();
	}

	/**
	 * On a label box: Set Signal lists every signal with its test and disables the current one; Add action offers
	 * only the operations the specification allows, on outputs of the matching type; an element is deleted by name.
	 */
	@Test
	public void transitionMenuSetsTheSignalAndAddsAndDeletesActionElements() {
		State one = sm.getStateByName("state 1");
		Transition go = one.getSourceTransitions().get(0);
		Menu menu = menu(new TransitionContributionItem(go));
		// Go already has action elements, so the delete entry appears; the current signal go is
		// listed but disabled.
		assertEquals(Arrays.asList("Set Signal", "Add action", "delete action element"), texts(menu));
		assertEquals(Arrays.asList("RESET : reset req", "go : (speed && !(click to change))"),
				texts(item(menu, "Set Signal").getMenu()));
		assertFalse(item(menu, "Set Signal", "go : (speed && !(click to change))").getEnabled());
		assertEquals(Arrays.asList("SET", "CALL"), texts(item(menu, "Add action").getMenu()));
		assertEquals(Arrays.asList("duty"), texts(item(menu, "Add action", "SET").getMenu()));

		choose(item(menu, "Set Signal", "RESET : reset req"));
		assertSame(sm.getSignalByName("RESET"), go.getSignal());
		// The label's first line becomes the chosen signal's test text.
		assertTrue(labelText(go), labelText(go).startsWith("reset req\n"));
		choose(item(menu, "Add action", "CALL", "beep"));
		List<SmActionElement> elements = go.getAction().getElements();
		// The CALL element is appended after go's two existing elements, so it sits at index 2.
		assertEquals(3, elements.size());
		assertEquals(SmActionElement.CALL, elements.get(2).getOperation());
		// The menu is rebuilt so its delete submenu lists the elements as they are now; the first
		// is deleted by name.
		menu = menu(new TransitionContributionItem(go));
		choose(item(menu, "delete action element", elements.get(0).getName()));
		assertEquals(2, go.getAction().getElements().size());
		assertTrue(sm.isDirty());

		StateMachine sct = new StateMachine();
		sct.putSetting(StateMachine.SETTING_TARGET, SmSCTv1.LPC18XX);
		new SmSCTv1(sct, true, true, true);
		State run = new State("run", 200, 100, 65, 35);
		sct.addState(run);
		// U_ENTRY is looked up only after SmSCTv1 has been constructed on the machine; the
		// transition is built before open, so the diagram shows it.
		Transition start = new Transition(sct.getStateByName("U_ENTRY"), run, null, null, sct);
		open(sct);
		menu = menu(new TransitionContributionItem(start));
		// The transition has no action yet, so there is no delete entry; choosing an operation
		// creates "action 1" and registers it with the machine.
		assertEquals(Arrays.asList("Set Signal", "Add action"), texts(menu));
		assertEquals(Arrays.asList("SET", "CLEAR", "TOGGLE", "CAPTURE", "CALL"), texts(item(menu, "Add action").getMenu()));
		choose(item(menu, "Add action", "TOGGLE", "Output pin 1"));
		assertEquals("action 1", start.getAction().getName());
		assertSame(start.getAction(), sct.getActionByName("action 1"));
		assertEquals(SmActionElement.TOGGLE, start.getAction().getElements().get(0).getOperation());
		assertTrue(labelText(start), labelText(start).contains("action 1"));
	}

	private IWorkbenchPartReference reference(Object part) {
		// Every method answers with the given part, so getPart returns it.
		return (IWorkbenchPartReference) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchPartReference.class }, (proxy, method, args) -> part);
	}

	/**
	 * Closing some other part leaves this editor's resource listener alone; closing the editor drops it. There
	 * is no workspace here, so reaching it to drop the listener throws.
	 */
	@Test
	public void onlyClosingTheEditorItselfDropsItsResourceListener() {
		GraphEditor editor = editor(new ActionRegistry());
		// A different GraphEditor instance is closed, so this editor must return normally without
		// touching the workspace.
		editor.partClosed(reference(editor(new ActionRegistry())));
		try {
			editor.partClosed(reference(editor));
			fail("the editor's own close reaches the workspace");
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * Closing the editor takes its part listener off the page and its listener off the window's selection, which
	 * both outlive it. The latter is made in init, which needs the running workbench, so here it is still null.
	 */
	@Test
	public void disposeRemovesTheListenersOnThePageAndWindow() {
		GraphEditor editor = editor(new ActionRegistry());
		editor.dispose();
		// The part listener removed is the editor itself; the selection listener is null because
		// init never ran.
		assertEquals(Arrays.asList("removePartListener", editor, "removeSelectionListener", null), removed);
	}
}
