/*
 * Parses plugin.xml once per class and checks it against the compiled code. Every class named by
 * an extension must load and implement the interface its extension point needs. Every id the code
 * looks up must be declared. Every command, definition and property-test reference must point to a
 * declaration. elements() and ids() search the whole document by tag name, whatever the nesting,
 * so same-named tags from different extension points are pooled.
 */
package com.fenvavio.redstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.IPropertyTester;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewPart;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fenvavio.redstate.ActionView.ActionListView;
import com.fenvavio.redstate.ActionView.InputView;
import com.fenvavio.redstate.ActionView.OutputView;
import com.fenvavio.redstate.SignalView.SignalView;
import com.fenvavio.redstate.perspective.RedStatePerspective;
import com.fenvavio.redstate.tableView.StateTable;

/** plugin.xml and the code agree: the classes it names, and the ids the code looks up. */
public class PluginXmlTest {

	/**
	 * Shared by all tests; parse fills it before any test runs.
	 */
	private static Document plugin;

	@BeforeClass
	public static void parse() throws Exception {
		// A relative path, resolved against the working directory, so the tests must run from the
		// directory that holds plugin.xml.
		plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
	}

	private static List<Element> elements(String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = plugin.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static Set<String> ids(String tag) {
		Set<String> set = new HashSet<>();
		for (Element e : elements(tag))
			set.add(e.getAttribute("id"));
		return set;
	}

	private static void assertType(String className, Class<?> type) throws ClassNotFoundException {
		// Passing false loads the class without running its static initializers; an unknown name
		// fails with ClassNotFoundException.
		Class<?> c = Class.forName(className, false, PluginXmlTest.class.getClassLoader());
		assertTrue(className + " is not a " + type.getName(), type.isAssignableFrom(c));
	}

	@Test
	public void everyClassExistsWithTheTypeItsExtensionNeeds() throws Exception {
		Map<String, Class<?>> types = Map.of("editor", IEditorPart.class, "perspective", IPerspectiveFactory.class,
				"view", IViewPart.class, "wizard", INewWizard.class, "propertyTester", IPropertyTester.class,
				"handler", IHandler.class);
		// Counts only elements of the six kinds in the map; the sum asserted below pins how many
		// there are, so adding or removing one in plugin.xml means changing that sum.
		int checked = 0;
		for (Map.Entry<String, Class<?>> type : types.entrySet())
			for (Element e : elements(type.getKey())) {
				assertType(e.getAttribute("class"), type.getValue());
				checked++;
			}
		for (Element e : elements("editor"))
			assertType(e.getAttribute("contributorClass"), IEditorActionBarContributor.class);
		// Only checks that the named class loads; no type is required of it.
		for (Element e : elements("instanceof"))
			Class.forName(e.getAttribute("value"), false, getClass().getClassLoader());
		// One editor, one perspective, six views, one wizard, one property tester and fifteen
		// handlers; Map.of has no fixed iteration order, but the sum does not depend on it.
		assertEquals(1 + 1 + 6 + 1 + 1 + 15, checked);
	}

	@Test
	public void everyIdTheCodeLooksUpIsDeclared() {
		assertTrue(ids("editor").contains(GraphEditor.ID));
		assertTrue(ids("perspective").contains(RedStatePerspective.ID));
		Set<String> views = ids("view");
		for (String id : new String[] { SignalView.ID, InputView.ID, OutputView.ID, ActionListView.ID, StateTable.ID,
				SMPropertiesView.ID })
			assertTrue(id, views.contains(id));

		// every view of ours that the perspective places
		List<String> placed = new ArrayList<>();
		// One proxy implements both layout interfaces, so a call that returns an IFolderLayout can
		// return the same proxy, and addView calls on the page or on any folder all land in
		// placed.
		Object layout = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPageLayout.class, org.eclipse.ui.IFolderLayout.class }, (proxy, method, args) -> {
					if (method.getName().equals("addView"))
						placed.add((String) args[0]);
					if (method.getName().equals("getEditorArea"))
						return IPageLayout.ID_EDITOR_AREA;
					// Any method whose return type the proxy satisfies gets the proxy back, which
					// lets chained folder calls continue; others get null.
					return method.getReturnType().isInstance(proxy) ? proxy : null;
				});
		new RedStatePerspective().createInitialLayout((IPageLayout) layout);
		// Views of other plug-ins are dropped; only ids that start with the plug-in id are checked
		// against plugin.xml.
		placed.removeIf(id -> !id.startsWith(Activator.PLUGIN_ID));
		assertEquals(6, placed.size());
		assertTrue(placed.toString(), views.containsAll(placed));
	}

	@Test
	public void commandsAndTestsReferToDeclaredNames() {
		Set<String> commands = ids("command");
		for (String tag : new String[] { "handler", "command" })
			for (Element e : elements(tag)) {
				String id = e.getAttribute("commandId");
				// Ids under org.eclipse.ui. are accepted without a declaration in this file.
				assertTrue(id, id.isEmpty() || commands.contains(id) || id.startsWith("org.eclipse.ui."));
			}
		Set<String> definitions = ids("definition");
		for (Element e : elements("reference"))
			assertTrue(definitions.contains(e.getAttribute("definitionId")));
		// Only the first property tester is read. Each full property name is namespace plus "."
		// plus one comma-separated entry: namespace n with properties a,b gives n.a and n.b. split
		// does not trim, so an entry written with spaces would not match.
		Element tester = elements("propertyTester").get(0);
		Set<String> properties = new HashSet<>();
		for (String p : tester.getAttribute("properties").split(","))
			properties.add(tester.getAttribute("namespace") + "." + p);
		for (Element e : elements("test"))
			assertTrue(e.getAttribute("property"), properties.contains(e.getAttribute("property")));
	}
}
