/*
 * Checks that .rsm files load and save through TestSupport, in the way the editor does. Each
 * round-trip test loads or builds a machine, takes its TestSupport.describe text, saves and
 * reloads it through a file in the temporary folder, and compares the two texts. The other tests
 * write edited copies of motor.rsm, or hand-written XML, and check what the load keeps when the
 * file lacks a specification, names an output that does not exist, or names an unknown I/O.
 */
package com.fenvavio.redstate.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.ui.XMLMemento;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;

/** Opening and saving .rsm files through StateMachineManager, as the editor does. */
public class RsmFileTest {

	/**
	 * Each test gets a fresh directory, which is deleted afterwards; reloads and edited copies of
	 * motor.rsm are written there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void softwareMachineSurvivesSaveAndLoad() throws Exception {
		// These asserts pin the motor.rsm fixture: a software machine whose first transition goes
		// to "state 2" on "go", with a two-element action and no bendpoints.
		StateMachine sm = TestSupport.load("motor.rsm", folder.getRoot());
		assertTrue(sm.getSpec() instanceof SmSoftware);
		Transition go = sm.getTransitions().get(0);
		assertEquals("state 2", go.getTarget().getName());
		assertEquals("go", go.getSignal().getName());
		assertEquals(2, go.getAction().getElements().size());
		assertTrue(go.getBendpoints().isEmpty());
		assertEquals(SmLogicalBinOp.class, sm.getSignalByName("go").getLogic().getClass());
		// A bendpoint is added before the description is taken, so the round trip also covers
		// saving bendpoints. Signed, unequal values such as (5, -7) and (-90, 12) make a swapped
		// or negated dimension show up in the compared text.
		TransitionBendpoint bend = new TransitionBendpoint();
		bend.setRelativeDimensions(new Dimension(5, -7), new Dimension(-90, 12));
		go.insertBendpoint(0, bend);

		String before = TestSupport.describe(sm);
		// The description is taken after the edit, so equal texts mean every described field, the
		// new bendpoint included, came back from the file.
		assertEquals(before, TestSupport.describe(TestSupport.reload(sm, folder.newFile("again.rsm"))));
	}

	@Test
	public void sctMachineSurvivesSaveAndLoad() throws Exception {
		// The target is put before SmSCTv1 is built; "Input pin 0", "Output pin 1" and "U_ENTRY"
		// are looked up by name further down.
		StateMachine sm = new StateMachine();
		sm.putSetting(StateMachine.SETTING_TARGET, SmSCTv1.LPC18XX);
		new SmSCTv1(sm, true, true, true);
		State run = new State("run", 200, 100, 65, 35);
		sm.addState(run);
		SmSignal start = new SmSignal(sm, "start", "pin 0 rises");
		SmLogicalBool rising = new SmLogicalBool(sm.getInputByName("Input pin 0"));
		rising.setType(SmLogicalBool.RISING_EDGE);
		start.setLogic(rising);
		sm.addSignal(start);
		SmAction light = new SmAction(sm, "light", "");
		sm.addAction(light);
		light.addElement(new SmActionElement(SmActionElement.SET, sm.getOutputByName("Output pin 1"), null, light));
		Transition t = new Transition(sm.getStateByName("U_ENTRY"), run, start, light, sm);
		t.setPriority(3);
		t.insertBendpoint(1, new TransitionBendpoint());

		String before = TestSupport.describe(sm);
		// This pins the describe format to source, target, signal, action and priority, so that
		// the equality below cannot pass on a text that leaves them out.
		assertTrue(before, before.contains("transition U_ENTRY -> run on start do light priority 3"));
		StateMachine again = TestSupport.reload(sm, folder.newFile("sct.rsm"));
		assertTrue(again.getSpec() instanceof SmSCTv1);
		assertEquals(before, TestSupport.describe(again));
	}

	@Test
	public void fileWithoutSpecificationLoadsNoSpecification() throws Exception {
		File file = folder.newFile("bare.rsm");
		// A minimal file with one State and no specification element.
		Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<StateMachine>\n"
				+ "<State name=\"a\" x=\"1\" y=\"2\" w=\"65\" h=\"35\"/>\n</StateMachine>\n");
		StateMachine sm = TestSupport.load(file);
		assertNotNull(sm.getStateByName("a"));
		assertNull(sm.getSpec());
	}

	/** An action element on an output that the file lacks loads as an empty element; a signal reports its load. */
	@Test
	public void actionElementOnAMissingOutputLoadsEmpty() throws Exception {
		// Only the name in this attribute pair changes, to "horn", which is not an output in the
		// file; the element at index 1 of "action 1" then reads "(none)", while the rest of the
		// file still loads.
		String text = TestSupport.resource("motor.rsm")
				.replace("name=\"beep\" op=\"2\"", "name=\"horn\" op=\"2\"");
		File file = folder.newFile("horn.rsm");
		Files.writeString(file.toPath(), text);
		StateMachine sm = TestSupport.load(file);
		assertEquals("(none)", sm.getActionByName("action 1").getElements().get(1).getName());
		assertEquals("go", sm.getTransitions().get(0).getSignal().getName());

		// The signal is saved into a fresh memento and its SmLogical child is loaded into a new
		// signal; load returns true here, with sm passed as the machine in the last argument.
		XMLMemento saved = XMLMemento.createWriteRoot("StateMachine");
		sm.getSignalByName("go").save(saved, null);
		assertTrue(new SmSignal(new StateMachine()).load(saved.getChild("SmLogical"), null, sm));
	}

	@Test
	public void unknownIoNameStopsTheLoadBeforeTheSpecification() throws Exception {
		// "nowhere" matches no I/O in the file, so resolving this SML_NAME fails during the load.
		String text = TestSupport.resource("motor.rsm")
				.replace("SML_NAME=\"speed\"", "SML_NAME=\"nowhere\"");
		File file = folder.newFile("broken.rsm");
		Files.writeString(file.toPath(), text);
		// The failed load is expected to bring up a dialog, so its answer (0) is set up before the
		// call.
		TestSupport.answerNextDialog(0);
		StateMachine sm = TestSupport.load(file);
		// Both the specification and the transitions are missing, which shows the load stops at
		// the unknown name, ahead of both.
		assertNull(sm.getSpec());
		assertTrue(sm.getTransitions().isEmpty());
	}
}
