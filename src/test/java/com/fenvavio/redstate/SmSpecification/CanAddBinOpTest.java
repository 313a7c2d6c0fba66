/*
 * Builds one signal's logic on an SCT machine by hand and, at each step, asks the spec whether AND
 * or OR may be added to a given node; a software spec allows what SCT refuses. It ends by checking
 * the warning that a transition on this signal gives when a side of its AND has no I/O.
 */
package com.fenvavio.redstate.SmSpecification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.statemachine.SmLogicalBinOp;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;

/** Where AND and OR may be added (the canAddBinOp property that plugin.xml tests on the selected node). */
public class CanAddBinOpTest {

	@Test
	public void anSctSignalTakesAndOrOnlyAtItsTop() {
		StateMachine sm = ViewHarness.sct(SmSCTv1.LPC8XX);
		SmSCTv1 sct = (SmSCTv1) sm.getSpec();
		SmSignal signal = new SmSignal(sm, "start", "");
		SmLogicalBool pin = new SmLogicalBool(sm.getInputByName("Input pin 0"));
		signal.setLogic(pin);
		assertTrue(sct.canAddBinOp(signal));
		assertTrue(sct.canAddBinOp(pin));
		SmLogicalBinOp and = new SmLogicalBinOp(SmLogicalBinOp.LOGICAL_AND);
		// The pin moves under the new AND: the signal's logic becomes and, whose left side is the
		// pin.
		signal.replaceChild(pin, and);
		and.setLHS(pin);
		assertTrue(sct.canAddBinOp(and));
		// Once the pin is a side of an AND rather than the top, SCT refuses AND or OR on it.
		assertFalse(sct.canAddBinOp(pin));
		// A side of a match, and null, are refused as well.
		assertFalse(sct.canAddBinOp(new SmLogicalMatch(null, null).getChildren()[0]));
		assertFalse(sct.canAddBinOp(null));
		assertTrue(new SmSoftware(new StateMachine(), false, false).canAddBinOp(pin));

		// a transition on an AND whose condition has no I/O yet is warned of, as a lone one is
		Transition t = new Transition(sm.getStateByName("U_ENTRY"), sm.getStateByName("U_ENTRY"), signal, null, sm);
		// SmLogicalBool with null has no I/O; it is the side the warning is about.
		and.setRHS(new SmLogicalBool(null));
		assertTrue(t.getWarningMessages(), t.getWarningMessages().contains("Missing match in AND or OR signal"));
	}
}
