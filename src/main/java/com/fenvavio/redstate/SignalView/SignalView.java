/*
 * Shows the current state machine's signals in a single-column table and, beneath it, a tree of
 * the boolean logic of whichever signal is selected. The table's input is the
 * StateMachineManager's current machine. A row selection wraps that signal's getLogic() result in
 * a one-element list as the tree's input, and the tree content provider walks SmIFamily children
 * from there. The view observes both the manager and the shown machine, and every notification
 * refreshes the table and rebuilds the tree. Focusing either control points the shared
 * SelectionProviderWrapper at it, so the context menu, rebuilt on each opening, acts on the
 * last-focused widget's selection.
 */
package com.fenvavio.redstate.SignalView;

import com.fenvavio.redstate.ActionView.SelectionProviderWrapper;
import com.fenvavio.redstate.ActionView.SmView;
import com.fenvavio.redstate.contributions.LogicalMatchChildContributionItem;
import com.fenvavio.redstate.contributions.LogicalSetInputsContributionItem;
import com.fenvavio.redstate.contributions.LogicalSetLevelContributionItem;
import com.fenvavio.redstate.contributions.LogicalSetOutputsContributionItem;
import com.fenvavio.redstate.statemachine.Named;
import com.fenvavio.redstate.statemachine.SmIFamily;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBinOp;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.SmLogicalNot;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Each notification arrives through update; the view also passes itself as an SmView to the
 * context-menu contribution items.
 */
public class SignalView extends ViewPart implements ISelectionListener, Observer, SmView {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.fenvavio.redstate.SignalView";
	/**
	 * Signal table whose input is the manager's current StateMachine, or null when there is none.
	 */
	private TableViewer viewer;
	/**
	 * Logic tree whose input is null, or a one-element list holding the selected signal's logic
	 * root.
	 */
	private TreeViewer treeViewer;
	/**
	 * Registered as the site's selection provider and retargeted to the table or tree whenever one
	 * of them gains focus.
	 */
	protected SelectionProviderWrapper selectionProviderWrapper;

	/**
	 * The content provider class is responsible for providing objects to the
	 * view. It can wrap existing objects in adapters or simply return objects
	 * as-is. These objects may be sensitive to the current input of the view,
	 * or ignore it and always show the same content (like Task List, for
	 * example).
	 */
	 
	class ViewContentProvider implements IStructuredContentProvider {
		/**
		 * Moves this view's observer registration from the old machine to the new one, so only the
		 * displayed machine sends notifications; both inputs must be StateMachine instances or
		 * null.
		 */
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			if(oldInput!=null)
				((StateMachine)oldInput).deleteObserver(SignalView.this);
			if(newInput!=null)
				((StateMachine)newInput).addObserver(SignalView.this);	
				
			// The tree still shows logic from the previous machine's selection, so it is emptied
			// until a new row is chosen.
			treeViewer.setInput(null);
			
		}
		public void dispose() {
		}
		/**
		 * Ignores the parent argument and reads the manager's current machine directly; with no
		 * machine the table gets an empty array.
		 */
		public Object[] getElements(Object parent) {
			if(StateMachineManager.getInstance().getStateMachine()!=null)
				return StateMachineManager.getInstance().getStateMachine().getSignals().toArray(
					new SmSignal[StateMachineManager.getInstance().getStateMachine().getSignals().size()]);
			else
				return new Object[0];
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		/**
		 * A signal whose name equals the machine's "Reset Signal" setting gets the undo icon, and
		 * anything else gets the generic element icon; the check dereferences the current machine,
		 * so one must exist when signals are drawn.
		 */
		public Image getImage(Object obj) {
			if(obj instanceof SmSignal && ((SmSignal)obj).getName().equals(StateMachineManager.getInstance().getStateMachine().getSetting("Reset Signal")))
				return 	PlatformUI.getWorkbench().getSharedImages().getImage(
				 ISharedImages.IMG_TOOL_UNDO);				
			return PlatformUI.getWorkbench().getSharedImages().getImage(
				ISharedImages.IMG_OBJ_ELEMENT);
		}
	}
	
	/**
	 * Implement basic, single-line editing for the name column.
	 * 
	 */
	private static class NameEditingSupport extends EditingSupport {
		/**
		 * One text editor on the table is reused for every row.
		 */
		private TextCellEditor editor;

		public NameEditingSupport(TableViewer tv) {
			super(tv);
			editor = new TextCellEditor(tv.getTable());
		}

