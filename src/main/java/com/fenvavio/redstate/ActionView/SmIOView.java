/*
 * Provides the abstract base for the input and output table views, together with the per-column
 * editing support they attach. Each editing support decides editability from the element's
 * read-only permission bits, converts between the stored value and what its cell editor shows, and
 * after a change calls update on that row so the column label providers repaint it. Type choices
 * and match-source choices are read from the machine held by the StateMachineManager singleton
 * when an edit starts, so a machine must be loaded while editing. getView, update and
 * selectionChanged are left to subclasses.
 */
package com.fenvavio.redstate.ActionView;

import com.fenvavio.redstate.statemachine.Named;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import java.util.Observer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.part.ViewPart;

public abstract class SmIOView extends ViewPart implements ISelectionListener, Observer, SmView {

	//Cell editors (classes per column)
	protected class NameEditingSupport extends EditingSupport {

		/**
		 * Created once per column and reused for every row that is edited.
		 */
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
			if (((element instanceof SmIO))
					&& ! ((SmIO)element).isReadOnly(SmIO.NAME_PERM)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// Every editable element must also be Named, since both getValue and setValue cast to
			// it.
			return ((Named)element).getName();
		}

		@Override
		protected void setValue(Object element, Object userInput) {
			((Named)element).setName(userInput.toString());
			// Passing null properties makes the viewer refresh every column of this row, not just
			// the name.
			getViewer().update(element, null);
		}
	}	

	//Cell editors (classes per column)
	protected class InputTypeEditingSupport extends EditingSupport {

		/**
		 * Holds the combo built by the last getCellEditor call so it can be disposed when the next
		 * edit starts.
		 */
		private ComboBoxCellEditor editor;

		public InputTypeEditingSupport(TableViewer viewer) {
			super(viewer);
		}

		/**
		 * The editor is rebuilt on every edit so its choices follow the current spec, and the
		 * previous one is disposed. A state machine must be loaded.
		 */
		@Override
		protected CellEditor getCellEditor(Object element) {
			// Disposing first releases the previous combo widget before a new one is created on
			// the same table.
			if (editor != null)
				editor.dispose();
			// the list of types comes from the current state machine's spec
			editor = new ComboBoxCellEditor(
					((TableViewer) getViewer()).getTable(), 
					StateMachineManager.getInstance().getStateMachine().getSpec().getEditInputTypesNames(),
					SWT.READ_ONLY);
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Only inputs pass; outputs use OutputTypeEditingSupport, whose choices come from the
			// spec's output list.
			if (((element instanceof SmInput))
					&& ! ((SmIO)element).isReadOnly(SmIO.TYPE_PERM)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// Searches the spec's editable input types for the stored type and returns its
			// position, which becomes the combo index because the combo is built from the names
			// list in the same order. Example: editable types {2, 5, 7} with stored type 5 give
			// index 1; a type missing from the list gives the list length, 3.
			int i;
			int type = ((SmInput)element).getType();
			//Convert from a type index to a ComboBoxCellEditor index...
			for (i = 0; StateMachineManager.getInstance().getStateMachine().getSpec().getEditInputTypes().length > i && StateMachineManager.getInstance().getStateMachine().getSpec().getEditInputTypes()[i] != type; i++);
			return new Integer(i);  //return ComboBoxCellEditor index 
		}

		@Override
		protected void setValue(Object element, Object userInput) {
			// ComboBoxCellEditor reports -1 when nothing is selected, and the type is then kept;
			// otherwise the index maps back through the same array, so index 2 with types {2, 5,
			// 7} stores 7. The row is refreshed in both cases.
			if ((Integer)userInput != -1) {
				//Convert from a ComboBoxCellEditor index to a type index...
				int i = StateMachineManager.getInstance().getStateMachine().getSpec().getEditInputTypes()[(Integer)userInput];
				((SmInput)element).setType(i);
			}
			//else nothing is selected, keep the type
			getViewer().update(element, null);
		}
	}

	protected class OutputTypeEditingSupport extends EditingSupport {

		private ComboBoxCellEditor editor;
		/**
		 * Own reference to the table viewer, used to parent each rebuilt combo; the input version
		 * reaches the table through getViewer instead.
		 */
		private TableViewer viewer;

