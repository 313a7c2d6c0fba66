/*
 * Shows the outputs of the state machine held by the StateMachineManager singleton in an editable
 * four-column table: name, type, source and preload. createPartControl builds the viewer, gives
 * each column a label provider and one of SmIOView's editing supports, and registers the view with
 * the manager in three roles that dispose later removes. The content provider disregards the
 * viewer input and reads getOutputs from the manager whenever the viewer refreshes, so update's
 * refresh is what brings new values onto the screen. Read-only fields are drawn blue, matching the
 * permission bits the editing supports check before allowing an edit.
 */
package com.fenvavio.redstate.ActionView;

import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmMessage;
import com.fenvavio.redstate.statemachine.SmOutput;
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

public class OutputView extends SmIOView {

	public static final String ID = "com.fenvavio.redstate.OutputView";
	/**
	 * Set in createPartControl and used by every later callback, which therefore must not run
	 * before the part control exists.
	 */
	private TableViewer viewer;

    @Override
    public TableViewer getView() {
        return viewer;
    }
    
	@Override
	public void createPartControl(Composite parent) {
		// One row selectable at a time, with the selection drawn across all columns.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		// These providers are set before the columns exist; each column below then installs its
		// own label provider, which takes over for that column.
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
            		cell.setText(((SmOutput)cell.getElement()).getName());
            		if (((SmOutput)cell.getElement()).isReadOnly(SmIO.NAME_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
           });
        // Name edits use the shared text editor; editability follows NAME_PERM, the same bit that
        // colours this cell blue.
        col.setEditingSupport(new NameEditingSupport(viewer));
        
        col = new TableViewerColumn(viewer, SWT.LEFT, 1);
        col.getColumn().setText("Type");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
        	@Override
        	public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		cell.setForeground(null);
            		int type = ((SmOutput)cell.getElement()).getType();
            		// The stored type indexes TYPE_NAMES directly, so an output type outside that
            		// array's range would throw here.
            		cell.setText(SmIO.TYPE_NAMES[type]);
            		if (((SmOutput)cell.getElement()).isReadOnly(SmIO.TYPE_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
        });
        // The output-specific type editor lists the spec's editable output types rather than the
        // input ones.
        col.setEditingSupport(new OutputTypeEditingSupport(viewer));
		
        col = new TableViewerColumn(viewer, SWT.LEFT, 2);
        col.getColumn().setText("Source");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
        	@Override
        	public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		cell.setForeground(null);
            		// The source is shown exactly as stored, with no placeholder for an empty
            		// value, unlike the input view; capture and match outputs edit it through a
            		// combo instead of text.
            		cell.setText(((SmOutput)cell.getElement()).getSource());
            		if (((SmOutput)cell.getElement()).isReadOnly(SmIO.SOURCE_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
        });        
        col.setEditingSupport(new SourceEditingSupport(viewer));

        col = new TableViewerColumn(viewer, SWT.LEFT, 3);
        col.getColumn().setText("preload");
        col.getColumn().setWidth(80);
        col.setLabelProvider(new CellLabelProvider () {
        	@Override
        	public void update(ViewerCell cell) {
            	if (cell.getElement() != null) {
            		cell.setForeground(null);
            		// The preload is shown for every output, but PreloadEditingSupport only lets
            		// VAR_BOOLEAN and VARIABLE outputs change it.
            		cell.setText(((SmOutput)cell.getElement()).getPreload());
            		if (((SmOutput)cell.getElement()).isReadOnly(SmIO.PRELOAD_PERM)) {
            			cell.setForeground(ColorConstants.blue);
            		}
            	}
            }       
        });        
        col.setEditingSupport(new PreloadEditingSupport(viewer));
        
		// Makes the selected output row visible to the workbench selection service and to the
		// context menu registered below.
		getSite().setSelectionProvider(viewer);
		
		Menu menu = new Menu(table);
		table.setMenu(menu);
		
		hookContextMenu();       
		
        // The view is registered in three roles; each has a matching removal in dispose.
        StateMachineManager.getInstance().addObserver(this);
        //Register to receive StateMachine events
        StateMachineManager.getInstance().registerStateMachineListener(this);
        //Register to receive State events
        StateMachineManager.getInstance().registerStateListener(this);
        
		// The content provider does not read the value set here; the rows come from getOutputs,
		// and no rows are shown when no machine is loaded.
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
		 * Returns a fresh typed copy of the current machine's outputs on every call, or an empty
		 * array when no machine is loaded; the parent argument is not used.
		 */
		public Object[] getElements(Object parent) {
			if (StateMachineManager.getInstance().getStateMachine() != null) {
				return StateMachineManager.getInstance().getStateMachine().getOutputs().toArray(
								new SmOutput[StateMachineManager.getInstance().getStateMachine().getOutputs().size()]);
			} else {
				return new Object[0];
			}
		}
		
		@Override
		public void inputChanged(Viewer changedViewer, Object oldInput, Object newInput) {

		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider	{
		
		@Override
		public String getColumnText(Object obj, int index) {
			// Used only for columns lacking their own provider; falls back to the element's
			// toString through LabelProvider.getText.
			return getText(obj);
		}

		@Override
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}

		@Override
		public Image getImage(Object obj) {
			// Every row shows the same shared workbench element image.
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
	 * Reacts to manager notifications. A message's payload is cast to StateMachine, so a message
	 * carrying anything else would throw. The input is swapped when it differs by reference from
	 * that machine's getInputs list; the content provider reads getOutputs regardless, so the rows
	 * come from the outputs either way. The refresh runs for every notification, updating the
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
