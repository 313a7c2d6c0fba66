/*
 * Shows the current state machine's settings as a property/value table whose value column is
 * editable. The content provider ignores the viewer input and reads the manager's machine each
 * time. "Initial State", "Reset Signal" and "Target" are edited with read-only combos that work in
 * item indexes; each index is converted back to a string on save. Other keys get a text editor and
 * are stored with putSetting, while Target goes to the spec's changeTarget instead. update()
 * resets the input on manager notifications and refreshes when a StateMachine sends a Map.
 */
package com.fenvavio.redstate;

import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

public class SMPropertiesView extends ViewPart implements Observer {
	public static final String ID = "com.fenvavio.redstate.StateMachinePropertiesView";
	private static final String PROPERTY_COLUMN = "Property";
	private static final String VALUE_COLUMN = "Value";
//	TODO add column to describe property.

	private String[] columnNames = new String[] { PROPERTY_COLUMN, VALUE_COLUMN };	
	/**
	 * Created directly, rather than by the viewer, so layout data can be set on it before the
	 * viewer wraps it.
	 */
	private Table table;
	private TableViewer viewer;

	/**
	 * The constructor.
	 */
	public SMPropertiesView() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		
		createTable(parent);

		// Both registrations are removed in dispose.
		StateMachineManager.getInstance().addObserver(this);
		StateMachineManager.getInstance().registerStateMachineListener(this);

				
		// The content provider must be set before setInput, which asks it for the rows.
		viewer.setContentProvider(new SMPropViewContentProvider());
		viewer.setInput(StateMachineManager.getInstance().getStateMachine());
	}
	
	  private void createTable(Composite parent) {
		    table = new Table(parent, SWT.SINGLE | SWT.HORIZONTAL | SWT.V_SCROLL | SWT.FULL_SELECTION
		        | SWT.BORDER);
		    GridData gridData = new GridData(GridData.FILL_BOTH);
		    gridData.grabExcessVerticalSpace = true;
		    gridData.horizontalSpan = 3;
		    table.setLayoutData(gridData);
		    table.setLinesVisible(true);
		    table.setHeaderVisible(true);
		    viewer = new TableViewer(table);
		    
		    // Widths of the Property and Value columns, in that order.
		    int[] bounds = { 100, 100 };

		    // first column is for the property name
		    TableViewerColumn col = createTableViewerColumn(PROPERTY_COLUMN, bounds[0], 0, SWT.NONE);
		    col.setLabelProvider(new CellLabelProvider() {
		      @SuppressWarnings("unchecked")
		      @Override
		      public void update(ViewerCell cell) {
		        // Rows are the setting entries from settingsIterator, each a key and a string
		        // value.
		        Map.Entry<String, String> p = (Map.Entry<String, String>) cell.getElement();
		        if (p !=null) {
		        	cell.setText(p.getKey());
		        } else {
		        	cell.setText("(none)");
		        }
		      }
		    });

		    // second column is for the property value
		    col = createTableViewerColumn(VALUE_COLUMN, bounds[1], 1, SWT.NONE);
		    col.setLabelProvider(new CellLabelProvider() {
		      @SuppressWarnings("unchecked")
		      @Override
		      public void update(ViewerCell cell) {
			        Map.Entry<String, String> p = (Map.Entry<String, String>) cell.getElement();
			        if (p !=null) {
			        	cell.setText(p.getValue());
			        } else {
			        	cell.setText("(none)");
			        }
		      }
		    });
		    
		    // Only the Value column is editable; property names are fixed.
		    col.setEditingSupport(new SMPropEditingSupport(viewer));
		    
		    // The default activation strategy; the tabbing flags let Tab move between editable
		    // cells and on to neighbouring rows.
		    ColumnViewerEditorActivationStrategy actSupport= new ColumnViewerEditorActivationStrategy(viewer);		     
		    TableViewerEditor.create(viewer , actSupport, ColumnViewerEditor.TABBING_HORIZONTAL 
		            | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
		            | ColumnViewerEditor.TABBING_VERTICAL);
		  }

		  private TableViewerColumn createTableViewerColumn(String title, int bound, final int colNumber,
		      int style) {
		    final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, style,colNumber);
		    final TableColumn column = viewerColumn.getColumn();
		    column.setText(title);
		    column.setWidth(bound);
		    column.setResizable(true);
		    column.setMoveable(false);
		    return viewerColumn;
		  }
	
	class SMPropViewContentProvider implements IStructuredContentProvider {
		private StateMachine stateMachine;

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			stateMachine = (StateMachine) newInput;
		}
		public void dispose() {
		}
		@SuppressWarnings("rawtypes")
		public Object[] getElements(Object parent) {
			// Overwrites the field set by inputChanged with the manager's current machine, so the
			// input passed in has no effect.
			stateMachine = StateMachineManager.getInstance().getStateMachine();
			if (stateMachine != null) {
				// The array is sized from getSettings(), so the iterator needs to yield exactly
				// that many entries; 3 settings fill indices 0 to 2.
				Map.Entry[] objs = new Map.Entry[stateMachine.getSettings().size()];
				Iterator props = stateMachine.settingsIterator();
				int i = 0;
				while (props.hasNext()) {
					objs[i] = (Map.Entry) props.next(); 
					i++;
				}
				return objs;
			} else {
				return new Object[0];
			}
		}
	}

	@Override
	public void dispose() {
		StateMachineManager.getInstance().deleteObserver(this);
		StateMachineManager.getInstance().unregisterStateMachineListener(this);;
		super.dispose();
	}

	public void setFocus() {
	}

	
	class SMPropEditingSupport extends EditingSupport {

	    private final TableViewer viewer;

	    public SMPropEditingSupport(TableViewer viewer) {
	      super(viewer);
	      this.viewer = viewer;
	    }

		/**
		 * Every row is editable; keys without a special editor get a text editor.
		 */
		protected boolean canEdit(Object element) {
			return true;
		}

		/**
		 * Builds a new editor on each call. The combo items are read at that moment, so they
		 * reflect the current state and signal names.
		 */
		@SuppressWarnings("rawtypes")
		protected CellEditor getCellEditor(Object element) {
			if (element instanceof Map.Entry) {
				Map.Entry m = (Map.Entry) element;
				if (((String) m.getKey()).equals("Initial State")) {
					return new ComboBoxCellEditor(viewer.getTable(), StateMachineManager.getInstance().getStateNames(), SWT.READ_ONLY);
				} else if (((String) m.getKey()).equals("Reset Signal")) {
					return new ComboBoxCellEditor(viewer.getTable(), StateMachineManager.getInstance().getSignalNames(), SWT.READ_ONLY);
				} else if (((String) m.getKey()).equals("Target")) {
					return new ComboBoxCellEditor(viewer.getTable(), SmSCTv1.LPC_TARGETS, SWT.READ_ONLY);
				}
				return new TextCellEditor(viewer.getTable(), SWT.NONE);
			}
			return null;
		}

		@SuppressWarnings("rawtypes")
		protected Object getValue(Object element) {
			Map.Entry m = (Map.Entry) element;
			String value = (String) m.getValue();
			if (((String) m.getKey()).equals("Initial State")) {
				return getValueCombo(value, StateMachineManager.getInstance().getStateNames());
			} else if (((String) m.getKey()).equals("Reset Signal")) {
				return getValueCombo(value, StateMachineManager.getInstance().getSignalNames());
			} else if (((String) m.getKey()).equals("Target")) {
				return getValueCombo(value, SmSCTv1.LPC_TARGETS);
			} else {
				return value;
			}
			
		}

		/**
		 * Maps a string to a combo index, with "" giving -1 for no selection. The scan runs from
		 * the last item down and stops at index 0, so a value that matches nothing yields 0. With
		 * items {A, B, C}, "B" checks index 2, then matches at 1; "Z" ends at 0.
		 */
		protected int getValueCombo(String value, String[] items) {
			if (value.equals("")) {
				return -1;
			}
			int i = items.length - 1;
			while (!value.equals(items[i]) && i > 0) {
				i--;
			}
			return i;
		}

		@SuppressWarnings("rawtypes")
		protected void setValue(Object element, Object value) {
			Map.Entry m = (Map.Entry) element;
			String newValue = null;
			if (((String) m.getKey()).equals("Initial State")) {
				newValue = setValueCombo(value, StateMachineManager.getInstance().getStateNames());
			} else if (((String) m.getKey()).equals("Reset Signal")) {
				newValue = setValueCombo(value, StateMachineManager.getInstance().getSignalNames());
			} else if (((String) m.getKey()).equals("Target")) {
				SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
				if (spec instanceof SmSCTv1) {
					String newTarget = setValueCombo(value, SmSCTv1.LPC_TARGETS);
					((SmSCTv1)spec).changeTarget(newTarget);
					viewer.update(element, null);
					return;
				}
			} else {
				Assert.isTrue(value instanceof String);
				newValue = (String) value;
			}
			if (newValue == null) {
				return;
			}

			// Only writes and redraws when the value actually differs from the stored one.
			if (!newValue.equals(m.getValue())) {
				StateMachineManager.getInstance().getStateMachine().putSetting((String) m.getKey(), newValue);	
				viewer.update(element, null);
			}
		}

		/**
		 * Turns a combo index back into its item string, with -1 giving null for no selection.
		 */
		protected String setValueCombo(Object value, String[] items) {
			Assert.isTrue(value instanceof Integer);
			int i = ((Integer) value).intValue();
			if (i == -1) {
				return null;
			} else {	
				return items[i];
			}
		}

	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof StateMachineManager) {
			viewer.setInput(StateMachineManager.getInstance().getStateMachine());	        
			viewer.refresh(true);
		} else if (o instanceof StateMachine) {
			if (arg instanceof Map) {
				viewer.refresh();
			}
		}
	}
}
