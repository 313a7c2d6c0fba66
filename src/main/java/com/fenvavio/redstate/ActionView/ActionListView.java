/*
 * Shows the current state machine's actions in an upper table, and below it a three-column table
 * of the elements of the selected action. createPartControl builds both tables and installs a
 * selection-provider wrapper for the workbench; whichever table gains focus makes itself the
 * wrapper's delegate. It also registers the view with StateMachineManager and seeds the action
 * list. Selecting an action makes it the detail input, and the detail content provider then
 * observes that action, so update() refreshes both tables when either the manager or the action
 * notifies. dispose removes all three manager registrations.
 */
package com.fenvavio.redstate.ActionView;

import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.contributions.ActionElementCALLContributionItem;
import com.fenvavio.redstate.contributions.ActionElementCAPTUREContributionItem;
import com.fenvavio.redstate.contributions.ActionElementCLEARContributionItem;
import com.fenvavio.redstate.contributions.ActionElementSETContributionItem;
import com.fenvavio.redstate.contributions.ActionElementTOGGLEContributionItem;
import com.fenvavio.redstate.statemachine.Named;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmMessage;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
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

/**
 * View listing the actions of the current state machine, with a detail table
 * showing the elements of the selected action.
 */

public class ActionListView extends ViewPart implements  ISelectionListener, Observer, SmView {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.fenvavio.redstate.ActionView";

	private TableViewer viewer; //contains just the action names, for choosing the Actions to edit in the detail view.
	private TableViewer detailViewer; //contains details for the currently selected action.

	/**
	 * Given to the site as its selection provider; the focus listeners on both tables swap its
	 * delegate, so the workbench selection follows whichever table last gained focus.
	 */
	protected SelectionProviderWrapper selectionProviderWrapper;

	/**
	 * Returns the action list, not the detail table; update() reads and resets its input through
	 * this getter.
	 */
	@Override
	public TableViewer getView() {
		return viewer;
	}
	
	/**
	 * update() refreshes the detail table through this getter.
	 */
	public TableViewer getDetailView() {
		return detailViewer;
	}

	/**
	 * The constructor.
	 */
	public ActionListView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		((FillLayout)parent.getLayout()).type = SWT.VERTICAL;
		// The list's focus listener reads selectionProviderWrapper only when focus arrives, so
		// building the list before the wrapper exists is harmless.
		createListView(parent);
		selectionProviderWrapper = new SelectionProviderWrapper();
		getSite().setSelectionProvider(selectionProviderWrapper);

		// Must exist before hookContextMenu attaches its menu and before any selection change
		// calls updateDetailFromTable.
		createDetailView(parent);
		
