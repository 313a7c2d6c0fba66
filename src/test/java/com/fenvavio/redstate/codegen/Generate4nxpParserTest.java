/*
 * Tests run the SCT generator on copies of blink.rsm in a temporary folder. They check the SMD
 * text and user header it writes, the parser files it copies beside the .rsm, its error count, and
 * the modal dialogs it opens. Generation blocks on SWT dialogs, so before generating each test
 * queues a timer that records the visible dialog and presses a preset button; the answers must
 * follow the order in which the dialogs appear. java.io.tmpdir is redirected for each test and
 * restored afterwards, and the registry comes from CodeGeneratorTest's static set-up.
 */
package com.fenvavio.redstate.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/**
 * SCT generation outside the workspace, as GenerateSCTfile runs it after its licence check, with the fzmparser
 * stand-in in stubs/bin (CRT_INSTALL).
 */
public class Generate4nxpParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds the JVM's original tmpdir so tearDown can restore it.
	 */
	private String tmpdir;
	private File parserDir;
	/**
	 * One entry per answered dialog: its title, a colon, then its label and text contents.
	 */
	private final List<String> dialogs = new ArrayList<>();
	/**
	 * The timer runnable that is currently scheduled; it stays null until answerDialogs first
	 * runs.
	 */
	private Runnable answering;

	@BeforeClass
	public static void startLocalFileSystem() throws Exception {
		CodeGeneratorTest.startLocalFileSystem();
	}

	/** The parser runs in java.io.tmpdir; a fresh one keeps its output apart from other runs. */
	@Before
	public void setUp() throws Exception {
		tmpdir = System.getProperty("java.io.tmpdir");
		// Created under the temporary folder, so its contents go when the test ends.
		parserDir = folder.newFolder("tmp");
		System.setProperty("java.io.tmpdir", parserDir.getPath());
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so it must be restored even when a test fails.
		System.setProperty("java.io.tmpdir", tmpdir);
		// A negative delay cancels the pending timer; otherwise the runnable would keep pressing
		// buttons during later tests.
		if (answering != null)
			Display.getDefault().timerExec(-1, answering);
	}

	@Test
	public void writesSmdAndUserHeaderRunsTheParserAndAsksBeforeOverwriting() throws Exception {
		// A single OK for the success dialog.
		answerDialogs(0);
		Generate4nxpParser gen = generate(TestSupport.load("blink.rsm", folder.getRoot()));

		assertEquals(0, gen.getTotalErrors());
		assertEquals(1, dialogs.size());
		// The message lists each written path on its own line, the SMD first and then sct_user.h.
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Generating code: Successfully generated code in:\n"
				+ path("blink.smd") + "\n" + path("sct_user.h") + "\n"));
		String smd = read("blink.smd");
		for (String line : new String[] { "DEVICE LPC18xx;", "STATES 32;", "ASSIGN INPUT Input_pin_0 0;",
				"ASSIGN OUTPUT Output_pin_1 1;", "INPUT Input_pin_0;", "OUTPUT Output_pin_1 HIGH;", "MODE UNIFIED;",
				"DEFINE STATE LOW U_ENTRY;", "DEFINE STATE LOW run;", "DEFINE STATE LOW idle;", "RESETSTATE LOW U_ENTRY;",
				"DEFINE EVENT LOW trans0;", "EVENT trans0 MATCH INPUT (Input_pin_0) RISE;", "EVENT trans0 PRIORITY 2;",
				"EVENT trans0 SETS (Output_pin_1);", "EVENT trans0 STATE (U_ENTRY);", "EVENT trans0 JUMPS (run);",
				"EVENT trans1 U_LIMIT;", "EVENT trans1 CLEARS (Output_pin_1);", "EVENT trans2 IRQ IRQname;",
				"EVENT trans2 SETS (Output_pin_1);\nEVENT trans2 CLEARS (Output_pin_1);", "EVENT trans2 ALLSTATES;",
				// match conditions and capture registers
				"DEFINE CAPTURE UNIFIED cap_0;", "MATCH_COND at_ten COMPARE U WITH {ten};",
				"EVENT trans1 MATCH at_ten AND INPUT (Input_pin_0) HIGH;", "EVENT trans1 CAPTURE (cap_0);",
				"EVENT trans2 MATCH at_ten;" })
			assertTrue(line + "\n" + smd, smd.contains(line));
		assertFalse(smd, smd.contains("U_ALWAYS;"));
		// Compared whole, so any extra or reordered line fails; the #define for ten is absent when
		// ten is not type 6, as the last test shows.
		assertEquals("#ifndef __SCT_USER_H__\n#define __SCT_USER_H__\n#include \"LPC18xx.h\"\n\n#define ten (1000)\n#endif\n",
				read("sct_user.h"));
		// the stand-in's output, made from the SMD, copied next to the .rsm
		assertTrue(read("sct_fsm.h").contains("#define SCT_FSM_STATE_run 1 /* L counter */"));
		assertTrue(read("sct_fsm.c").contains("{ 'L', 0x00000001u, SCT_FSM_STATE_run, 0x00000002u, 0x00000000u, 2, "
				+ "\"INPUT (Input_pin_0) RISE\", \"\" }, /* trans0 */"));

		// again: the parser's files are there now, so it asks, and Cancel keeps them and sct_user.h
		Files.writeString(new File(folder.getRoot(), "sct_fsm.c").toPath(), "kept");
		Files.writeString(new File(folder.getRoot(), "sct_user.h").toPath(), "kept");
		dialogs.clear();
		// Cancel answers the overwrite warning.
		answerDialogs(1);
		gen = generate(TestSupport.load(new File(folder.getRoot(), "blink.rsm")));
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Warning overwriting file(s): Warning: Any sct_fsm.c, sct_fsm.h"));
		// Cancelling counts as one error.
		assertEquals(1, gen.getTotalErrors());
		assertEquals("kept", read("sct_fsm.c"));
		assertEquals("kept", read("sct_user.h"));
	}

	/** A parser that can't be run is reported, and generation stops before the copy step. */
	@Test
	public void parserThatCannotRunStopsBeforeTheCopy() throws Exception {
		// A working directory that does not exist makes ProcessBuilder.start throw the IOException
		// whose message the dialog shows.
		System.setProperty("java.io.tmpdir", new File(parserDir, "missing").getPath());
		answerDialogs(0);
		Generate4nxpParser gen = generate(TestSupport.load("blink.rsm", folder.getRoot()));

		assertEquals(dialogs.toString(), 1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("io err: java.io.IOException: Cannot run program"));
		// A single dialog and a single error show that nothing ran after the failure.
		assertEquals(1, gen.getTotalErrors());
	}

	/** Output beyond what a pipe holds is read while the parser runs, so it can't block; each line is an error. */
	@Test
	public void longParserOutputIsReadWhileTheParserRuns() throws Exception {
		// The first OK answers the success dialog of generate; the second answers the errors
		// dialog from the direct call below.
		answerDialogs(0, 0);
		Generate4nxpParser gen = generate(TestSupport.load("blink.rsm", folder.getRoot()));
		Thread test = Thread.currentThread();
		// A watchdog interrupts the test thread after ten seconds, so a blocked read fails instead
		// of hanging the build.
		Thread timeout = new Thread(() -> {
			try {
				Thread.sleep(10000);
				test.interrupt();
			} catch (InterruptedException e) {
			}
		});
		timeout.start();
		try {
			// 5000 copies of "bad;" give 25,000 characters of input and one error line per
			// statement, numbered 1 to 5000.
			gen.parseTheSMDfile(new StringBuffer("bad;\n".repeat(5000)), new Path(folder.getRoot().getPath()), false);
		} finally {
			// Stops the watchdog, then clears any interrupt that reached the test thread before it
			// stopped, so the flag does not leak into later code.
			timeout.interrupt();
			Thread.interrupted();
		}

		// Exactly 5000 means the earlier generate contributed no errors and every output line was
		// counted.
		assertEquals(5000, gen.getTotalErrors());
		assertTrue(dialogs.get(1), dialogs.get(1).startsWith("Errors generating code: "));
		assertTrue(dialogs.get(1), dialogs.get(1).contains("statement 5000: cannot parse 'bad'"));
	}

	/** LPC8xx allows 2 states (X_ALWAYS not counted): the pre-flight check warns, Cancel stops, OK goes on. */
	@Test
	public void lpc8xxLimitsAndTooManyStatesWarnBeforeGenerating() throws Exception {
		File rsm = new File(folder.getRoot(), "blink.rsm");
		Files.writeString(rsm.toPath(), TestSupport.resource("blink.rsm").replace("LPC18xx", "LPC8xx"));
		StateMachine sm = TestSupport.load(rsm);

		// Cancel answers the pre-flight warning.
		answerDialogs(1);
		Generate4nxpParser gen = generate(sm);
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Warning problems with State Machine: Warning: 4 problems detected"));
		assertTrue(dialogs.get(0), dialogs.get(0).contains("State 'run': Too many states"));
		// generate creates blink.smd empty before the generator runs, so empty content shows that
		// nothing was written.
		assertEquals("", read("blink.smd"));
		assertFalse(new File(folder.getRoot(), "sct_user.h").exists());

		dialogs.clear();
		// OK answers the warning, then the success dialog.
		answerDialogs(0, 0);
		gen = generate(sm);
		assertEquals(2, dialogs.size());
		assertEquals(0, gen.getTotalErrors());
		assertTrue(read("blink.smd").contains("DEVICE LPC8xx;\nSTATES 2;\nOUTPUTS 4;\nINPUTS 4;\nEVENTS 6;\n"));
		assertTrue(read("sct_user.h").contains("#include \"LPC8xx.h\""));
	}

	/**
	 * A match whose value is no const int is refused: warned, no MATCH_COND line or #define, an error line in
	 * place of the event's MATCH, and nothing from the parser is copied.
	 */
	@Test
	public void matchWithoutConstIntValueIsRefused() throws Exception {
		File rsm = new File(folder.getRoot(), "blink.rsm");
		// Type 1 in place of 6 means ten is no longer a const int, so both signals that use it are
		// refused.
		Files.writeString(rsm.toPath(), TestSupport.resource("blink.rsm").replace("Name=\"ten\" Type=\"6\"", "Name=\"ten\" Type=\"1\""));
		answerDialogs(0, 0);
		Generate4nxpParser gen = generate(TestSupport.load(rsm));

		assertEquals(2, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).contains("Transition from run to idle: Missing match value in signal"));
		assertTrue(dialogs.get(1), dialogs.get(1).startsWith("Errors generating code: "));
		// One error for each refused signal, 'both' and 'tick'.
		assertEquals(2, gen.getTotalErrors());
		String smd = read("blink.smd");
		assertFalse(smd, smd.contains("MATCH_COND"));
		assertTrue(smd, smd.contains("# ERROR: Invalid signal 'both' has to be one match condition"));
		assertTrue(smd, smd.contains("# ERROR: Invalid signal 'tick' has to be one match condition"));
		assertFalse(read("sct_user.h").contains("#define ten"));
		assertFalse(new File(folder.getRoot(), "sct_fsm.c").exists());
	}

	/** As GenerateSCTfile outside the workspace: the current machine, the .smd next to the .rsm. */
	private Generate4nxpParser generate(StateMachine sm) throws Exception {
		StateMachineManager.getInstance().addNewStateMachine(sm);
		IPath parentPath = new Path(folder.getRoot().getPath());
		// The "Main output file" setting names the .smd; it is created when absent so the store
		// names an existing file, and a second run reuses it.
		File file = parentPath.append(sm.getSetting("Main output file")).toFile();
		if (!file.exists())
			assertTrue(file.createNewFile());
		// Reads back the current machine from the manager, which is the one registered just above.
		return new Generate4nxpParser(StateMachineManager.getInstance().getStateMachine(),
				EFS.getLocalFileSystem().getStore(file.toURI()), parentPath);
	}

	/**
	 * Presses the given buttons (0 OK, 1 Cancel) in the next modal dialogs in turn, and records each dialog's
	 * title and texts; any further dialog is recorded and closed with button 0.
	 */
	private void answerDialogs(int... buttons) {
		// Timer runnables run whenever an event loop turns, which includes the loop of a modal
		// dialog while the generator waits on it.
		Display display = Display.getDefault();
		// Cancels the previous loop so only one runnable answers dialogs.
		if (answering != null)
			display.timerExec(-1, answering);
		// n counts the dialogs seen since this call. For example, after clear and answerDialogs(0,
		// 0), first is 0, and the second dialog gets n = 1 and button 0.
		int first = dialogs.size();
		answering = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// A JFace window stores itself as its shell's data, which tells dialogs apart
					// from other shells.
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						StringBuilder text = new StringBuilder(shell.getText()).append(':');
						texts(shell, text);
						dialogs.add(text.toString());
						int n = dialogs.size() - 1 - first;
						TestSupport.press((Dialog) shell.getData(), n < buttons.length ? buttons[n] : 0);
						// Only one dialog is handled per tick; any other is handled on a later
						// tick.
						break;
					}
				}
				// Reschedules itself every 50 ms until it is cancelled.
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, answering);
	}

	private static void texts(Composite parent, StringBuilder text) {
		for (Control c : parent.getChildren()) {
			// Only Label and Text give text. Any other control gives an empty string, and
			// composites among them are searched recursively.
			String t = c instanceof Label ? ((Label) c).getText() : c instanceof Text ? ((Text) c).getText() : "";
			if (!t.isEmpty())
				text.append(' ').append(t);
			else if (c instanceof Composite)
				texts((Composite) c, text);
		}
	}

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}
}
