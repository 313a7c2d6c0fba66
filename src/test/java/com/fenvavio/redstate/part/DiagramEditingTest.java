/*
 * Checks diagram edits end to end: each test sends a GEF request straight to an edit part, or
 * drives a palette tool with simulated clicks, and then checks both the model (states,
 * transitions, bendpoints, names) and the draw2d figures that show it. Every edit runs on the
 * command stack of the base class's edit domain, so tests can undo step by step and compare
 * TestSupport.describe snapshots taken before and after. The helpers find model objects by state
 * name and map them to edit parts through the viewer's registry. Expected numbers depend on the
 * layout of motor.rsm given below.
 */
package com.fenvavio.redstate.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.BendpointRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.command.DeleteBendpointCommand;
import com.fenvavio.redstate.figure.NodeFigure;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/**
 * Diagram edits on motor.rsm (state 1 at (10,10), state 2 at (205,10), both 65x35, and the transition "go" from
 * state 1 to state 2 with its label box at (100,40)), driven through the edit parts' policies and the palette.
 */
public class DiagramEditingTest extends DiagramTestBase {

	private State state(String name) {
		return sm.getStateByName(name);
	}

	private Transition go() {
		// Relies on go staying first among state 1's outgoing transitions; tests that add
		// transitions add them from state 2, or to a new state.
		return state("state 1").getSourceTransitions().get(0);
	}

	private ConnectionEditPart connection(Transition t) {
		// A transition has two edit parts: its line is registered under the connection model,
		// while the transition itself maps to the label box part.
		return part(t.getConnectionModel());
	}

	private NodeFigure figure(State s) {
		return (NodeFigure) part(s).getFigure();
	}

	private Point centre(State s) {
		return s.getConstraint().getCenter();
	}

	private void undo() {
		stack().undo();
		// Flushing after undo lets the restored model reach the figures before anything is
		// asserted.
		flush();
	}

