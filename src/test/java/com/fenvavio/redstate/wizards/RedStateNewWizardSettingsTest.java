/*
 * Tests the new-file wizard's settings page, built in a bare Shell under a wizard whose getModel
 * returns the test's own StateMachine. Setup collects the page's direct Text and Combo children in
 * creation order; fill then sets the type combo and the texts by index. applySettings writes the
 * page into the model, and the model is saved and reloaded through a file to check what Finish
 * would store. Without a licence, every machine type leaves the page incomplete.
 */
package com.fenvavio.redstate.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.Activator;
import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.ViewHarness;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.statemachine.StateMachine;

/**
 * The new-file wizard's settings page: the licence keeps it from finishing, and behind that check the settings it
 * applies make the machine that Finish saves.
 */
public class RedStateNewWizardSettingsTest {

	@Rule
	public ViewHarness harness = new ViewHarness();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The wizard below returns this instance, so applySettings writes into the same machine that
	 * is reloaded afterwards.
	 */
	private final StateMachine model = new StateMachine();
	private RedStateNewWizardSettings page;
	private Shell shell;
	private final List<Text> texts = new ArrayList<>();
	private final List<Combo> combos = new ArrayList<>();

	@Before
	public void createPage() throws Exception {
		harness.start(new Activator());
		shell = new Shell();
		page = new RedStateNewWizardSettings("New State Machine");
		page.setWizard(new RedStateNewWizard() {
			@Override
			public StateMachine getModel() {
				return model;
			}
		});
		page.createControl(shell);
		// Only the direct children are scanned, so list indices follow the order in which the page
		// creates its controls; fill depends on that order.
		for (Control c : ((Composite) page.getControl()).getChildren()) {
			if (c instanceof Text)
				texts.add((Text) c);
			if (c instanceof Combo)
				combos.add((Combo) c);
		}
	}

	@After
	public void dispose() {
		// Disposing the shell also disposes the page's controls, so each test starts with fresh
		// widgets.
		shell.dispose();
	}

	/** Fills name, main file, action file, dispatch function and prefix, in the page's order. */
	private void fill(String type, String... values) {
		combos.get(0).setText(type);
		for (int i = 0; i < values.length; i++)
			texts.get(i).setText(values[i]);
	}

	@Test
	public void neitherTypeCompletesThePageWithoutALicence() {
		// Every entry of the type combo is tried; none may complete the page, and each must give
		// the licence error.
		for (String type : combos.get(0).getItems()) {
			combos.get(0).setText(type);
			assertFalse(type, page.isPageComplete());
			assertTrue(page.getErrorMessage(), page.getErrorMessage().endsWith("not covered by your licence."));
		}
	}

	@Test
	public void softwareSettingsMakeTheSavedMachine() throws Exception {
		fill("Software state machine", "my motor", "motor.c", "motor_actions.c", "motor_dispatch", "m_");
		page.applySettings();

		StateMachine sm = TestSupport.reload(model, folder.newFile("motor.rsm"));
		assertTrue(sm.getSpec() instanceof SmSoftware);
		assertEquals("my motor", sm.getSetting("Name"));
		assertEquals("motor.c", sm.getSetting("Main output file"));
		// The header names come from the file names with ".c" replaced by ".h": "motor.c" gives
		// "motor.h", and "motor_actions.c" gives "motor_actions.h".
		assertEquals("motor.h", sm.getSetting("Main Header file"));
		assertEquals("motor_actions.h", sm.getSetting("Action Header"));
		assertEquals("motor_dispatch", sm.getSetting("Dispatch Function"));
		assertEquals("m_", sm.getSetting("Prefix"));
		// The initial state and the reset signal named in the settings must exist in the reloaded
		// machine.
		assertNotNull(sm.getStateByName(sm.getSetting("Initial State")));
		assertNotNull(sm.getSignalByName(sm.getSetting("Reset Signal")));
	}

	@Test
	public void sctSettingsMakeTheSavedMachine() throws Exception {
		// Only name, main file, action file and dispatch function are given; the prefix text is
		// left as the page set it.
		fill("NXP State Configurable Timer (SCT)", "blink", "blink.c", "x", "x");
		combos.get(1).setText(SmSCTv1.LPC8XX);
		page.applySettings();

		StateMachine sm = TestSupport.reload(model, folder.newFile("blink.rsm"));
		assertTrue(sm.getSpec() instanceof SmSCTv1);
		// For an SCT machine, the main file "blink.c" is saved as "blink.smd".
		assertEquals("blink.smd", sm.getSetting("Main output file"));
		assertEquals(SmSCTv1.LPC8XX, sm.getSetting("Target"));
		// The header setting follows the chosen target: LPC8XX gives "LPC8xx.h".
		assertEquals("LPC8xx.h", sm.getSetting(SmSCTv1.HEADER_IN_SCT_USER));
		assertNotNull(sm.getStateByName("U_ENTRY"));
		assertNotNull(sm.getStateByName("U_ALWAYS"));
		assertNotNull(sm.getInputByName("Input pin 0"));
	}
}
