package com.fenvavio.redstate.tableView;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.handlers.GenerateCfiles;
import com.fenvavio.redstate.handlers.GenerateSCTfile;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmMessage;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * View that lists the current state machine's transitions as editable rows, one column per
 * transition part plus priority. It listens to StateMachineManager and to state, transition and
 * state machine changes to keep the rows current.
 */
public class StateTable extends ViewPart implements ISelectionListener,
		Observer {

	public static final String ID = "com.fenvavio.redstate.stateTable"; //$NON-NLS-1$

	private static final String CURRENT_COLUMN = "Current State"; //$NON-NLS-1$
	private static final String NEXT_COLUMN = "Next State"; //$NON-NLS-1$
	private static final String SIGNAL_COLUMN = "Signal"; //$NON-NLS-1$
	private static final String ACTION_COLUMN = "Action"; //$NON-NLS-1$
	private static final String PRIORITY_COLUMN = "Priority"; //$NON-NLS-1$
	
	private String columnNames[] = new String[] { CURRENT_COLUMN, NEXT_COLUMN, SIGNAL_COLUMN, ACTION_COLUMN, PRIORITY_COLUMN };
	private Table table;
	private TableViewer viewer;
	private Button generateButton;

	/**
	 * Returns true if all Transition information is set to null.
	 * 
	 * @param aTransition
	 * @return boolean
	 */
	private boolean allNull(Transition aTransition) {
		// Only the four parts are checked, not priority. The label providers use this to spot the
		// blank entry row that StateTableContentProvider appends.
		if (aTransition.getAction() == null && aTransition.getSignal() == null
				&& aTransition.getSource() == null
				&& aTransition.getTarget() == null) {
			return true;
		} else
			return false;
	}

	/**
	 * @param parent
	 */
	private void createButtons(Composite parent) {
		// Create the code generation button
		generateButton = new Button(parent, SWT.PUSH | SWT.CENTER);
		generateButton.setText("Generate Code"); //$NON-NLS-1$
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 120;
		generateButton.setLayoutData(gd);
		generateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no state machine loaded, or a spec that is neither SmSoftware nor SmSCTv1,
				// the button does nothing.
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					SmSpecification spec = StateMachineManager.getInstance().getStateMachine().getSpec();
					if (spec instanceof SmSoftware) {
						GenerateCfiles generateCfile = new GenerateCfiles();
						try {
							// A failed generation is logged and also shown to the user, so it
							// never fails silently.
							generateCfile.execute(null);
						} catch (ExecutionException ex) {
							String msg = "Problem generating code"; //$NON-NLS-1$
							RedStateLog.logError(msg, ex);
							MessageDialog.openError(null, "State machine", msg); //$NON-NLS-1$
						}
					} else if (spec instanceof SmSCTv1) {
						GenerateSCTfile generateSCT = new GenerateSCTfile();
						try {
							generateSCT.execute(null);
						} catch (ExecutionException ex) {
							String msg = "Problem generating code"; //$NON-NLS-1$
							RedStateLog.logError(msg, ex);
							MessageDialog.openError(null, "State machine", msg); //$NON-NLS-1$
						}
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 4;
		parent.setLayout(gridLayout);

		// Must run first: it creates the viewer that the next two lines configure.
		createTable(parent);
		viewer.setContentProvider(new StateTableContentProvider());
		// The input may be null when no state machine is loaded; the content provider then
		// supplies no rows.
		viewer.setInput(StateMachineManager.getInstance().getStateMachine());

		// Set the context ID for the hover help
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(viewer.getControl(), "com.fenvavio.tableview.viewer"); //$NON-NLS-1$

		// The table spans all 3 grid columns, so the button lands on the row below it.
		createButtons(parent);

		getSite().setSelectionProvider(viewer);

		// Registrations for getting state machine update events
		StateMachineManager.getInstance().addObserver(this);
		// Each registration here has a matching unregister in dispose(); keep the two lists in
		// step.
		StateMachineManager.getInstance().registerStateMachineListener(this);
		StateMachineManager.getInstance().registerStateListener(this);
		StateMachineManager.getInstance().registerTransitionListener(this);
	}

	/**
	 * Create the table for the viewer.
	 * 
	 * @param parent
	 */
	private void createTable(final Composite parent) {
		table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// The viewer sorter stays on SORT_HACK for the life of the view; header clicks below
		// change only the manager's compare mode and the model order.
		viewer = new TableViewer(table);

		// Set up the state table sorter
		// Default sort is by sort index
		viewer.setSorter(new StateTableSorter(StateTableSorter.SORT_HACK));

		// Enable tool tip support for all the table columns
		ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

		// Create the viewer columns
		final int[] columnWidths = { 100, 100, 100, 100, 50};
		final int colStyle = SWT.NONE;
		// Column indices 0 to 4 follow the order of columnNames. The header texts are also the
		// property names used in update(Observable, Object).
		TableViewerColumn currentState = createTableViewerColumn(CURRENT_COLUMN, columnWidths[0], 0, colStyle);
		currentState.setLabelProvider(new CellLabelProvider() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipText(java.lang.Object)
			 */
			@Override
			public String getToolTipText(Object element) {
				// Only the Current State column shows the transition's warnings as a tooltip.
				return ((Transition) element).getWarningMessages();
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipShift(java.lang.Object)
			 */
			@Override
			public Point getToolTipShift(Object object) {
				// The tooltip appears 2000 ms after hovering and stays for 5000 ms.
				return new Point(5, 5);
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipDisplayDelayTime(java.lang.Object)
			 */
			@Override
			public int getToolTipDisplayDelayTime(Object object) {
				return 2000; // in milliseconds
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.CellLabelProvider#getToolTipTimeDisplayed(java.lang.Object)
			 */
			@Override
			public int getToolTipTimeDisplayed(Object object) {
				return 5000; // in milliseconds
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
			 */
			@Override
			public void update(ViewerCell cell) {
				Transition t = (Transition) cell.getElement();
				// The item may have shown the blank entry row before, so its highlight is cleared first.
				cell.setBackground(null);
				if (t.getSource() != null) {
					cell.setText(t.getSource().getName());
				} else {
					// Any missing part shows the prompt. Only the blank entry row, with every part
					// null, also gets the highlight.
					cell.setText("(click to add)"); //$NON-NLS-1$
					if (allNull(t)) {
						// A newly created state table entry so let the user
						// know that the state table is ready for use
						cell.setBackground(ColorConstants.tooltipBackground);
					}
				}
			}
		});

		// Sort by current state
		currentState.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					// The compare codes do not follow column indices: current 0, next 1, action 2,
					// signal 3, priority 4.
					StateMachineManager.getInstance().setCompareBy(StateMachineManager.SORT_CURRENT);
					StateMachineManager.getInstance().getStateMachine()
							.sortTransitions();
					// Refresh after re-sorting the model so the rows are re-read.
					viewer.refresh();
				}
			}
		});

		currentState.setEditingSupport(new CurrentStateEditingSupport(viewer));

		TableViewerColumn nextState = createTableViewerColumn(NEXT_COLUMN, columnWidths[1], 1, colStyle);
		nextState.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Transition t = (Transition) cell.getElement();
				cell.setBackground(null);
				if (t.getTarget() != null) {
					cell.setText(t.getTarget().getName());
				} else {
					cell.setText("(click to add)"); //$NON-NLS-1$
					if (allNull(t)) {
						// A newly created state table entry so let the user
						// know that the state table is ready for use
						cell.setBackground(ColorConstants.tooltipBackground);
					}
				}
			}
		});

		nextState.setEditingSupport(new NextStateEditingSupport(viewer));

		// Sort by next state
		nextState.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					StateMachineManager.getInstance().setCompareBy(StateMachineManager.SORT_NEXT);
					StateMachineManager.getInstance().getStateMachine()
							.sortTransitions();
					viewer.refresh();
				}
			}
		});

		TableViewerColumn signal = createTableViewerColumn(SIGNAL_COLUMN, columnWidths[2], 2, colStyle);
		signal.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				Transition t = (Transition) cell.getElement();
				cell.setBackground(null);
				if (t.getSignal() != null) {
					cell.setText(t.getSignal().getName());
				} else {
					cell.setText("(click to add)"); //$NON-NLS-1$
					if (allNull(t)) {
						// A newly created state table entry so let the user
						// know that the state table is ready for use
						cell.setBackground(ColorConstants.tooltipBackground);
					}
				}
			}

		});

		signal.setEditingSupport(new SignalEditingSupport(viewer));

		// Sort by signal
		signal.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					// Signal, the third column, passes code 3.
					StateMachineManager.getInstance().setCompareBy(StateMachineManager.SORT_SIGNAL);
					StateMachineManager.getInstance().getStateMachine()
							.sortTransitions();
					viewer.refresh();
				}
			}
		});

		TableViewerColumn action = createTableViewerColumn(ACTION_COLUMN, columnWidths[3], 3, colStyle);
		action.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				Transition t = (Transition) cell.getElement();
				cell.setBackground(null);
				if (t.getAction() != null) {
					cell.setText(t.getAction().getName());
				} else {
					cell.setText("(click to add)"); //$NON-NLS-1$
					if (allNull(t)) {
						// A newly created state table entry so let the user
						// know that the state table is ready for use
						cell.setBackground(ColorConstants.tooltipBackground);
					}
				}
			}

		});
		action.setEditingSupport(new ActionEditingSupport(viewer));

		// Sort by action
		action.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					// Action, the fourth column, passes code 2.
					StateMachineManager.getInstance().setCompareBy(StateMachineManager.SORT_ACTION);
					StateMachineManager.getInstance().getStateMachine()
							.sortTransitions();
					viewer.refresh();
				}
			}
		});

		TableViewerColumn priority = createTableViewerColumn(PRIORITY_COLUMN, columnWidths[4], 4, colStyle);
		priority.setLabelProvider(new CellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				Transition t = (Transition) cell.getElement();
				cell.setBackground(null);
				int priority = t.getPriority();
				// A priority of 0 or below is shown as "-", though the editor still shows the
				// stored number.
				if (priority > 0) {
					cell.setText(Integer.toString(priority));
				} else {
					cell.setText("-"); //$NON-NLS-1$
					if (allNull(t)) {
						// A newly created state table entry so let the user
						// know that the state table is ready for use
						cell.setBackground(ColorConstants.tooltipBackground);
					}
				}
			}

		});
		priority.setEditingSupport(new EditingSupport(viewer) {

			private TextCellEditor cellEditor;

			@Override
			protected boolean canEdit(Object element) {
				// Every row is editable, including the blank entry row.
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// One editor is created lazily and reused for all rows, so the validator and
				// listener are attached only once.
				if (cellEditor == null) {
					cellEditor = new TextCellEditor(viewer.getTable(),
							SWT.NONE);
					cellEditor.setValidator(new ICellEditorValidator() {
						public String isValid(Object value) {
							String msg = null;
							try {
								// Any text that parses as an int passes, negative values included.
								// For example "7" and "-2" pass, while "1.5" and "" fail.
								Integer.parseInt((String)value);
							} catch (NumberFormatException e) {
								msg = "Priority must be an integer."; //$NON-NLS-1$
							}
							return msg;
						}
					});
					cellEditor
							.addListener(new ICellEditorListener() {

								public void editorValueChanged(
										boolean oldValidState,
										boolean newValidState) {
									// Mirrors the validator's message on the status line and
									// clears it when the edit is applied or cancelled.
									setErrorMessage(cellEditor
											.getErrorMessage());
								}

								public void cancelEditor() {
									setErrorMessage(null);
								}

								public void applyEditorValue() {
									setErrorMessage(null);
								}

								private void setErrorMessage(
										String errorMessage) {
									getViewSite()
											.getActionBars()
											.getStatusLineManager()
											.setErrorMessage(errorMessage);
								}
							});
				}
				// The editor is reloaded from the row each time, so a value left from a previous
				// row never carries over.
				cellEditor.setValue(Integer.toString(((Transition)element).getPriority()));
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element) {
				return Integer.toString(((Transition)element).getPriority());
			}

			@Override
			protected void setValue(Object element, Object value) {
				// A null value leaves the priority unchanged.
				if (value == null) {
					return;
				}
				Transition trans = (Transition)element;
				try {
					trans.setPriority(Integer.parseInt((String)value));
					// Text that is not an int is dropped silently and the row keeps its old
					// priority. Only this row is redrawn, and only after a successful set.
					viewer.update(element, null);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		});

		// Sort by priority
		priority.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (StateMachineManager.getInstance().getStateMachine() != null) {
					// Priority sorting puts the highest priority first.
					StateMachineManager.getInstance().setCompareBy(StateMachineManager.SORT_PRIORITY);
					StateMachineManager.getInstance().getStateMachine()
							.sortTransitions();
					viewer.refresh();
				}
			}
		});

		// Create the cell editor support
		TableViewerEditor
				.create(viewer,
						new ColumnViewerEditorActivationStrategy(viewer),
						ColumnViewerEditor.KEYBOARD_ACTIVATION
								| ColumnViewerEditor.TABBING_CYCLE_IN_ROW
								| ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR);
	}

	/**
	 * Helper method to encapsulate generating a table viewer column.
	 * 
	 * @param title
	 *            Text for the column header.
	 * @param width
	 *            Column display width.
	 * @param colNumber
	 *            Column number.
	 * @param style
	 *            SWT column type style.
	 * @return Created table viewer column.
	 */
	private TableViewerColumn createTableViewerColumn(String title, int width,
			int colNumber, int style) {
		// colNumber is the position in the table.
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer,
				style, colNumber);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(width);
		column.setResizable(true);
		// Columns cannot be dragged, which keeps positions matched to columnNames and to the
		// compare codes above.
		column.setMoveable(false);
		return viewerColumn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose() {
		// Unregister from any state machine update events
		StateMachineManager.getInstance().deleteObserver(this);
		// Unregister before super.dispose() so no notification reaches a disposed viewer.
		StateMachineManager.getInstance()
				.unregisterStateMachineListener(this);
		StateMachineManager.getInstance().unregisterStateListener(this);
		StateMachineManager.getInstance().unregisterTransitionListener(this);

		super.dispose();
	}

	/**
	 * The state table view column names.
	 * 
	 * @return
	 */
	public List<String> getColumnNames() {
		// The list is backed by the array and has a fixed size; add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(columnNames);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Opens a modal dialog for every selection event delivered to this listener.
		showMessage("Selection in Editor"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Shows an information dialog with the given message.
	 * 
	 * @param message
	 */
	private void showMessage(String message) {
		MessageDialog
				.openInformation(viewer.getControl().getShell(),
						"State table", //$NON-NLS-1$
						message);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Observer#update(java.util.Observable,
	 *      java.lang.Object)
	 */
	public void update(Observable observable, Object arg) {

		/*
		 * Generic model update
		 */

		if (arg instanceof Transition) {
			// A Transition change refreshes labels and keeps the selection in view. Signal and
			// action changes refresh labels without revealing.
			viewer.refresh(true, true);
		}
		if (arg instanceof SmSignal) {
			viewer.refresh(true, false);
		}
		if (arg instanceof SmAction) {
			viewer.refresh(true, false);
		}

		/*
		 * StateMachineManager update
		 */

		if (observable instanceof StateMachineManager) {
			// Codes 1 and 2 only refresh; any other code is logged, and the view still rebinds
			// below.
			if (arg instanceof SmMessage) {
				switch (((SmMessage) arg).getMessage()) {
				case SmMessage.STATEMACHINE_ADDED:
					viewer.refresh(true, false);
					break;
				case SmMessage.STATEMACHINE_REMOVED:
					viewer.refresh(true, false);
					break;
				default:
					RedStateLog
							.logError(
									"State Table update: unknown message from StateMachineManager: " //$NON-NLS-1$
											+ ((SmMessage) arg).getMessage(),
									null);
					break;
				}
			}
			if (arg == null) {
				viewer.refresh(true, false);
			}
			// Every manager notification rebinds the viewer to the manager's current state
			// machine, which may be a different machine or null.
			viewer.setInput(StateMachineManager.getInstance()
					.getStateMachine());
			viewer.refresh(true, false);
		}

		/*
		 * StateMachine update
		 */

		if (observable instanceof StateMachine) {
			// The state machine has changed.
			viewer.refresh(true, false);
		}

		/*
		 * Transition update
		 */

		if (observable instanceof Transition) {
			// A transition may notify only with a property name or a Rectangle; any other argument
			// fails this assertion.
			Assert.isTrue(arg instanceof String || arg instanceof Rectangle);

			if (arg instanceof String) {
				if (((String) arg).equals("source")) { //$NON-NLS-1$
					// Redraws just the changed column, using its header text as the property.
					viewer.update(observable, new String[] { CURRENT_COLUMN });
				} else if (((String) arg).equals("target")) { //$NON-NLS-1$
					viewer.update(observable, new String[] { NEXT_COLUMN });
				} else if (((String) arg).equals("action")) { //$NON-NLS-1$
					viewer.update(observable, new String[] { ACTION_COLUMN });
				} else if (((String) arg).equals("signal")) { //$NON-NLS-1$
					viewer.update(observable, new String[] { SIGNAL_COLUMN });
				} else if (((String) arg).equals("priority")) { //$NON-NLS-1$
					viewer.update(observable, new String[] { PRIORITY_COLUMN });
				} else if ( !((String) arg).equals("warnings") //$NON-NLS-1$
						&& !((String) arg).equals("bendpoint")) { //$NON-NLS-1$
					Assert.isTrue(false,
							"Unrecognised string for Transition update:" //$NON-NLS-1$
									+ arg);
				}
			} else {
				// Transition move
				if (arg instanceof Rectangle) {
					// nothing to do
				}
			}

			/*
			 * If the transition has become entirely empty due to an edit,
			 * redraw all transitions
			 */
			if (((Transition) observable).getSource() == null
					&& ((Transition) observable).getTarget() == null
					&& ((Transition) observable).getSignal() == null
					&& ((Transition) observable).getAction() == null) {

				// A row with every part cleared looks like the blank entry row, so all rows are
				// re-read.
				viewer.refresh();
			}
		}

	}

}