		public OutputTypeEditingSupport(TableViewer viewer) {
			super(viewer);
			this.viewer = viewer;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// Rebuilt on every edit, as for inputs; the previous editor is disposed.
			if (editor != null)
				editor.dispose();
			// the list of types comes from the current state machine's spec
			editor = new ComboBoxCellEditor(
					viewer.getTable(), 
					StateMachineManager.getInstance().getStateMachine().getSpec().getEditOutputTypesNames(),
					SWT.READ_ONLY);
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			// Mirror of the input check: only outputs whose TYPE_PERM is writable.
			if (((element instanceof SmOutput))
					&& ! ((SmIO)element).isReadOnly(SmIO.TYPE_PERM)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// Same position search as for inputs, over the spec's editable output types; a type
			// missing from that list yields the list length.
			int i;
			int type = ((SmOutput)element).getType();
			//Convert from a type index to a ComboBoxCellEditor index...
			for (i = 0; StateMachineManager.getInstance().getStateMachine().getSpec().getEditOutputTypes().length > i && StateMachineManager.getInstance().getStateMachine().getSpec().getEditOutputTypes()[i] != type; i++);
			return new Integer(i);  //return ComboBoxCellEditor index 
		}

		@Override
		protected void setValue(Object element, Object userInput) {
			// -1 means nothing was chosen and the type is kept; any other index is translated back
			// through getEditOutputTypes.
			if ((Integer)userInput != -1) {
				//Convert from a ComboBoxCellEditor index to a type index...
				int i = StateMachineManager.getInstance().getStateMachine().getSpec().getEditOutputTypes()[(Integer)userInput];
				((SmOutput)element).setType(i);
			}
			//else nothing is selected, keep the type
			getViewer().update(element, null);
		}
	}

	/**
	 * Edits the source column for both views and switches editor by element: capture outputs pick
	 * a timer option, the three match types pick a constant-integer input name, and everything
	 * else is free text. getCellEditor, getValue and setValue must branch the same way, because
	 * the value passed between them is an Integer index on the combo branches and a String on the
	 * text branch.
	 */
	protected class SourceEditingSupport extends EditingSupport {

		private TextCellEditor editor;
		/**
		 * Built once from the fixed timer options and reused for every capture output.
		 */
		private ComboBoxCellEditor comboEditor;
		/** The combo of type-6 input names, rebuilt on every edit; the previous one is disposed. */
		private ComboBoxCellEditor matchEditor;
		/**
		 * The names offered by the current match combo; setValue indexes into this array, so it
		 * must be the list built for the same edit. Starting empty keeps the length test in
		 * setValue away from null.
		 */
		private String[] matchOptions;
		
		public SourceEditingSupport(TableViewer viewer) {
			super(viewer);
			matchOptions = new String[0];
			editor = new TextCellEditor(viewer.getTable());
			comboEditor = 
					new ComboBoxCellEditor(viewer.getTable(), SmOutput.TIMER_OPTIONS, SWT.READ_ONLY);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			if ((element instanceof SmOutput)
					&& ((SmIO)element).getType() == SmIO.CAPTURE) {
				return comboEditor;
			} else if (((SmIO)element).getType() == SmIO.SCT_MATCH_L 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_H 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_U) {
				// the sources to choose from are the inputs of type 6
				matchOptions = ((SmIO)element).getStateMachine().getInputNamesOfType(SmIO.CONST_INT);
				if (matchEditor != null)
					matchEditor.dispose();
				matchEditor = new ComboBoxCellEditor(
						((TableViewer) getViewer()).getTable(), 
						matchOptions, 
						SWT.READ_ONLY);
				return matchEditor;
			} else {
				return editor;
			}
		}
		