		@Override
		protected boolean canEdit(Object element) {
			// Only Named elements can be renamed, which also makes the casts in getValue and
			// setValue hold.
			return element instanceof Named;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected Object getValue(Object element) {
			return ((Named) element).getName();
		}

		@Override
		protected void setValue(Object element, Object value) {
			((Named) element).setName(value.toString());
			// Redraws just the renamed element rather than refreshing the whole table.
			getViewer().update(element, null);
		}

	}

	/**
	 * The constructor.
	 */
	public SignalView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		((FillLayout)parent.getLayout()).type = SWT.VERTICAL;
		
		//Create the list view, which shows the signals
		createListView(parent);

		//Create the viewer, which shows the boolean logic
		createTreeView(parent);
		
		// Adds the "edit" group marker that other contributions can target.
		createToolbarButtons();
		hookContextMenu(viewer);
		hookContextMenu(treeViewer);
		// Every change of table row rebuilds the logic tree from the new selection.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
		   public void selectionChanged(SelectionChangedEvent event) {
			   updateTreeFromTable();
		   }
		});
		selectionProviderWrapper = new SelectionProviderWrapper();
		getSite().setSelectionProvider(selectionProviderWrapper);
		// These three registrations are undone in dispose.
		StateMachineManager.getInstance().addObserver(this);
		StateMachineManager.getInstance().registerStateMachineListener(this);
		StateMachineManager.getInstance().registerStateListener(this);
		// setInput triggers ViewContentProvider.inputChanged, which also starts observing the
		// machine itself.
		StateMachine sm = StateMachineManager.getInstance().getStateMachine();
		if(sm != null)
		{
			viewer.setInput(StateMachineManager.getInstance().getStateMachine());
		}
		else viewer.setInput(null);
	}

	private void createListView(Composite parent) {
		// SWT.SINGLE guarantees the selection's first element is the only one, which
		// updateTreeFromTable and fillContextMenu rely on.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		Table table = viewer.getTable();
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		table.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				
			}

			// Makes the table the source of the site selection while it has focus.
			public void focusGained(FocusEvent e) {
				selectionProviderWrapper.setSelectionProvider(viewer);				
			}
		});
		TableViewerColumn nameColumn = new TableViewerColumn(viewer, SWT.LEFT, 0);
		nameColumn.getColumn().setText("Signal");
		nameColumn.getColumn().setWidth(200);
		nameColumn.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// Null elements keep their previous text, and the icon comes from
				// ViewLabelProvider so the reset signal is marked here too.
				if (cell.getElement() != null)
					cell.setText(((Named) cell.getElement()).getName());
				cell.setImage(((ViewLabelProvider) viewer.getLabelProvider()).getImage(cell.getElement()));
			}
		});
		

		nameColumn.setEditingSupport(new NameEditingSupport(viewer));

		// Editors open only on a key press or a programmatic request, so clicking a row selects it
		// without starting a rename.
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(viewer) {
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		};

		TableViewerEditor.create(viewer, actSupport, ColumnViewerEditor.DEFAULT);
	}

	public void createTreeView(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER);
		treeViewer.setLabelProvider(new LogicalLabelProvider());
		treeViewer.setContentProvider(new LogicalContentProvider());
		// The tree starts empty until a table row is selected.
		treeViewer.setInput(null);
		treeViewer.getTree().addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				
			}

			// Makes the tree the source of the site selection while it has focus.
			public void focusGained(FocusEvent e) {
				selectionProviderWrapper.setSelectionProvider(treeViewer);				
			}
		});
	}
	
	/**
	 * Releases the manager registrations made in createPartControl before the part itself is
	 * disposed.
	 */
	public void dispose()
	{
		StateMachineManager.getInstance().deleteObserver(this);
		StateMachineManager.getInstance().unregisterStateMachineListener(this);
		StateMachineManager.getInstance().unregisterStateListener(this);
		super.dispose();
	}
	
	//Adds the "edit" group marker to the view's toolbar
	private void createToolbarButtons() {
		getViewSite().getActionBars().getToolBarManager().add(new GroupMarker("edit"));
	}

	/**
	 * Reads the selection from the site provider, which is the wrapper, so the menu follows
	 * whichever of the two controls last had focus.
	 */
	private void fillContextMenu(IMenuManager manager) {
		// These early returns leave the menu completely empty, without even the "additions"
		// separator.
		if(StateMachineManager.getInstance().getStateMachine()==null)
			return;
		StructuredSelection selection = (StructuredSelection)getSite().getSelectionProvider().getSelection();
		if(selection==null)
			return;
		if(selection.isEmpty())
			return;
		// Logic nodes get Input and Output submenus; the I/O condition submenu is added only when
		// the machine's spec allows I/O conditions and the node is an SmLogicalBool whose IO child
		// is of type VAR_BOOLEAN.
		if(selection.getFirstElement() instanceof SmLogical)
		{
			MenuManager submenu = new MenuManager("Input");
			submenu.add(new LogicalSetInputsContributionItem(this, (SmLogical)selection.getFirstElement()));
			manager.add(submenu);
			
			submenu = new MenuManager("Output");
			submenu.add(new LogicalSetOutputsContributionItem(this,(SmLogical)selection.getFirstElement()));
			manager.add(submenu);
	
			if(StateMachineManager.getInstance().getStateMachine().getSpec().allowIOconditions())
			{
				if(selection.getFirstElement() instanceof SmLogicalBool 
					&& ((SmLogicalBool)selection.getFirstElement()).getIOchild().getType() == SmIO.VAR_BOOLEAN)
				{
					submenu = new MenuManager("Set I/O condition");
					submenu.add(new LogicalSetLevelContributionItem((SmLogicalBool)selection.getFirstElement()));
					manager.add(submenu);
				}
			}
		}
		else if(selection.getFirstElement() instanceof SmLogicalMatchChild)
		{
			MenuManager submenu = new MenuManager("Input");
			// The machine's input list is copied into a new ArrayList before being handed to the
			// contribution item; the outputs are treated the same way below.
			List inputs = new ArrayList<>(StateMachineManager.getInstance().getStateMachine().getInputs().size());
			inputs.addAll(StateMachineManager.getInstance().getStateMachine().getInputs());
			submenu.add(new LogicalMatchChildContributionItem(this, (SmLogicalMatchChild)selection.getFirstElement(),inputs));
			manager.add(submenu);
			
			submenu = new MenuManager("Output");
			List outputs = new ArrayList<>(StateMachineManager.getInstance().getStateMachine().getOutputs().size());
			outputs.addAll(StateMachineManager.getInstance().getStateMachine().getOutputs());
			submenu.add(new LogicalMatchChildContributionItem(this, (SmLogicalMatchChild)selection.getFirstElement(),outputs));
			manager.add(submenu);			
		}
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}

	/**
	 * Used for both the table and the tree. With remove-all-when-shown, fillContextMenu rebuilds
	 * the items each time the menu opens, and registering with the site lets other plug-ins add
	 * entries under "additions".
	 */
	private void hookContextMenu(ColumnViewer viewer) {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	public void setFocus() {
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	}	

	/**
	 * When the manager's current StateMachine is not the one shown, the table switches to it;
	 * setInput then calls inputChanged, which moves the observer registration to the new
	 * machine. Any other notification just refreshes the table labels and rebuilds the tree from
	 * the current row.
	 */
	public void update(Observable o, Object arg) {
		if(o instanceof StateMachineManager && (
			this.viewer.getInput()!=StateMachineManager.getInstance().getStateMachine())
		)
		{
			viewer.setInput(StateMachineManager.getInstance().getStateMachine());
			// refresh(true, false) updates labels without scrolling the selection into view.
			viewer.refresh(true,false);
		}
		viewer.refresh(true,false);
		// Rebuilding the tree reads getLogic() again, so a replaced logic root for the selected
		// signal is picked up.
		updateTreeFromTable();
		treeViewer.refresh();
	}
	
	/**
	 * Gives outside code such as contribution items access to the signal table.
	 */
	public TableViewer getView() {
		return viewer;
	}
	
	public TreeViewer getTreeView() {
		return treeViewer;
	}
	
	/**
	 * Rebuilds the tree input from the table row. The table holds only signals, so the first
	 * element is cast to SmSignal. Its logic root is wrapped in a list because the inherited
	 * ArrayContentProvider turns that list into the top-level items. If getLogic() returns null,
	 * the list holds one null and the tree shows a single "(click to add)" row. With no row
	 * selected the tree is emptied.
	 */
	private void updateTreeFromTable() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();		
		if(!selection.isEmpty())
		{		
			Object firstElem = selection.getFirstElement();
			if(firstElem != null)
			{
				List<Object> input = new ArrayList<Object>(1);
				input.add(((SmSignal)firstElem).getLogic());
				// expandAll shows the whole expression at once, so nested nodes need no manual
				// opening.
				treeViewer.setInput(input);
				treeViewer.expandAll();
			}
			else
			{
	
				// A list with one null element renders as the "(click to add)" placeholder row.
				List<Object> input = new ArrayList<Object>();
				input.add(null);
				treeViewer.setInput(input);
			}
		}
		else
			treeViewer.setInput(null);
	}

	
	//////////////////////////////////////////////////////////////////////
	
	public class LogicalContentProvider extends ArrayContentProvider implements ITreeContentProvider {
		
		public Object[] getChildren(Object element) {			
			// A null element is the placeholder row and has no children.
			if (element==null)
				return new Object[0];
			else
				return ((SmIFamily)element).getChildren();				
		}

		public Object getParent(Object element) {
			if (element==null)
				return null;
			else
				return ((SmIFamily)element).getParent();
		}
		
		public boolean hasChildren(Object element) {
			if (element==null)
				return false;
			else {
				// The children array is fetched here just to test its length, so a node with an
				// empty array shows no expand arrow.
				if(((SmIFamily)element).getChildren().length>0)
					return true;
				else 
					return false;
			}
		}
			
	}
	
	class LogicalLabelProvider extends LabelProvider {
		
		/**
		 * Holds images created by this provider so each icon file is loaded once and released in
		 * dispose; shared workbench images are never stored here.
		 */
		private Map<ImageDescriptor, Image> imageCache = new HashMap<ImageDescriptor, Image>(8);
		
		@Override
		public String getText(Object element) {
			// Null stands for the placeholder entry put in the tree input by updateTreeFromTable.
			if (element==null)
				return "(click to add)";
			else 
				return ((SmIFamily)element).getName() + ": " + ((SmIFamily)element).getDescription();  
		}
		
		@Override
		public Image getImage(Object element) {
			
			ImageDescriptor descriptor = null;
			
			if(element instanceof SmSignal && ((SmSignal)element).getName().equals(StateMachineManager.getInstance().getStateMachine().getSetting("Reset Signal")))
				return 	PlatformUI.getWorkbench().getSharedImages().getImage(
								 ISharedImages.IMG_TOOL_UNDO);
			
			else if (element instanceof SmLogicalBinOp) {
				// AND and OR get their own icons; any other operation leaves the descriptor null
				// and falls back to the shared element icon.
				if (((SmLogicalBinOp)element).getOperation()==SmLogicalBinOp.LOGICAL_AND)
					descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/and16.gif");
				else if (((SmLogicalBinOp)element).getOperation()==SmLogicalBinOp.LOGICAL_OR)
					descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/or16.gif");
			} else if (element instanceof SmLogicalNot) {
				descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/not16.gif");				
			} else if (element instanceof SmLogicalBool) {
				// LOW, HIGH, RISING_EDGE and FALLING_EDGE each map to an icon; any other type
				// fails the assertion.
				switch (((SmLogicalBool)element).getType())
				{
					case SmLogicalBool.LOW:
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/low.gif");
						break;					
					case SmLogicalBool.HIGH:
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/high.gif");
						break;
					case SmLogicalBool.RISING_EDGE:
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/rising.gif");
						break;
					case SmLogicalBool.FALLING_EDGE:
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/falling.gif");
						break;
					default:
						Assert.isTrue(false, "Unknown boolean type  in SmBool.");
						descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/unknown.gif");
						break;
				}
			} else if (element instanceof SmLogicalMatch) {
				descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/equals.gif");
			} else if(element instanceof SmLogicalMatchChild) {
				// A match child with no input assigned gets the unknown icon.
				if(((SmLogicalMatchChild)element).getInput() == null)
					descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/unknown.gif");
				else
					descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/input.gif");
			} else
				descriptor = AbstractUIPlugin.imageDescriptorFromPlugin("com.fenvavio.redstate", "icons/unknown.gif");
			
			// Shared workbench images are returned directly and not cached, since this provider
			// must not dispose them.
			if (descriptor == null)
				return 	PlatformUI.getWorkbench().getSharedImages().getImage(
								 ISharedImages.IMG_OBJ_ELEMENT);
			else {
				Image image = imageCache.get(descriptor);
			    // Creates the image on first use for this descriptor and caches it for later
			    // calls.
			    if(image == null) {
			      image = descriptor.createImage();
			      imageCache.put(descriptor, image);
			    }
			    return image;				
			}
		}
		
	    @Override
	    public void dispose() {
	      // Each cached image holds an OS resource and is disposed here; clearing the map ensures
	      // none is disposed twice.
	      for(Image image : imageCache.values()) {
	        image.dispose();
	      }
	      imageCache.clear();
	    }
		
	}
}