		hookContextMenu();
		// Registered as observer and as state machine and state listener; dispose undoes all
		// three.
		StateMachineManager.getInstance().addObserver(this);
		StateMachineManager.getInstance().registerStateMachineListener(this);
		StateMachineManager.getInstance().registerStateListener(this);
	      
		
		if (StateMachineManager.getInstance().getStateMachine() != null) {
			viewer.setInput(StateMachineManager.getInstance().getStateMachine().getActions());
		} else {
			viewer.setInput(null);
		}
		// Starts with no action selected, so the detail table has no input.
		detailViewer.setInput(null);

	}



	private void createListView(Composite parent) {
		// SINGLE selection means updateDetailFromTable only ever sees one action.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
		Table table = viewer.getTable();
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		table.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}
			public void focusGained(FocusEvent e) {
				selectionProviderWrapper.setSelectionProvider(viewer);
			}
		});
		
		TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT, 0);
		col.getColumn().setText("Actions");
		col.getColumn().setWidth(200);
		col.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				// The cast relies on ViewContentProvider supplying only SmAction rows.
				if (cell.getElement() != null) {
					cell.setText(((SmAction)cell.getElement()).getName());
				} 
			}			
		});
		
	    // Names are editable in place, and the strategy below restricts when the editor opens.
	    col.setEditingSupport(new NameEditingSupport(viewer));
	    // names are edited only on a key press or programmatically
	    final ColumnViewerEditorActivationStrategy actSupport= new ColumnViewerEditorActivationStrategy(viewer) {
	    	protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
	    		if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
             		return true;
	    		} else {
	    			return false;
	    		}	
	    	}
		};
       // Installs the custom strategy in place of the default, which would also open the editor on
       // a mouse click or a traversal.
       TableViewerEditor.create(viewer, actSupport, ColumnViewerEditor.DEFAULT);
		// Placeholder menu; hookContextMenu later sets the MenuManager's menu on this same
		// control.
		table.setMenu(new Menu(table));
		
		// Fires on every selection change, including a change to an empty selection, which clears
		// the detail table.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateDetailFromTable();
			}
		});
	}

	/**
	 * Makes the selected action the detail input, or clears the input when nothing is selected.
	 * Each input change runs DetailViewContentProvider.inputChanged, which moves this view's
	 * observer registration from the old action to the new one.
	 */
	protected void updateDetailFromTable() {
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
		if (sel.isEmpty()) {
			detailViewer.setInput(null);
		} else {
			Object firstElement = sel.getFirstElement();
			if (firstElement != null) {
				detailViewer.setInput(firstElement);
			} else {
				detailViewer.setInput(null);
			}
		}
	}


	@SuppressWarnings("deprecation")
	private void createDetailView(Composite parent) {
		
		// No FULL_SELECTION here, unlike the action list.
		detailViewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		Table table = detailViewer.getTable();
		detailViewer.setContentProvider(new DetailViewContentProvider());
		detailViewer.setLabelProvider(new ViewLabelProvider());
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
			}
			public void focusGained(FocusEvent e) {
				selectionProviderWrapper.setSelectionProvider(detailViewer);
			}
		});

		TableViewerColumn col = new TableViewerColumn(detailViewer, SWT.LEFT, 0);
		col.getColumn().setText("Operation");
		col.getColumn().setWidth(60);
		col.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				if (cell.getElement() != null) {
					// The cast relies on DetailViewContentProvider, which yields only
					// SmActionElement rows, including the placeholder.
					cell.setText(((SmActionElement)cell.getElement()).getOperationName());
				} 
			}			
		});

		col = new TableViewerColumn(detailViewer, SWT.LEFT, 1);
		col.getColumn().setText("Output");
		col.getColumn().setWidth(100);
		col.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				if (cell.getElement() != null) {
					// Elements without an output, such as the placeholder built with null
					// arguments, show "(none)".
					SmOutput output = ((SmActionElement)cell.getElement()).getOutput();
					if (output != null) {
						cell.setText(output.getName());
					} else {
						cell.setText("(none)");
					}
				} 
			}	
		});

		col = new TableViewerColumn(detailViewer, SWT.LEFT, 2);
		col.getColumn().setText("Value");
		col.getColumn().setWidth(100);
		col.setLabelProvider(new CellLabelProvider() {
			public void update(ViewerCell cell) {
				if (cell.getElement() != null) {
					cell.setText(((SmActionElement)cell.getElement()).getValue());
				} 
			}			
		});
		
	    // Only the Value column is editable; ValueEditingSupport further limits editing to
	    // SET_VARIABLE rows.
	    col.setEditingSupport(new ValueEditingSupport(detailViewer));
	}

	/**
	 * Add the context menu.
	 */
	private void hookContextMenu() {
		// The action list's popup menu gets no items here; registering it lets workbench
		// extensions contribute to it.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
		
		MenuManager detailMenuMgr = new MenuManager();
		// The menu is rebuilt on every show, so the spec-dependent submenus follow the current
		// state machine. With no state machine loaded, only Set and Call are offered.
		detailMenuMgr.setRemoveAllWhenShown(true);
		detailMenuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager menuManager) {
				StateMachine machine = StateMachineManager.getInstance().getStateMachine();
				MenuManager setSubMenu = new MenuManager("Set");
				setSubMenu.add(new ActionElementSETContributionItem(ActionListView.this));
				menuManager.add(setSubMenu);
				
				// Clear and Toggle are offered only for SmSCTv1 specs. Capture below follows the
				// same rule, which gives the order Set, Clear, Toggle, Call, Capture.
				if (machine != null && machine.getSpec() instanceof SmSCTv1) {
					MenuManager ClearSubMenu = new MenuManager("Clear");
					ClearSubMenu.add(new ActionElementCLEARContributionItem(ActionListView.this));
					menuManager.add(ClearSubMenu);
					
					MenuManager ToggleSubMenu = new MenuManager("Toggle");
					ToggleSubMenu.add(new ActionElementTOGGLEContributionItem(ActionListView.this));
					menuManager.add(ToggleSubMenu);
				}
				
				MenuManager CallSubMenu = new MenuManager("Call");
				CallSubMenu.add(new ActionElementCALLContributionItem(ActionListView.this));
				menuManager.add(CallSubMenu);
				
				if (machine != null && machine.getSpec() instanceof SmSCTv1) { 
					MenuManager CaptureSubMenu = new MenuManager("Capture");
					CaptureSubMenu.add(new ActionElementCAPTUREContributionItem(ActionListView.this));
					menuManager.add(CaptureSubMenu);
				}
				
			}
		});
		Menu detailMenu = detailMenuMgr.createContextMenu(detailViewer.getControl());
		detailViewer.getControl().setMenu(detailMenu);
		// Registering with the detail viewer as selection provider lets contributions see the
		// selected element.
		getSite().registerContextMenu(detailMenuMgr, detailViewer);
	}

	@Override
	public void dispose() {
		// Unregistration mirrors the three registrations in createPartControl, so the manager
		// stops notifying a disposed view.
		StateMachineManager.getInstance().deleteObserver(this);
		StateMachineManager.getInstance().unregisterStateMachineListener(this);
		StateMachineManager.getInstance().unregisterStateListener(this);
		super.dispose();
	}

	/**
	 * Workbench selections from other parts are ignored.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	}


	public void setFocus() {
	}

	/**
	 * Handles both manager messages and notifications from the observed action. When a manager
	 * SmMessage carries a StateMachine whose action list is not the same object as the current
	 * input, that list becomes the new input. The cast requires the message object to be a
	 * StateMachine. Every notification then refreshes both tables.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof StateMachineManager && arg instanceof SmMessage
				&& getView().getInput() != ((StateMachine)((SmMessage)arg).getObject()).getActions()) {
			getView().setInput(((StateMachine)((SmMessage)arg).getObject()).getActions());
		}
		// Updates labels so renamed actions show, and passes reveal=false so the scroll position
		// is kept.
		getView().refresh(true, false);
		// Re-runs getElements, so added or removed action elements appear.
		getDetailView().refresh();	
	}
	
	/**
	 * Supplies the selected action's elements. An action with no elements gets one NULL_ACT
	 * placeholder row tied to it: an action with 0 elements shows 1 placeholder row, and one with
	 * 3 elements shows those 3.
	 */
	class DetailViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			// Detaching the old action stops a previously selected action from triggering
			// refreshes here.
			if (oldInput != null) {
				((SmAction)oldInput).deleteObserver(ActionListView.this);
			}
			if (newInput != null) {
				((SmAction)newInput).addObserver(ActionListView.this);
			}
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			if (parent != null) {
				int size = ((SmAction)parent).getElements().size();
				if (size == 0) {
					SmActionElement mockElement = new SmActionElement(SmActionElement.NULL_ACT, null, null, (SmAction) parent);
					return new Object[] {mockElement};
				} else {
					return ((SmAction)parent).getElements().toArray(new SmActionElement[size]);
				}
			} else {
				// With a null parent, the placeholder is built with a null action.
				SmActionElement mockElement = new SmActionElement(SmActionElement.NULL_ACT, null, null, (SmAction) parent);
				return new Object[] {mockElement};
			}
		}
	}	

	/**
	 * Ignores the viewer input and always reads the manager's current machine, so the list follows
	 * the manager even if the input is stale; with no machine it is empty.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		public Object[] getElements(Object parent) {
			if (StateMachineManager.getInstance().getStateMachine() != null) {
				return StateMachineManager.getInstance().getStateMachine().getActions().toArray(new SmAction[StateMachineManager.getInstance().getStateMachine().getActions().size()]);
			} else {
				return new Object[0];
			}
		}
	}


	/**
	 * Every row gets the same shared element image; the text falls back to LabelProvider.getText,
	 * which uses the element's toString.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}	


	/**
	 * A single TextCellEditor, created once, is reused for every row of the detail table.
	 */
	private static class ValueEditingSupport extends EditingSupport {

		private TextCellEditor editor;
		
		public ValueEditingSupport(TableViewer viewer) {
			super(viewer);
			editor = new TextCellEditor(viewer.getTable());
		}
		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}
		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof SmActionElement) {
				// Only SET_VARIABLE elements have an editable value. The NULL_ACT placeholder
				// is never editable.
				if (((SmActionElement)element).getOperation() == SmActionElement.SET_VARIABLE) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// A null value is turned into "" because a TextCellEditor holds String values.
			String value = ((SmActionElement)element).getValue();
			if (value == null) {
				return "";
			} else {
				return value;
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			((SmActionElement)element).setValue(value.toString());
			// Redraws only the edited row.
			getViewer().update(element, null);
		}
		
	}
	
	
	/**
	 * Edits the name of any Named row through a single reused TextCellEditor.
	 */
	private static class NameEditingSupport extends EditingSupport {
		
		private TextCellEditor editor;
		public NameEditingSupport(TableViewer viewer) {
			super(viewer);
			editor = new TextCellEditor(viewer.getTable());
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof Named) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			return ((Named)element).getName();
		}

		@Override
		protected void setValue(Object element, Object value) {
			((Named)element).setName(value.toString());
			getViewer().update(element, null);
		}
		
	}
}
