/*
 * Checks what the singleton StateMachineManager tells its observers (the views) when a machine is
 * closed: removing a machine sends each observer exactly one SmMessage, STATEMACHINE_REMOVED,
 * carrying that same machine.
 */
package com.fenvavio.redstate.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;

/** What the manager tells the views, which observe it. */
public class StateMachineManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void closingAMachineTellsTheViews() throws Exception {
		// getInstance returns state that is shared across tests, so the finally block detaches the
		// observer and clears the current machine.
		StateMachineManager manager = StateMachineManager.getInstance();
		StateMachine sm = TestSupport.load("motor.rsm", folder.getRoot());
		manager.addNewStateMachine(sm);
		List<Object> heard = new ArrayList<>();
		Observer view = (o, arg) -> heard.add(arg);
		manager.addObserver(view);
		try {
			manager.removeStateMachine(sm);
		} finally {
			manager.deleteObserver(view);
			manager.setStateMachine(null);
		}
		// Exactly one notification is expected for a single removal.
		assertEquals(1, heard.size());
		assertEquals(SmMessage.STATEMACHINE_REMOVED, ((SmMessage) heard.get(0)).getMessage());
		assertSame(sm, ((SmMessage) heard.get(0)).getObject());
	}
}
