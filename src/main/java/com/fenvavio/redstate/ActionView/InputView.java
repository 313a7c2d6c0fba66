/*
 * Shows the inputs of the state machine held by the StateMachineManager singleton in an editable
 * three-column table: name, type and source. createPartControl builds the viewer and its columns,
 * attaches editing support inherited from SmIOView, and registers the view with the manager in
 * three roles that dispose removes again. The content provider ignores the viewer's input and
 * reads the inputs list from the manager each time the viewer refreshes, so update's refresh is
 * what brings changed values onto the screen. Cells whose field is read-only are drawn blue, and
 * the matching editing support refuses to edit them.
 */
package com.fenvavio.redstate.ActionView;

import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmMessage;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.Observable;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class InputView extends SmIOView {

	public static final String ID = "com.fenvavio.redstate.InputView";
	/**
	 * Created in createPartControl; getView and update rely on it, so they must not run before the
	 * part control exists.
	 */
	private TableViewer viewer;

    @Override
    public TableViewer getView() {
        return viewer;
    }
    
	@Override
	public void createPartControl(Composite parent) {
		// Only one row can be selected at a time, and the selection is drawn across every column
		// of that row.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		// The table-level label provider is used only for a column that has no label provider of
		// its own; each column below installs one.
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT, 0);
        col.getColumn().setText("Name");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
            @Override
            public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		// A reused item may keep another row's colour, so it is reset first.
            		cell.setForeground(null);
            		cell.setText(((SmInput)cell.getElement()).getName());
            		// Blue marks a name that NameEditingSupport will not let the user change,
            		// since both test the same NAME_PERM bit.
            		if (((SmIO)cell.getElement()).isReadOnly(SmIO.NAME_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
           });
        // Name edits go through one shared text editor from SmIOView; only rows whose NAME_PERM is
        // writable can be edited.
        col.setEditingSupport(new NameEditingSupport(viewer));
        
        col = new TableViewerColumn(viewer, SWT.LEFT, 1);
        col.getColumn().setText("Type");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
        	@Override
        	public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		cell.setForeground(null);
            		// The stored type is used directly as an index into TYPE_NAMES, so it must lie
            		// within that array's range or the lookup throws.
            		int type = ((SmInput)cell.getElement()).getType();
            		cell.setText(SmIO.TYPE_NAMES[type]);
            		if (((SmIO)cell.getElement()).isReadOnly(SmIO.TYPE_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
        });
        // The input-specific type editor offers the spec's editable input types, not the output
        // ones.
        col.setEditingSupport(new InputTypeEditingSupport(viewer));

        //Source column
        col = new TableViewerColumn(viewer, SWT.LEFT, 2);
        col.getColumn().setText("Source");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
        	@Override
        	public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		cell.setForeground(null);
            		String source = ((SmInput)cell.getElement()).getSource();
            		// An empty or missing source shows a placeholder and, on this branch, is never
            		// coloured blue even when SOURCE_PERM is read-only.
            		if (source == null || source.isEmpty()) {
            			cell.setText("(none)");
            		} else {
            			cell.setText(source);
            			if (((SmIO)cell.getElement()).isReadOnly(SmIO.SOURCE_PERM)) {
            				cell.setForeground(ColorConstants.blue);
            			}
            		}
            	}
            }       
            });        
        // Most inputs edit the source as text; inputs of the three match types choose a
        // constant-integer input name from a combo instead.
        col.setEditingSupport(new SourceEditingSupport(viewer));

		// Publishes this table's selection to the workbench, so other parts and the registered
		// context menu see the selected input.
		getSite().setSelectionProvider(viewer);
		
		Menu menu = new Menu(table);
		table.setMenu(menu);
		
        hookContextMenu();       
        
        // The view is added to the manager in three roles; dispose has a matching removal for
        // each.
        StateMachineManager.getInstance().addObserver(this);
        //Register to receive StateMachine events
        StateMachineManager.getInstance().registerStateMachineListener(this);
        //Register to receive State events
        StateMachineManager.getInstance().registerStateListener(this);
        
        // The content provider's getElements ignores the value passed here and reads getInputs
        // from the manager, so this call only starts the first population.
        if (StateMachineManager.getInstance().getStateMachine() != null) {
        	viewer.setInput(StateMachineManager.getInstance().getStateMachine().getActions());
        } else {
        	viewer.setInput(null);
        }
	}
		
	/**
	 * Gives the table a MenuManager popup and registers it with the site, so contributions for the
	 * viewer's selection can appear in it.
	 */
	private void hookContextMenu() {
	    MenuManager menuMgr = new MenuManager("#PopupMenu"); 
	    Menu menu = menuMgr.createContextMenu(viewer.getControl());
	    viewer.getControl().setMenu(menu);
	    getSite().registerContextMenu(menuMgr, viewer);
	}
		
	@Override
	public void dispose() {
		//unregister as an Observer (from Observable interface)
		StateMachineManager.getInstance().deleteObserver(this);
		//unregister as a StateMachine listener (from StateMachineManager)
		StateMachineManager.getInstance().unregisterStateMachineListener(this);
		//unregister as a State listener (from StateMachineManager)
		StateMachineManager.getInstance().unregisterStateListener(this);
		super.dispose();
	}
	
	class ViewContentProvider implements IStructuredContentProvider {
		
		@Override
		public void dispose() {
		}

		/**
		 * Copies the current machine's inputs into a fresh typed array on every call, so list
		 * changes appear after the next refresh; with no machine loaded the table has no rows.
		 */
		public Object[] getElements(Object parent) {
			if (StateMachineManager.getInstance().getStateMachine() != null) {
				return StateMachineManager.getInstance().getStateMachine().getInputs().toArray(
							new SmInput[StateMachineManager.getInstance().getStateMachine().getInputs().size()]);
			} else {
				return new Object[0];
			}
		}
		
		@Override
		public void inputChanged(Viewer changedViewer, Object oldInput, Object newInput) {

		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider	{
		
		/**
		 * Reached only for columns without their own label provider; LabelProvider.getText falls
		 * back to the element's toString.
		 */
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}

		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		/**
		 * Every row gets the same shared workbench element image.
		 */
		public Image getImage(Object obj) {
			return PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		//Don't really care what the selection was (we're driven by StateMachine)
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Runs on notifications from the manager's Observable side. A message's payload is cast to
	 * StateMachine, so such messages must carry one. The input is replaced only when it is a
	 * different list object by reference. The refresh runs for every notification and updates the
	 * labels of existing rows without scrolling the selection into view.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof StateMachineManager && arg instanceof SmMessage) {
			if (viewer.getInput() != ((StateMachine)((SmMessage)arg).getObject()).getInputs()) {
				viewer.setInput(((StateMachine)((SmMessage)arg).getObject()).getInputs());
			}
		}
		viewer.refresh(true,false); 	
	}
}
