/*
 * Handles in-place editing of a state's label. While the user types, the host NodeFigure's label
 * shows the cell editor's value; on commit, a StateLabelCommand carries the new text to the State
 * model.
 */
package com.fenvavio.redstate.policy;

import com.fenvavio.redstate.command.StateLabelCommand;
import com.fenvavio.redstate.figure.NodeFigure;
import com.fenvavio.redstate.part.StateEditPart;
import com.fenvavio.redstate.statemachine.State;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public class LabelDirectEditPolicy extends DirectEditPolicy {

	@Override
	protected Command getDirectEditCommand(DirectEditRequest request) {
		
		String    newLabel = (String)request.getCellEditor().getValue();
		StateEditPart sep = (StateEditPart)this.getHost();
		return new StateLabelCommand((State)sep.getModel(),newLabel);
	}

	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
		
		String value = (String) request.getCellEditor().getValue();
		((NodeFigure)getHostFigure()).getLabel().setText(value);
		// Forces the repaint at once so each keystroke shows immediately instead of waiting for a
		// deferred update.
		getHostFigure().getUpdateManager().performUpdate();
	}

}
