/*
 * Builds a C code generator for an .rsm held in a temporary folder, the same way the editor
 * commands build one, then runs its steps and reads back the files it writes. The tests check text
 * fragments, the error flag and the list of created files. Each test then runs gcc on the output
 * in that folder, so gcc must be on the path. The static set-up must run before any generator is
 * built, because without it EFS cannot find the local file system.
 */
package com.fenvavio.redstate.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavio.redstate.TestSupport;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/**
 * Software C generation outside the workspace, as GenerateCfiles and GenerateActionCTemplate run it
 * after their licence check: the loaded machine is the current one and CodeGeneratorFactory picks
 * the generator from the editor input of the .rsm.
 */
public class CodeGeneratorTest {

	/**
	 * Each test gets a new folder that holds the .rsm and every generated file, so output from one
	 * test never reaches another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * EFS, which the generators write through, finds the local file system in the extension registry. Outside
	 * OSGi there is none, so this makes one holding just that extension.
	 */
	@BeforeClass
	public static void startLocalFileSystem() throws CoreException {
		// An existing registry is kept, whether the platform made it or an earlier call did;
		// Generate4nxpParserTest calls this same method.
		if (RegistryFactory.getRegistry() != null)
			return;
		// The registry accepts contributions only with the master token it was created with, so
		// the same object is passed to both calls.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		// Declares the filesystems extension point and one extension that maps the file scheme to
		// the local file system class, which is what EFS looks up.
		String xml = "<plugin><extension-point id=\"filesystems\" name=\"filesystems\"/>"
				+ "<extension point=\"org.eclipse.core.filesystem.filesystems\"><filesystem scheme=\"file\">"
				+ "<run class=\"org.eclipse.core.internal.filesystem.local.LocalFileSystem\"/></filesystem></extension></plugin>";
		// The contributor name prefixes the declared point id, so "filesystems" becomes
		// org.eclipse.core.filesystem.filesystems and matches the point attribute; false keeps the
		// contribution out of any persisted cache.
		registry.addContribution(new ByteArrayInputStream(xml.getBytes()),
				ContributorFactorySimple.createContributor("org.eclipse.core.filesystem"), false, null, null, token);
		// From here on, RegistryFactory.getRegistry returns this registry to every caller in the
		// JVM.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@Test
	public void mainFilesAndActionHeaderCompileAndDispatchInPriorityOrder() throws Exception {
		CodeGenerator gen = generator("pump.rsm");
		gen.makeMainFiles();
		gen.makeActionHeaderFile();

		assertTrue(gen instanceof FileStoreCodeGenerator);
		assertFalse(gen.hasErrors());
		// getFilesCreated lists one path per line, each ending in a newline, in creation order:
		// header, source, then action header.
		assertEquals(path("pump.h") + "\n" + path("pump.c") + "\n" + path("pump_actions.h") + "\n", gen.getFilesCreated());
		assertTrue(read("pump.h").contains("#include \"pump_actions.h\""));
		assertTrue(read("pump_actions.h").contains("void pump_alarm(); /* Action: alarm */"));
		assertTrue(read("pump_actions.h").contains("void pump_log(); /* Action: log */"));
		// Checks the syntax of pump.c together with the headers it includes, so the generated
		// prototypes and declarations must be consistent.
		gcc("pump.c");

		String c = read("pump.c");
		// reset first, then the transitions out of idle by priority: high (5), steady (3), low (1)
		String idle = between(c, "case PUMP_S_IDLE:", "break;");
		// Putting the reset test before the switch means stop_req is checked on every call,
		// whatever the current state.
		assertTrue(c.indexOf("if(stop_req) {") < c.indexOf("switch(pump_currentState)"));
		assertTrue(between(c, "if(stop_req) {", "}").contains("pump_currentState = pump_initialState;"));
		// A missing condition gives -1, which fails the 0 < high and ordering check below.
		int high = idle.indexOf("if(level) {"), steady = idle.indexOf("if((level && !stop_req)) {"), low = idle.indexOf("if(!level) {");
		assertTrue(idle, 0 < high && high < steady && steady < low);
		// Checks exact spacing: two spaces before the action comment, then the state assignment on
		// the next line indented by 16 spaces.
		assertTrue(idle.contains("pump_alarm();  /* Action: alarm */\n" + "                pump_currentState = PUMP_S_FULL;"));
		// the self transition runs its actions and stays
		assertFalse(between(idle, "if((level && !stop_req)) {", "}").contains("pump_currentState"));
		// The SET value 80 comes from pump.rsm; the next-but-one test blanks this value.
		assertTrue(idle.contains("out->duty = 80;"));
	}

	@Test
	public void actionTemplateOverwritesTheActionFileWithAStubPerCallFunction() throws Exception {
		CodeGenerator gen = generator("pump.rsm");
		// Content written before generation, so its absence afterwards shows that the template
		// replaces the file rather than merging into it.
		Files.writeString(new File(folder.getRoot(), "pump_actions.c").toPath(), "int mine;\n");
		gen.makeMainFiles();
		gen.makeActionHeaderFile();
		gen.makeActionCTemplateFile();

		assertFalse(gen.hasErrors());
		assertTrue(gen.getFilesCreated().endsWith(path("pump_actions.c") + "\n"));
		String actions = read("pump_actions.c");
		assertFalse(actions.contains("int mine;"));
		assertTrue(actions.contains("#include \"pump.h\""));
		for (String fn : new String[] { "pump_alarm", "pump_log" })
			assertTrue(actions, actions.contains("void " + fn + "()\n{\n    /* TODO: replace auto generated stub */\n}"));
		// Compiling both files together requires each stub to match its prototype in
		// pump_actions.h.
		gcc("pump.c", "pump_actions.c");
	}

	/** An empty SET value wrote the error line and then also "out->duty = ;". */
	@Test
	public void setVariableWithoutValueWritesOnlyTheErrorLine() throws Exception {
		File rsm = new File(folder.getRoot(), "pump.rsm");
		// Only the SET value of 80 is emptied; the rest of pump.rsm is unchanged.
		Files.writeString(rsm.toPath(), TestSupport.resource("pump.rsm")
				.replace("value=\"80\"", "value=\"\""));
		CodeGenerator gen = generator(TestSupport.load(rsm), rsm);
		gen.makeMainFiles();

		assertTrue(gen.hasErrors());
		String lowBranch = between(read("pump.c"), "if(!level) {", "}");
		// The ????? marker takes the place of the missing value, so the line still ends in a
		// semicolon.
		assertTrue(lowBranch, lowBranch.contains("out->duty =  ????? ;  /* ERROR: No value entered to set to output variable:'duty'"));
		assertFalse(lowBranch, lowBranch.contains("out->duty = ;"));
	}

	/** Boolean and integer constants (types 5, 6): the header compiles, and dispatch takes their source values. */
	@Test
	public void constantInputsCompileAndTakeTheirSourceValues() throws Exception {
		File rsm = new File(folder.getRoot(), "pump.rsm");
		// level becomes type 6 with source 3, and stop req becomes type 5 with source 0; the space
		// in "stop req" is written as stop_req in C.
		Files.writeString(rsm.toPath(), TestSupport.resource("pump.rsm")
				.replace("Name=\"level\" Type=\"1\" Source=\"int\"", "Name=\"level\" Type=\"6\" Source=\"3\"")
				.replace("Name=\"stop req\" Type=\"1\" Source=\"int\"", "Name=\"stop req\" Type=\"5\" Source=\"0\""));
		CodeGenerator gen = generator(TestSupport.load(rsm), rsm);
		gen.makeMainFiles();
		gen.makeActionHeaderFile();

		assertFalse(gen.hasErrors());
		String c = read("pump.c");
		assertTrue(c, c.contains("const int level = 3;"));
		assertTrue(c, c.contains("const int stop_req = 0;"));
		gcc("pump.c");
	}

	/**
	 * Names become C identifiers that differ in their first 31 characters; a name that can't become one is
	 * reported.
	 */
	@Test
	public void namesAreMangledToValidUniqueIdentifiers() throws Exception {
		CodeGenerator gen = generator("names.rsm");
		gen.makeMainFiles();
		gen.makeActionHeaderFile();

		String h = read("names.h"), c = read("names.c");
		// Removing the commas lets each enum entry match whether or not it is the last one.
		String states = between(h, "typedef enum", "} state;").replace(",", "");
		// "Idle" and "idle" both map to IDLE, and the two long names share a long prefix, so the
		// later name in each pair gets the S_0_ prefix.
		for (String state : new String[] { "S_IDLE /* Idle */", "S_0_IDLE /* idle */",
				"S_WAITING_FOR_THE_PUMP_MOTOR_TO_STOP_1 /* waiting for the pump motor to stop 1 */",
				"S_0_WAITING_FOR_THE_PUMP_MOTOR_TO_STOP_2 /* waiting for the pump motor to stop 2 */" })
			assertTrue(states, states.contains(state));
		// the output a_b takes its name first, so the input "a b" gets _a_b
		assertTrue(h, h.contains("int a_b;"));
		assertTrue(h, h.contains("int _a_b;  /* generic constant a b"));
		assertTrue(c, c.contains("if(_a_b) {"));
		assertTrue(c, c.contains("out->a_b = 1;"));
		// The error comes from 2go, which starts with a digit and so cannot become a C function
		// name.
		assertTrue(gen.hasErrors());
		assertTrue(c, c.contains("/* ERROR: Unable to generate valid function name for action function:'2go' please change name. */"));
		// The refused action gets no prototype, so names.c still passes the syntax check below.
		assertFalse(read("names_act.h").contains("2go"));
		gcc("names.c");
	}

	private CodeGenerator generator(String resource) throws Exception {
		// The File handed on names the .rsm inside the temporary folder, and output is written
		// next to it.
		return generator(TestSupport.load(resource, folder.getRoot()), new File(folder.getRoot(), resource));
	}

	/** As GenerateCfiles after its licence check: the current machine, a generator for the editor input of the file. */
	private CodeGenerator generator(StateMachine sm, File rsm) {
		StateMachineManager.getInstance().addNewStateMachine(sm);
		// A FileStoreEditorInput over a local EFS store is the input of a file outside the
		// workspace; the first test asserts that this yields a FileStoreCodeGenerator.
		return CodeGeneratorFactory.fromURIEditor(sm, new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(rsm.toURI())));
	}

	private String path(String name) {
		// Gives the same path form that getFilesCreated reports, so the strings can be compared
		// exactly.
		return new File(folder.getRoot(), name).getPath();
	}

	private static String between(String text, String from, String to) {
		// The search for the end text starts after the start text. For example, between("x{a}b}",
		// "{", "}") returns "{a}".
		int start = text.indexOf(from);
		assertTrue(text, start >= 0);
		return text.substring(start, text.indexOf(to, start + from.length()) + to.length());
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(folder.getRoot(), name).toPath());
	}

	/** Checks the C files in the folder with gcc -fsyntax-only. */
	private void gcc(String... files) throws Exception {
		// -fsyntax-only parses and type-checks without writing an object file.
		List<String> command = new ArrayList<>(List.of("gcc", "-fsyntax-only"));
		command.addAll(List.of(files));
		// Merging stderr into stdout means any warning makes the output non-empty and fails the
		// second assertion.
		Process p = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a full pipe cannot stall gcc.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.isEmpty());
	}
}
