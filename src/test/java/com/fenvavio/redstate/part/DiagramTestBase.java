/*
 * Sets up a GEF diagram viewer on a real SWT shell for a machine loaded from a temporary folder,
 * with an edit domain, palette and command stack, and gives subclasses helpers to run requests,
 * click, pick palette tools and find edit parts. Setup loads motor.rsm and calls open; open
 * registers the machine with StateMachineManager before the viewer gets its contents. Teardown
 * disposes the shell and unregisters the machine. flush pumps the SWT event queue and then the
 * viewer, so tests call it after every change before they assert.
 */
package com.fenvavio.redstate.part;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.GraphPalette;
import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/**
 * The diagram as GraphEditor.createGraphViewer builds it, on a shell, with a machine loaded through
 * StateMachineManager: the editor itself opens only with a licence, which the stand-in never grants.
 */
public abstract class DiagramTestBase {

	/**
	 * TestSupport.load reads motor.rsm relative to this folder's root, so each test works on its
	 * own copy.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Display display;
	protected Shell shell;
	protected StateMachine sm;
	protected ScrollingGraphicalViewer viewer;
	protected DefaultEditDomain domain;

	@Before
	public void openMotor() throws Exception {
		// Display.getDefault creates the display on first use on this thread, and all tests must
		// run on that thread.
		display = Display.getDefault();
		open(TestSupport.load("motor.rsm", folder.getRoot()));
	}

	@After
	public void close() {
		shell.dispose();
		StateMachineManager.getInstance().removeStateMachine(sm);
	}

	/** Loads the machine as GraphEditor.initStateMachineManager does and shows it as createGraphViewer does. */
	protected void open(StateMachine machine) {
		// open can be called again within a test to show another machine, so the previous shell
		// and registration are dropped first.
		if (shell != null) close();
		sm = machine;
		// Starting clean means isDirty afterwards reflects only the test's own edits.
		sm.clearDirty();
		StateMachineManager.getInstance().addNewStateMachine(sm);
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		viewer = new ScrollingGraphicalViewer();
		// The root part must be set before the control is created and the connection layer is
		// looked up.
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		viewer.createControl(shell);
		viewer.setEditPartFactory(new GraphicalEditPartFactory());
		((ConnectionLayer) root().getLayer(LayerConstants.CONNECTION_LAYER)).setConnectionRouter(new BendpointConnectionRouter());
		viewer.setContents(sm);
		// There is no editor part; the domain owns the command stack that the helpers use.
		domain = new DefaultEditDomain(null);
		domain.addViewer(viewer);
		domain.setPaletteRoot(new GraphPalette());
		// The size gives the fit-zoom levels a known visible area; the final flush lays out the
		// figures.
		shell.setSize(900, 700);
		shell.open();
		flush();
	}

	protected ScalableFreeformRootEditPart root() {
		return (ScalableFreeformRootEditPart) viewer.getRootEditPart();
	}

	protected ZoomManager zoom() {
		return root().getZoomManager();
	}

	protected CommandStack stack() {
		return domain.getCommandStack();
	}

	protected void flush() {
		while (display.readAndDispatch());
		viewer.flush();
	}

	@SuppressWarnings("unchecked")
	protected <T extends GraphicalEditPart> T part(Object model) {
		// Returns null for a model with no registered part; a wrong T surfaces as a
		// ClassCastException where the result is assigned.
		return (T) viewer.getEditPartRegistry().get(model);
	}

	/** Asks the edit part for the request's command, as a tool does, and runs it on the command stack. */
	protected Command run(EditPart target, Request request) {
		Command command = target.getCommand(request);
		// A missing command fails with the request type as its message.
		assertNotNull(request.getType().toString(), command);
		assertTrue(command.canExecute());
		stack().execute(command);
		flush();
		return command;
	}

	/** Picks a palette tool by its entry id, as clicking the palette does. */
	protected ToolEntry paletteEntry(String id) {
		// Searches only the first container of a fresh GraphPalette and matches entries by id.
		for (Object entry : ((PaletteContainer) new GraphPalette().getChildren().get(0)).getChildren())
			if (entry instanceof ToolEntry && id.equals(((ToolEntry) entry).getId()))
				return (ToolEntry) entry;
		throw new AssertionError(id);
	}

	/** A mouse click on the diagram, delivered to the active tool as the viewer's control delivers it. */
	protected void click(Point at) {
		// Move, then press, then release, all at the same point; the release carries BUTTON1 in
		// its state mask because the button was held down.
		domain.mouseMove(mouse(at, 0, 0), viewer);
		domain.mouseDown(mouse(at, 1, 0), viewer);
		domain.mouseUp(mouse(at, 1, SWT.BUTTON1), viewer);
		flush();
	}

	private MouseEvent mouse(Point at, int button, int stateMask) {
		Event e = new Event();
		// Coordinates are relative to the viewer's control, as real mouse events on it would be.
		e.widget = viewer.getControl();
		e.display = display;
		e.x = at.x;
		e.y = at.y;
		e.button = button;
		e.stateMask = stateMask;
		return new MouseEvent(e);
	}
}
