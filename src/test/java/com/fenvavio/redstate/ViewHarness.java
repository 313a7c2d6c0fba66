/*
 * JUnit rule that lets views and handlers run with no workbench started. before() builds a
 * Workbench object without running its constructor and installs it, along with a WorkbenchPlugin
 * whose shared images come from a proxy. after() disposes every view, shell, image and machine
 * recorded during the test and clears those statics. In between, open() gives a view a proxy
 * IViewSite whose selection provider feeds the handler service's context, and use() makes machines
 * current. The static helpers drive SWT widgets by sending events directly: cell clicks, typing,
 * menus and dialogs. Every image made here is recorded in icons, so a test can tell which key or
 * path a widget shows.
 */
package com.fenvavio.redstate;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.part.ViewPart;
import org.junit.rules.ExternalResource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

/**
 * Runs the plug-in's views, handlers and menus without a running workbench. A test-side stand-in of the workbench
 * answers what the views ask of PlatformUI (shared images, help), each view gets a test-side site, and a machine is
 * made current as the GraphEditor does. Everything is undone after each test.
 */
public class ViewHarness extends ExternalResource {

	/**
	 * Shells made by open, one per view, disposed after the test.
	 */
	private final List<Shell> shells = new ArrayList<>();
	private final List<ViewPart> views = new ArrayList<>();
	/**
	 * One image per shared-image key, so repeated requests get the same object.
	 */
	private final Map<String, Image> shared = new HashMap<>();
	/**
	 * Maps every image made here back to its key or icon path; its keys are also the images
	 * after() disposes.
	 */
	private final Map<Image, String> icons = new HashMap<>();
	/**
	 * Machines registered by use, removed from the manager after the test.
	 */
	private final List<StateMachine> machines = new ArrayList<>();
	private Activator activator;
	/**
	 * Set only by start; while activator is null, after() stops nothing.
	 */
	private BundleContext context;