	/**
	 * The palette's State entry, as its creation tool asks the diagram (the tool's own mouse handling asks the edit
	 * parts for adapters through the running platform, so the request is sent here directly).
	 */
	@Test
	public void stateFromThePaletteIsNumberedAndPlacedAtTheClick() {
		// The palette entry's creation factory is what the creation tool would put into its
		// request, so the diagram answers with the same command a click would get.
		CreateRequest create = new CreateRequest();
		create.setFactory((CreationFactory) paletteEntry("com.fenvavio.redstate.ui.palette.state")
				.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
		// At zoom 1, viewer and model coordinates coincide, so the new state's constraint starts
		// at exactly this point with the default 65x35 size.
		create.setLocation(new Point(300, 200));
		run(viewer.getContents(), create);

		// The new state takes the next free number after "state 1" and "state 2".
		State added = state("state 3");
		assertEquals(new Rectangle(300, 200, 65, 35), added.getConstraint());
		assertEquals(new Rectangle(300, 200, 65, 35), figure(added).getBounds());
		assertEquals("state 3", figure(added).getLabel().getText());
		assertTrue(sm.isDirty());
	}

	/** The palette's Transition tool, clicked on a source and then on a target state. */
	@Test
	public void transitionToolConnectsTwoStatesAndLoopsBackOnOne() {
		// The tool is activated again before the second connection, so the test does not depend on
		// it staying active once a connection is made.
		domain.setActiveTool(paletteEntry("com.fenvavio.redstate.ui.palette.transition").createTool());
		// The first click picks the source and the second the target, so this pair makes a
		// transition from state 2 back to state 1.
		click(centre(state("state 2")));
		click(centre(state("state 1")));
		domain.setActiveTool(paletteEntry("com.fenvavio.redstate.ui.palette.transition").createTool());
		click(centre(state("state 2")));
		click(centre(state("state 2")));

		List<Transition> fromTwo = state("state 2").getSourceTransitions();
		assertEquals(2, fromTwo.size());
		// Source transitions keep their creation order: the transition back to state 1 first, then
		// the loop.
		Transition back = fromTwo.get(0), loop = fromTwo.get(1);
		assertSame(state("state 1"), back.getTarget());
		assertTrue(loop.isLoopBack());
		assertEquals(3, sm.getTransitions().size());

		NodeFigure two = figure(state("state 2"));
		Connection line = connection(back).getConnectionFigure();
		assertSame(two.getConnectionAnchor(), line.getSourceAnchor());
		assertSame(figure(state("state 1")).getConnectionAnchor(), line.getTargetAnchor());
		// The loop leaves on the right anchor and comes back on the left one, through its bendpoint.
		Connection loopLine = connection(loop).getConnectionFigure();
		assertSame(two.getRightConnectionAnchor(), loopLine.getSourceAnchor());
		assertSame(two.getLeftConnectionAnchor(), loopLine.getTargetAnchor());
		// Three points: the right anchor, the loop's one bendpoint, and the left anchor.
		assertEquals(3, loopLine.getPoints().size());
		assertTrue(part(loop) instanceof TransitionInfoEditPart);
	}

	/** A label box with only its target known is first placed at the target's top right, as a loop's box is. */
	@Test
	public void labelOfATransitionWithOnlyATargetStartsBesideTheTarget() {
		State two = state("state 2");
		Transition toTwo = new Transition(null, two, null, null, sm);
		// State 2's constraint is (205,10,65,35), so its top right is (270,10) and the expected
		// midpoint is (290,50).
		assertEquals(two.getConstraint().getTopRight().getTranslated(20, 40), new TransitionInfoEditPart(toTwo).getMidPoint());
	}

	/**
	 * Moving a state carries the label boxes of its unselected transitions along (Transition.reposition): a loop's
	 * box by the same offset, the box of a line at the same place along it and the same distance off it. Undo
	 * puts back every constraint.
	 */
	@Test
	public void movingAndResizingCarryUnselectedLabelsAndUndoRestoresEveryConstraint() {
		State one = state("state 1"), two = state("state 2");
		// The loop is built directly on the model, not through a command; flush creates its line
		// and label box parts.
		Transition loop = new Transition(two, two, null, null, sm);
		flush();
		// The snapshot is taken after the loop exists, because undoing every command later never
		// removes it.
		String before = TestSupport.describe(sm);
		Rectangle loopBox = loop.getConstraint().getCopy();
		Point goCentre = go().getConstraint().getCenter();
		// Centres use integer halves: state 1 is at (42,27) and state 2 at (237,27), so the line
		// is horizontal at first, and off is the box's signed vertical distance from it.
		double along = along(goCentre, centre(one), centre(two)), off = off(goCentre, centre(one), centre(two));

		ChangeBoundsRequest move = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		move.setEditParts((EditPart) part(two));
		move.setMoveDelta(new Point(0, 200));
		// The move request goes to state 2's own part, with state 2 as its only edit part, as a
		// drag of that state would.
		run(part(two), move);

		assertEquals(new Rectangle(205, 210, 65, 35), two.getConstraint());
		assertEquals(two.getConstraint(), figure(two).getBounds());
		assertEquals(loopBox.getTranslated(0, 200), loop.getConstraint());
		Point moved = go().getConstraint().getCenter();
		// The fraction along the line is kept to within 0.02, and the distance off it to within 2
		// pixels, which allows for the box location being rounded to whole pixels.
		assertEquals(along, along(moved, centre(one), centre(two)), 0.02);
		assertEquals(off, off(moved, centre(one), centre(two)), 2);

		// A selected label box moves with its own request, so the state's move leaves it.
		viewer.select(part(go()));
		Rectangle goBox = go().getConstraint().getCopy();
		// The request still names state 2 as its edit part; only the delta changes.
		move.setMoveDelta(new Point(-100, 0));
		run(part(two), move);
		assertEquals(goBox, go().getConstraint());

		ChangeBoundsRequest resize = new ChangeBoundsRequest(RequestConstants.REQ_RESIZE);
		resize.setEditParts((EditPart) part(one));
		resize.setSizeDelta(new Dimension(20, 10));
		// A resize by (20,10) keeps the location and grows 65x35 to 85x45.
		run(part(one), resize);
		assertEquals(new Rectangle(10, 10, 85, 45), one.getConstraint());

		ChangeBoundsRequest moveBox = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		moveBox.setEditParts((EditPart) part(go()));
		moveBox.setMoveDelta(new Point(30, 5));
		run(part(go()), moveBox);
		// This holds only if the resize of state 1 also left the selected box where it was, since
		// goBox was captured before the resize.
		assertEquals(goBox.getLocation().getTranslated(30, 5), go().getConstraint().getLocation());
		assertEquals(go().getConstraint().getLocation(), part(go()).getFigure().getBounds().getLocation());

		// Undo runs until the stack is empty, so every command above is reverted in reverse order.
		while (stack().canUndo())
			undo();
		assertEquals(before, TestSupport.describe(sm));
	}

	/** Position of p along the line from a to b, 0 at a and 1 at b. */
	private static double along(Point p, Point a, Point b) {
		// Projects p onto a to b: with a=(42,27), b=(237,27) and p=(142,27), dx=195 and dy=0,
		// giving 100*195/195² ≈ 0.513. If a equals b, the double division gives NaN rather than
		// throwing.
		double dx = b.x - a.x, dy = b.y - a.y;
		return ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
	}

	/** Signed distance of p from the line from a to b. */
	private static double off(Point p, Point a, Point b) {
		// The cross product divided by the line's length. For a line going right (dx>0, dy=0), a
		// point with a larger y, which is lower on screen, gives a positive result.
		double dx = b.x - a.x, dy = b.y - a.y;
		return ((p.y - a.y) * dx - (p.x - a.x) * dy) / Math.hypot(dx, dy);
	}

	/**
	 * State 3 is added straight to the model, outside any command, so the two undos at the end
	 * revert only the two reconnections.
	 */
	@Test
	public void reconnectingTheEndsMovesTheLineAndUndoPutsItBack() {
		State three = new State("state 3", 100, 200, 65, 35);
		sm.addState(three);
		flush();
		Transition go = go();
		ConnectionEditPart line = connection(go);

		ReconnectRequest target = new ReconnectRequest(RequestConstants.REQ_RECONNECT_TARGET);
		target.setConnectionEditPart(line);
		target.setTargetEditPart(part(three));
		// The reconnect request is sent to the part the end is dropped on, as a reconnection drag
		// would deliver it.
		run(part(three), target);
		assertSame(three, go.getTarget());
		assertSame(part(three), line.getTarget());
		// Go was state 2's only incoming transition, so state 2 has none once the target is moved.
		assertTrue(state("state 2").getTargetTransitions().isEmpty());

		// Reconnecting the source onto the target makes a loop, which takes the loop-back anchors.
		ReconnectRequest source = new ReconnectRequest(RequestConstants.REQ_RECONNECT_SOURCE);
		source.setConnectionEditPart(line);
		source.setTargetEditPart(part(three));
		run(part(three), source);
		assertTrue(go.isLoopBack());
		assertSame(part(three), line.getSource());
		assertSame(figure(three).getRightConnectionAnchor(), line.getConnectionFigure().getSourceAnchor());

		// Undo reverts the source reconnection first, then the target one. The same
		// ConnectionEditPart object is reattached to the original states.
		undo();
		undo();
		assertSame(state("state 1"), go.getSource());
		assertSame(state("state 2"), go.getTarget());
		assertSame(part(state("state 1")), line.getSource());
		assertSame(part(state("state 2")), line.getTarget());
	}

	/**
	 * Index counts bendpoints only, from 0; at zoom 1 the location is in model coordinates.
	 */
	private BendpointRequest bendpoint(Object type, int index, Point at) {
		BendpointRequest request = new BendpointRequest();
		request.setType(type);
		request.setSource(connection(go()));
		request.setIndex(index);
		request.setLocation(at);
		return request;
	}

	/** Drags bendpoint index onto the straight line between its neighbours, which deletes it. */
	private void straighten(int index) {
		ConnectionEditPart line = connection(go());
		// Route point 0 is the source anchor, so bendpoint i is route point i+1 and its neighbours
		// are points i and i+2. Their midpoint lies on the straight chord between them.
		BendpointRequest drag = bendpoint(RequestConstants.REQ_MOVE_BENDPOINT, index,
				route().getPoint(index).getTranslated(route().getPoint(index + 2)).scale(0.5));
		// Feedback is shown before the command is asked for and erased afterwards, in the same
		// order a drag produces them.
		line.showSourceFeedback(drag);
		Command delete = line.getCommand(drag);
		line.eraseSourceFeedback(drag);
		// Dropping a bendpoint onto the chord between its neighbours yields a delete command
		// instead of a move.
		assertTrue(delete instanceof DeleteBendpointCommand);
		stack().execute(delete);
		flush();
	}

	private PointList route() {
		return connection(go()).getConnectionFigure().getPoints();
	}

	private static void assertNear(Point expected, Point actual) {
		// Allows 1.5 pixels for rounding between a requested bendpoint and the routed point.
		assertTrue(expected + " != " + actual, expected.getDistance(actual) <= 1.5);
	}

	/**
	 * A bendpoint is created, moved and deleted on the go line; the line is routed through it and drawn as a
	 * curve through it, not as two straight pieces; each step undoes.
	 */
	@Test
	public void bendpointsAreCreatedMovedAndDeletedAndTheLineCurvesThroughThem() {
		ConnectionEditPart line = connection(go());
		// With no bendpoints, the route is just the source and target anchor points.
		assertEquals(2, route().size());

		run(line, bendpoint(RequestConstants.REQ_CREATE_BENDPOINT, 0, new Point(140, 150)));
		assertEquals(1, go().getBendpoints().size());
		assertEquals(3, route().size());
		assertNear(new Point(140, 150), route().getPoint(1));
		Connection curve = line.getConnectionFigure();
		// chordMiddle is halfway between the source anchor and the bendpoint. A polyline would
		// pass through it; the curve passes to one side.
		Point start = route().getPoint(0), chordMiddle = start.getTranslated(route().getPoint(1)).scale(0.5);
		assertTrue(curve.containsPoint(140, 150));
		assertFalse(curve.containsPoint(chordMiddle.x, chordMiddle.y));
		// The curve is checked twice: once by hit testing and once by the pixels it actually
		// paints.
		ImageData drawn = draw(curve);
		assertTrue(inked(drawn, new Point(140, 150)));
		assertFalse(inked(drawn, chordMiddle));

		run(line, bendpoint(RequestConstants.REQ_MOVE_BENDPOINT, 0, new Point(140, 250)));
		assertNear(new Point(140, 250), route().getPoint(1));
		// The stack now holds create, move and delete, which the three undos below revert in
		// reverse order.
		straighten(0);
		assertTrue(go().getBendpoints().isEmpty());
		assertEquals(2, route().size());
		assertTrue(sm.isDirty());

		undo();
		assertNear(new Point(140, 250), route().getPoint(1));
		undo();
		assertNear(new Point(140, 150), route().getPoint(1));
		undo();
		assertTrue(go().getBendpoints().isEmpty());
		assertEquals(2, route().size());
	}

	/** Undoing the delete of the first of two bendpoints puts it back first, not last. */
	@Test
	public void undoneBendpointDeleteReturnsToItsIndex() {
		ConnectionEditPart line = connection(go());
		run(line, bendpoint(RequestConstants.REQ_CREATE_BENDPOINT, 0, new Point(120, 120)));
		// Index 1 inserts after the first bendpoint, so the two sit at route points 1 and 2.
		run(line, bendpoint(RequestConstants.REQ_CREATE_BENDPOINT, 1, new Point(180, 120)));
		TransitionBendpoint first = go().getBendpoints().get(0), second = go().getBendpoints().get(1);

		// Straightening index 0 uses route points 0 and 2, that is, the source anchor and the
		// second bendpoint at (180,120).
		straighten(0);
		assertEquals(Arrays.asList(second), go().getBendpoints());
		undo();
		// Undo must reinsert the same bendpoint object at index 0, ahead of the second one.
		assertEquals(Arrays.asList(first, second), go().getBendpoints());
		assertNear(new Point(120, 120), route().getPoint(1));
		assertNear(new Point(180, 120), route().getPoint(2));
	}

	/** The connection painted alone on white. */
	private ImageData draw(Connection connection) {
		Rectangle box = connection.getBounds();
		// The image runs from the origin to the connection's bottom right, so pixel (x,y) is
		// figure point (x,y) with no offset; right() and bottom() are exclusive, hence the +1.
		Image image = new Image(display, box.right() + 1, box.bottom() + 1);
		GC gc = new GC(image);
		SWTGraphics graphics = new SWTGraphics(gc);
		graphics.setBackgroundColor(ColorConstants.white);
		// A white ground with black ink lets inked tell paint from background by the red channel
		// alone.
		graphics.fillRectangle(0, 0, box.right() + 1, box.bottom() + 1);
		graphics.setForegroundColor(ColorConstants.black);
		connection.paint(graphics);
		// Graphics is disposed before its GC, and both before the pixels are read; the ImageData
		// copy outlives the image's disposal.
		graphics.dispose();
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	/** Whether anything but white was painted within a pixel of p. */
	private static boolean inked(ImageData data, Point p) {
		// Checks the 3x3 pixels around p, so p must be at least one pixel inside the image or
		// getPixel throws.
		for (int x = p.x - 1; x <= p.x + 1; x++)
			for (int y = p.y - 1; y <= p.y + 1; y++)
				if (data.palette.getRGB(data.getPixel(x, y)).red < 128)
					return true;
		return false;
	}

	private Text directEdit(State s) {
		// The state is selected before the direct edit request, which opens the cell editor over
		// it; flush lets the editor control appear.
		viewer.select(part(s));
		part(s).performRequest(new DirectEditRequest());
		flush();
		// The cell editor's Text is a child of the viewer's control; only a visible one counts.
		for (Control c : ((org.eclipse.swt.widgets.Composite) viewer.getControl()).getChildren())
			if (c instanceof Text && c.isVisible())
				return (Text) c;
		throw new AssertionError("no cell editor");
	}

	private void type(Text text, String name) {
		text.setText(name);
		// DefaultSelection is the event Enter raises in a single-line Text, which makes the cell
		// editor apply its value.
		text.notifyListeners(SWT.DefaultSelection, new Event());
		flush();
	}

	/**
	 * The name is edited in a text box laid over the state's label, also when zoomed; the label follows the typing;
	 * Enter renames through the command stack. A name that clashes by safe name, or an empty one, is refused.
	 */
	@Test
	public void stateIsRenamedInPlaceAndClashingOrEmptyNamesAreRefused() {
		// At zoom 2, the check below covers scaled label bounds; the label's text bounds are
		// turned into control coordinates to compare with the Text's bounds.
		zoom().setZoom(2);
		State one = state("state 1");
		Text text = directEdit(one);
		assertEquals("state 1", text.getText());
		Rectangle label = figure(one).getLabel().getTextBounds().getCopy();
		figure(one).getLabel().translateToAbsolute(label);
		org.eclipse.swt.graphics.Rectangle box = text.getBounds();
		assertTrue(box + " over " + label, box.contains(label.getCenter().x, label.getCenter().y)
				&& box.width >= label.width);

		// Setting the text without Enter updates only the figure's label; the rename command comes
		// from type below.
		text.setText("idle");
		assertEquals("idle", figure(one).getLabel().getText());
		type(text, "idle");
		assertEquals("idle", one.getName());
		assertEquals("idle", figure(one).getLabel().getText());
		undo();
		assertEquals("state 1", one.getName());
		assertEquals("state 1", figure(one).getLabel().getText());

		// Each refused name gets a newly opened editor, and the name and label must both stay
		// "state 1".
		for (String refused : new String[] { "state-2", "" }) {
			type(directEdit(one), refused);
			assertEquals("state 1", one.getName());
			assertEquals("state 1", figure(one).getLabel().getText());
		}
	}

	/**
	 * Deleting a state takes its transition with it, line and label box, and undo brings both back, a transition
	 * from the state to itself too; a transition is deleted from its line or from its label box.
	 */
	@Test
	public void deletingStatesTransitionsAndLabelBoxesUndoes() {
		Transition go = go();
		State two = state("state 2");
		// Deleting state 2 also removes go, and both of go's parts, the line and the label box,
		// disappear from the registry.
		run(part(two), new GroupRequest(RequestConstants.REQ_DELETE));
		assertNull(state("state 2"));
		assertTrue(sm.getTransitions().isEmpty());
		assertNull(part(go));
		assertNull(part(go.getConnectionModel()));
		undo();
		// Undo restores the same State and Transition objects, and new parts are registered for
		// them.
		assertSame(two, go.getTarget());
		assertEquals(Arrays.asList(go), sm.getTransitions());
		assertSame(part(two), connection(go).getTarget());
		assertTrue(part(go) instanceof TransitionInfoEditPart);

		// The delete is tried once from the line part and once from the label box part; each is
		// undone before the next.
		for (EditPart from : new EditPart[] { connection(go), part(go) }) {
			run(from, new GroupRequest(RequestConstants.REQ_DELETE));
			assertTrue(sm.getTransitions().isEmpty());
			assertNull(part(go));
			undo();
			assertEquals(Arrays.asList(go), sm.getTransitions());
			assertSame(state("state 1"), go.getSource());
			assertSame(two, go.getTarget());
		}

		domain.setActiveTool(paletteEntry("com.fenvavio.redstate.ui.palette.transition").createTool());
		click(centre(two));
		click(centre(two));
		Transition loop = two.getSourceTransitions().get(0);
		// The loop has state 2 as both its ends; after the undo, it must come back with both ends
		// on state 2.
		run(part(two), new GroupRequest(RequestConstants.REQ_DELETE));
		undo();
		assertSame(two, loop.getSource());
		assertSame(two, loop.getTarget());
	}

	/** Each kind of edit marks the machine dirty, and the saved file gives back the same diagram. */
	@Test
	public void editsMarkTheMachineDirtyAndTheSavedFileKeepsTheDiagram() throws Exception {
		// One move request is reused: each edit that uses it sets its own edit part first.
		ChangeBoundsRequest move = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		move.setMoveDelta(new Point(40, 120));
		CreateRequest create = new CreateRequest();
		create.setFactory((CreationFactory) paletteEntry("com.fenvavio.redstate.ui.palette.state")
				.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY));
		create.setLocation(new Point(400, 300));
		// Order matters: the third edit creates state 3, the fifth renames it to "stop", and the
		// sixth connects state 2 to stop.
		Runnable[] edits = { () -> {
			move.setEditParts((EditPart) part(state("state 2")));
			run(part(state("state 2")), move);
		}, () -> {
			move.setEditParts((EditPart) part(go()));
			run(part(go()), move);
		}, () -> run(viewer.getContents(), create),
				() -> run(connection(go()), bendpoint(RequestConstants.REQ_CREATE_BENDPOINT, 0, new Point(150, 100))),
				() -> type(directEdit(state("state 3")), "stop"), () -> {
					domain.setActiveTool(paletteEntry("com.fenvavio.redstate.ui.palette.transition").createTool());
					click(centre(state("state 2")));
					click(centre(state("stop")));
				} };
		for (Runnable edit : edits) {
			// Clearing before each edit means each dirty check covers that edit alone.
			sm.clearDirty();
			edit.run();
			assertTrue(sm.isDirty());
		}
		// The transition clicked into stop is expected to carry one bendpoint, which the reload
		// must also keep.
		assertEquals(1, state("stop").getTargetTransitions().get(0).getBendpoints().size());

		String before = TestSupport.describe(sm);
		// The machine is saved into a new file and loaded back; the two descriptions must match.
		assertEquals(before, TestSupport.describe(TestSupport.reload(sm, folder.newFile("edited.rsm"))));
	}

	/** A second signal of the same name in a file is dropped, not loaded without a name. */
	@Test
	public void duplicateSignalInAFileIsDropped() throws Exception {
		String rsm = new String(Files.readAllBytes(new File(folder.getRoot(), "motor.rsm").toPath()), "UTF-8");
		// Cuts from the go signal's element up to the first Transition element, so it assumes that
		// signal is the last element before the transitions; replace then doubles it in place.
		String go = rsm.substring(rsm.indexOf("<SmLogical IMemento.internal.id=\"SmSignal\" SML_NAME=\"go\""),
				rsm.indexOf("<Transition"));
		File twice = folder.newFile("twice.rsm");
		Files.write(twice.toPath(), rsm.replace(go, go + go).getBytes("UTF-8"));
		StateMachine loaded = TestSupport.load(twice);
		// The file has the signals RESET and go; the repeated go is dropped, leaving go second.
		assertEquals(2, loaded.getSignals().size());
		assertEquals("go", loaded.getSignals().get(1).getName());
	}
}