		@Override
		protected boolean canEdit(Object element) {
			// Any SmIO passes here, unlike the type editors; the SOURCE_PERM bit alone decides.
			if (((element instanceof SmIO))
					&& ! ((SmIO)element).isReadOnly(SmIO.SOURCE_PERM)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			String source = ((SmIO)element).getSource();
			if ((element instanceof SmOutput)
					&& ((SmIO)element).getType() == SmIO.CAPTURE) {
				// Only the first three timer options are compared, and the source must be non-null
				// since equals is called on it; an unmatched source selects index 0.
				for (int i = 0; i < 3; i++) {
					if (source.equals(SmOutput.TIMER_OPTIONS[i])) {
						return new Integer(i);
					}
				}
				return new Integer(0);
			} else if (((SmIO)element).getType() == SmIO.SCT_MATCH_L 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_H 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_U) {
				// matchOptions is refreshed, then scanned downward from the last entry, stopping
				// at index 1, so an unmatched name and the first name both give 0. Example:
				// options {a, b, c} give 1 for source b and 0 for source z; an empty list gives
				// -1, which is no selection.
				if (source != null && ! source.isEmpty()) {
					matchOptions = ((SmIO)element).getStateMachine().getInputNamesOfType(SmIO.CONST_INT);
					int i;
					//lookup source in current list
					for (i = matchOptions.length - 1; i > 0 && ! source.equals(matchOptions[i]); i--);

					return new Integer(i);
				} 
				//source is null or empty
				return new Integer(-1);
			} else {
				// Other types edit the stored source string in the text editor.
				return ((SmIO)element).getSource();					
			}
		}

		@Override
		protected void setValue(Object element, Object userInput) {
			if ((element instanceof SmOutput)
					&& ((SmIO)element).getType() == SmIO.CAPTURE) {
				// Indexes below 1, including -1 for no selection, store the first timer option; 1
				// and 2 store their own option; anything higher returns without touching the
				// element or refreshing the row.
				if ((Integer)userInput < 1) {
					((SmIO)element).setSource(SmOutput.TIMER_OPTIONS[0]);
				} else if ((Integer)userInput < 3) {
					((SmIO)element).setSource(SmOutput.TIMER_OPTIONS[(Integer)userInput]);
				} else {
					return;
				}
			} else if (((SmIO)element).getType() == SmIO.SCT_MATCH_L 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_H 
					|| ((SmIO)element).getType() == SmIO.SCT_MATCH_U) {
				// Any index outside the current matchOptions, including -1, clears the source to
				// null.
				if ((Integer)userInput >= 0 && (Integer)userInput < matchOptions.length) {
					((SmIO)element).setSource(matchOptions[(Integer)userInput]);
				} else {
					((SmIO)element).setSource(null);
				}
			} else {
				((SmIO)element).setSource(userInput.toString());
			}
			getViewer().update(element, null);
		}
	}

	protected class PreloadEditingSupport extends EditingSupport {

		private TextCellEditor editor;
		/**
		 * Fixed combo over BINARY_OPTIONS, used only for VAR_BOOLEAN outputs.
		 */
		private ComboBoxCellEditor binaryEditor;
		
		public PreloadEditingSupport(TableViewer viewer) {
			super(viewer);
			editor = new TextCellEditor(viewer.getTable());
			binaryEditor = 
					new ComboBoxCellEditor(viewer.getTable(), SmOutput.BINARY_OPTIONS, SWT.READ_ONLY);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// The cast to SmOutput is reached only after canEdit has accepted the element, which
			// lets through outputs of the two variable types only.
			if (((SmOutput)element).getType() == SmIO.VAR_BOOLEAN) {
				return binaryEditor;
			} else {
				return editor;
			}
		}

		@Override
		protected boolean canEdit(Object element) {
			// The preload is editable only for writable outputs of type VAR_BOOLEAN or VARIABLE;
			// other rows show it but cannot change it.
			if (((element instanceof SmOutput))
					&& ! ((SmIO)element).isReadOnly(SmIO.PRELOAD_PERM)
					&& (((SmOutput)element).getType() == SmIO.VAR_BOOLEAN
					|| ((SmOutput)element).getType() == SmIO.VARIABLE)) {
						return true;
			} else {
				return false;
			}
		}

		@Override
		protected Object getValue(Object element) {
			// Maps the stored text to a combo index: a match with option 1 or 2 gives that index,
			// and anything else, including an empty preload, gives 0. The preload must not be null
			// for boolean outputs, since equals is called on it.
			if (((SmOutput)element).getType() == SmIO.VAR_BOOLEAN) {
				String preload = ((SmOutput)element).getPreload();
				if (preload.equals(SmOutput.BINARY_OPTIONS[1])) {
					return new Integer(1);
				} else if (preload.equals(SmOutput.BINARY_OPTIONS[2])) {
					return new Integer(2);
				} else {
					return new Integer(0);
				}
			} else {
				return ((SmOutput)element).getPreload();					
			}
		}

		@Override
		protected void setValue(Object element, Object userInput) {
			if (((SmOutput)element).getType() == SmIO.VAR_BOOLEAN) {
				// Index 0 or no selection (-1) stores an empty preload rather than option 0; 1 and
				// 2 store their own option; higher indexes return without refreshing the row.
				if ((Integer)userInput < 1) {
					((SmOutput)element).setPreload("");
				} else if ((Integer)userInput == 1) {
					((SmOutput)element).setPreload(SmOutput.BINARY_OPTIONS[1]);								
				} else if ((Integer)userInput == 2) {
					((SmOutput)element).setPreload(SmOutput.BINARY_OPTIONS[2]);								
				} else {
					return;	
				}
			} else {
				((SmOutput)element).setPreload(userInput.toString());
			}
			getViewer().update(element, null);
		}
	}
}
