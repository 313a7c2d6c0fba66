/*
 * Static helpers for tests. load copies a classpath resource into a folder and loads it through
 * StateMachineManager, and reload saves and loads again. describe writes a machine as one line per
 * item, with settings sorted, so a round trip can be compared with assertEquals. The dialog
 * helpers press a JFace dialog button by calling its protected buttonPressed. answerNextDialog
 * polls the display every 50 ms until a dialog is visible, so it must be called before the code
 * that opens the dialog blocks in its modal loop.
 */
package com.fenvavio.redstate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.redstate.statemachine.TransitionBendpoint;

/** Loading, saving and describing machines, and answering the dialogs that the code opens. */
public final class TestSupport {

	/**
	 * No instances; every member is static.
	 */
	private TestSupport() {
	}

	/** Copies a test resource into folder and loads it as the editor does. */
	public static StateMachine load(String resource, File folder) throws IOException {
		File file = new File(folder, resource);
		// The name resolves relative to this class's package; a resource that does not exist gives
		// a null stream, and Files.copy then throws NullPointerException.
		try (InputStream in = TestSupport.class.getResourceAsStream(resource)) {
			// REPLACE_EXISTING lets one resource be loaded twice into the same folder, as
			// SignalViewTest does with motor.rsm.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return load(file);
	}

	/** The text of a test resource beside this class. */
	public static String resource(String name) throws IOException {
		// Decoded with the platform's default charset.
		return new String(TestSupport.class.getResourceAsStream(name).readAllBytes());
	}

	public static StateMachine load(File file) {
		StateMachine machine = new StateMachine();
		// The manager fills the empty machine passed in; the same object is returned.
		StateMachineManager.getInstance().loadStateMachine(file.getPath(), machine);
		return machine;
	}

	/** Saves and loads again. */
	public static StateMachine reload(StateMachine machine, File file) {
		// The save's failure is only a boolean; turning it into an AssertionError stops the test
		// before it loads an old file.
		if (!StateMachineManager.getInstance().saveStateMachine(machine, file.toURI()))
			throw new AssertionError("save failed");
		return load(file);
	}

	/** Everything a file keeps of a machine, as text, so that two machines can be compared. */
	public static String describe(StateMachine sm) {
		StringBuilder b = new StringBuilder();
		// A machine with no spec writes "spec null".
		b.append("spec ").append(sm.getSpec() == null ? null : sm.getSpec().getClass().getSimpleName()).append('\n');
		// Copied into a TreeMap so settings come out sorted by key, whatever the order of the
		// machine's own map.
		new java.util.TreeMap<>(sm.getSettings()).forEach((k, v) -> b.append("setting ").append(k).append('=').append(v).append('\n'));
		for (SmIO io : sm.getInputs())
			b.append("input ").append(io.getName()).append(' ').append(io.getType()).append(' ').append(io.getSource()).append('\n');
		for (SmIO io : sm.getOutputs())
			b.append("output ").append(io.getName()).append(' ').append(io.getType()).append(' ').append(io.getSource()).append('\n');
		for (State s : sm.getStates())
			b.append("state ").append(s.getName()).append(' ').append(s.getConstraint()).append('\n');
		for (SmAction a : sm.getActions()) {
			b.append("action ").append(a.getName()).append(" '").append(a.getDescription()).append("'");
			for (SmActionElement e : a.getElements())
				b.append(" [").append(e.getOperation()).append(' ').append(e.getOutput() == null ? null : e.getOutput().getName())
						.append(' ').append(e.getValue()).append(']');
			b.append('\n');
		}
		for (SmSignal s : sm.getSignals())
			b.append("signal ").append(s.getName()).append(": ").append(s.getLogic() == null ? null : s.getLogic().getDescription()).append('\n');
		for (Transition t : sm.getTransitions()) {
			b.append("transition ").append(t.getSource().getName()).append(" -> ").append(t.getTarget() == null ? null : t.getTarget().getName())
					.append(" on ").append(t.getSignal() == null ? null : t.getSignal().getName())
					.append(" do ").append(t.getAction() == null ? null : t.getAction().getName())
					.append(" priority ").append(t.getPriority()).append(' ').append(t.getConstraint());
			for (TransitionBendpoint p : t.getBendpoints())
				b.append(" bp ").append(p.getFirstRelativeDimension()).append(p.getSecondRelativeDimension());
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * Presses a button of the next modal JFace dialog that the code opens on this thread: 0 is OK or Yes, 1 Cancel
	 * or No.
	 */
	public static void answerNextDialog(int button) {
		Display display = Display.getDefault();
		// timerExec runs only while the display's thread handles events, which the modal dialog's
		// own loop does; the runnable reschedules itself every 50 ms until a visible dialog shell
		// appears.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// A JFace window stores itself as its shell's data, which is how a dialog's
					// shell is recognised.
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						press((Dialog) shell.getData(), button);
						// Only the first visible dialog found is answered, and polling stops.
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	/** Presses a button of an open JFace dialog, as a click on it would: 0 is OK or Yes, 1 Cancel or No. */
	public static void press(Dialog dialog, int button) {
		try {
			// buttonPressed is protected on Dialog, so it is looked up there and made accessible;
			// invoke still dispatches to a subclass override.
			Method pressed = Dialog.class.getDeclaredMethod("buttonPressed", int.class);
			pressed.setAccessible(true);
			pressed.invoke(dialog, button);
		} catch (ReflectiveOperationException e) {
			// A missing method or a failed call becomes a test failure.
			throw new AssertionError(e);
		}
	}
}