	@Override
	protected void before() throws Exception {
		// allocateInstance makes the object without running any constructor, so no workbench
		// startup happens; only the fields set next hold values.
		Workbench workbench = (Workbench) unsafe().allocateInstance(Workbench.class);
		set(Workbench.class, workbench, "runEventLoop", true);
		set(Workbench.class, null, "instance", workbench);
		// imageDescriptorFromPlugin asks a running workbench's shared images first: here they also find the
		// plug-in's icons, as its bundle would
		final ISharedImages images = (ISharedImages) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISharedImages.class }, (p, m, a) -> m.getName().equals("getImage")
						? sharedImage((String) a[0]) : pluginIcon((String) a[0]));
		// The instance is not kept: constructing it registers it in WorkbenchPlugin's static inst
		// field, which after() resets to null.
		new WorkbenchPlugin() {
			@Override
			public ISharedImages getSharedImages() {
				return images;
			}
		};
	}

	@Override
	protected void after() {
		// Views are disposed before their shells, and machines are removed before the current
		// machine is cleared.
		for (ViewPart view : views)
			view.dispose();
		for (Shell shell : shells)
			shell.dispose();
		for (StateMachine machine : machines)
			StateMachineManager.getInstance().removeStateMachine(machine);
		StateMachineManager.getInstance().setStateMachine(null);
		// Disposes both the shared images and those made from plug-in icons, since all are keys of
		// icons.
		for (Image image : icons.keySet())
			image.dispose();
		try {
			// Failures of stop or of the reflective resets become assertion errors, so the statics
			// may stay set if stop throws.
			if (activator != null)
				activator.stop(context);
			set(Workbench.class, null, "instance", null);
			set(WorkbenchPlugin.class, null, "inst", null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A shared workbench image: one image per key, so that a test can tell which key a view asked for. */
	private Image sharedImage(String key) {
		// computeIfAbsent makes one 16 by 16 image per key, so icon() can map it back by
		// reference.
		return shared.computeIfAbsent(key, k -> {
			Image image = new Image(Display.getDefault(), 16, 16);
			icons.put(image, k);
			return image;
		});
	}

	/** Finds an icon of the plug-in as its bundle would; the images made from it remember their path. */
	private ImageDescriptor pluginIcon(final String path) {
		// The path is made absolute on the classpath: icons/and16.gif is looked up as
		// /icons/and16.gif; an unknown path gives a null descriptor.
		final URL url = getClass().getResource("/" + path);
		if (url == null)
			return null;
		return new ImageDescriptor() {
			@Override
			public Image createImage(boolean returnMissingImageOnError, Device device) {
				// Each image made is recorded under the path; a descriptor used twice gives two
				// images, both mapped to that path.
				Image image = ImageDescriptor.createFromURL(url).createImage(returnMissingImageOnError, device);
				icons.put(image, path);
				return image;
			}
		};
	}

	/** @return the shared image key or the plug-in icon path that the image was made from */
	public String icon(Image image) {
		return icons.get(image);
	}

	/** Starts the plug-in, as OSGi would, with the given Activator; it is stopped after the test. */
	public void start(Activator plugin) throws Exception {
		// The context answers only getBundle, with a bundle whose symbolic name is the plug-in id;
		// every other method gets stub defaults.
		context = stub(BundleContext.class, "getBundle", stub(Bundle.class, "getSymbolicName", Activator.PLUGIN_ID));
		plugin.start(context);
		// Recorded only after start returns, so a start that throws is never stopped in after().
		activator = plugin;
	}

	/** Makes the machine current, as the GraphEditor does when it opens a file. */
	public StateMachine use(StateMachine sm) {
		machines.add(sm);
		// Recorded before the manager call, so after() removes it even if that call throws.
		StateMachineManager.getInstance().addNewStateMachine(sm);
		return sm;
	}

	/** A new SCT machine for the target, with its pins and its X_ALWAYS and X_ENTRY states, as the wizard makes it. */
	public static StateMachine sct(String target) {
		StateMachine sm = new StateMachine();
		sm.putSetting(StateMachine.SETTING_TARGET, target);
		// The spec object is not kept here; tests reach it through sm.getSpec(), as
		// CanAddBinOpTest does.
		new SmSCTv1(sm, true, true, true);
		return sm;
	}

	/** Opens a view on a test-side site, in a shell of its own. */
	public <V extends ViewPart> V open(final V view, String id) throws Exception {
		// Each view gets its own shell on the default display, filled by FillLayout at 900 by 500,
		// so table cells have real bounds for click().
		final Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(900, 500);
		shells.add(shell);
		// A one-slot array, because both proxies read the provider that the view later installs
		// through setSelectionProvider, and a lambda cannot capture a reassigned local.
		final ISelectionProvider[] provider = new ISelectionProvider[1];
		final IActionBars bars = stub(IActionBars.class, "getToolBarManager", new ToolBarManager(), "getMenuManager",
				new MenuManager(), "getStatusLineManager", new StatusLineManager());
		// Only createContextSnapshot answers, with a context built from the site's current
		// selection, so a handler run by the view sees what the site reports. It reads
		// provider[0], so the view must have set a selection provider first.
		final IHandlerService handlers = (IHandlerService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IHandlerService.class }, (p, m, a) -> m.getName().equals("createContextSnapshot")
						? context(view, (StructuredSelection) provider[0].getSelection()) : null);
		IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
				(p, m, a) -> {
					// Methods not listed answer false when they return boolean, otherwise null.
					switch (m.getName()) {
					case "setSelectionProvider":
						provider[0] = (ISelectionProvider) a[0];
						return null;
					case "getSelectionProvider":
						return provider[0];
					case "getActionBars":
						return bars;
					case "getService":
						return a[0] == IHandlerService.class ? handlers : null;
					case "getShell":
						return shell;
					case "getId":
						return id;
					case "getPart":
						return view;
					default:
						return m.getReturnType() == boolean.class ? false : null;
					}
				});
		// init comes before createPartControl, the order the workbench uses; the view may set its
		// selection provider in either.
		view.init(site);
		view.createPartControl(shell);
		views.add(view);
		// Opening makes the controls visible, which activeEditor checks when it looks for a cell
		// editor.
		shell.open();
		return view;
	}

	/** An ExecutionEvent as the workbench passes it to a handler: the selection and the active part. */
	public static ExecutionEvent event(IWorkbenchPart part, Object... selected) {
		// event(view) with no elements carries an empty selection; command and trigger are null.
		return new ExecutionEvent(null, Collections.EMPTY_MAP, null, context(part, new StructuredSelection(selected)));
	}

	private static EvaluationContext context(IWorkbenchPart part, StructuredSelection selection) {
		// The selection is both the context's default variable and its selection variable.
		EvaluationContext context = new EvaluationContext(null, selection);
		context.addVariable("selection", selection);
		// With no part, no activePart variable is set.
		if (part != null)
			context.addVariable("activePart", part);
		return context;
	}

	/** The rows of a table as text, its cells joined with " | ", a cell drawn blue (read-only) marked with a star. */
	public static List<String> rows(Table table) {
		List<String> rows = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < table.getColumnCount(); i++)
				b.append(i == 0 ? "" : " | ").append(item.getText(i))
						.append(ColorConstants.blue.equals(item.getForeground(i)) ? "*" : "");
			rows.add(b.toString());
		}
		return rows;
	}

	/** Edits a cell as a user does: opens its editor, types the text (or picks it, in a list) and presses Enter. */
	public static void edit(ColumnViewer viewer, Object element, int column, String text) {
		// editElement opens the editor without a click; the open editor is then found among the
		// viewer control's children.
		viewer.editElement(element, column);
		type(activeEditor(viewer.getControl()), text);
	}

	/** Edits a cell by a click on it, as a user does, then types the text (or picks it) and presses Enter. */
	public static void edit(Table table, Object element, int column, String text) {
		type(click(table, element, column), text);
	}

	/** Selects the row of the element and clicks the cell; returns the cell editor that opened, or null. */
	public static Control click(Table table, Object element, int column) {
		for (TableItem item : table.getItems())
			if (item.getData() == element) {
				table.setSelection(item);
				Event select = new Event();
				select.item = item;
				// Sent by hand because Table.setSelection does not notify listeners.
				table.notifyListeners(SWT.Selection, select);
				Rectangle bounds = item.getBounds(column);
				Event down = new Event();
				// The press lands 2 pixels inside the cell's left edge and at its vertical middle:
				// bounds x 100, y 40, height 20 give 102 and 50.
				down.x = bounds.x + 2;
				down.y = bounds.y + bounds.height / 2;
				down.button = 1;
				table.notifyListeners(SWT.MouseDown, down);
				// Any editor opened by the mouse-down listeners is already there when this looks
				// for it.
				return activeEditor(table);
			}
		throw new AssertionError("no row for " + element);
	}

	/** @return the control of the cell editor open in the viewer, or null */
	public static Control activeEditor(Control table) {
		// The first visible Text or CCombo child of the control counts as the open cell editor.
		for (Control child : ((Composite) table).getChildren())
			if (child.isVisible() && (child instanceof Text || child instanceof CCombo))
				return child;
		return null;
	}

	/** Types into an open cell editor and presses Enter. */
	public static void type(Control editor, String text) {
		if (editor == null)
			throw new AssertionError("no cell editor is open");
		if (editor instanceof CCombo)
			((CCombo) editor).setText(text);
		else
			((Text) editor).setText(text);
		// DefaultSelection is the event Enter sends, which makes the cell editor apply the text
		// and close; setting the text alone does not.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/** Shows a menu and, along the path of item texts, its submenus; returns the texts of the last menu shown. */
	public static List<String> show(Menu menu, String... path) {
		menu.notifyListeners(SWT.Show, new Event());
		for (String label : path) {
			// Each submenu is shown before its items are searched, so items filled on show exist
			// by the time the next label is looked up.
			menu = item(menu, label).getMenu();
			menu.notifyListeners(SWT.Show, new Event());
		}
		List<String> texts = new ArrayList<>();
		for (MenuItem item : menu.getItems())
			if ((item.getStyle() & SWT.SEPARATOR) == 0)
				texts.add(item.getText());
		return texts;
	}

	/** Shows the menu along the path and chooses its last item. */
	public static void choose(Menu menu, String... path) {
		// Every menu on the path except the last is shown and descended into; the last label names
		// an item, not a submenu.
		for (int i = 0; i < path.length - 1; i++) {
			menu.notifyListeners(SWT.Show, new Event());
			menu = item(menu, path[i]).getMenu();
		}
		menu.notifyListeners(SWT.Show, new Event());
		// A Selection event on the item stands for the click.
		click(item(menu, path[path.length - 1]));
	}

	private static MenuItem item(Menu menu, String label) {
		for (MenuItem item : menu.getItems())
			if (item.getText().equals(label))
				return item;
		throw new AssertionError("no item " + label + " in the menu");
	}

	/**
	 * Presses a button of the next modal dialog that opens on this thread (0 is OK or Yes) and returns, once it has
	 * been answered, its title and texts.
	 */
	public static List<String> answer(final int button) {
		// Filled later, by the timer, once the dialog is open; read it only after the code that
		// opened the dialog has returned.
		final List<String> seen = new ArrayList<>();
		final Display display = Display.getDefault();
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						seen.add(shell.getText());
						texts(shell, seen);
						// Answered by a new TestSupport timer, at least 50 ms later, which finds
						// the same visible dialog; by then its title and texts are already in
						// seen.
						TestSupport.answerNextDialog(button);
						return;
					}
				display.timerExec(50, this);
			}
		});
		return seen;
	}

	private static void texts(Composite parent, List<String> seen) {
		// Depth first, in child order; labels with empty text are skipped.
		for (Control child : parent.getChildren())
			if (child instanceof Label && !((Label) child).getText().isEmpty())
				seen.add(((Label) child).getText());
			else if (child instanceof Composite)
				texts((Composite) child, seen);
	}

	public static void click(Widget widget) {
		// Sends a bare Selection event with no item or position set.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, Object... answers) {
		return (T) Proxy.newProxyInstance(ViewHarness.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// answers alternates method names and results: stub(Bundle.class, "getSymbolicName",
			// id) answers getSymbolicName with id.
			for (int i = 0; i < answers.length; i += 2)
				if (m.getName().equals(answers[i]))
					return answers[i + 1];
			Class<?> r = m.getReturnType();
			// Unlisted methods get false, 0 or 0L for boolean, int and long returns, and null
			// otherwise.
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		});
	}

	private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
		// The Unsafe singleton is kept in the private static field theUnsafe and is read
		// reflectively.
		Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (sun.misc.Unsafe) field.get(null);
	}

	/**
	 * A null target sets a static field.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
