/*
 * Puts the given output into the logic tree at the current selection. A null placeholder or any
 * other logic node is replaced by a boolean leaf on the output, and a selected signal has its
 * whole logic replaced. A selected match child is swapped for a new child on the output under the
 * same match node. Only the first selected element is used, and other element kinds are ignored.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmLogicalMatch;
import com.fenvavio.redstate.statemachine.SmLogicalMatchChild;
import com.fenvavio.redstate.statemachine.SmLogicalNull;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.SmSignal;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class LogicalSetOutput
{

    public static Object doSetOutput(ExecutionEvent event, SmOutput output)
    {
        StructuredSelection selection = (StructuredSelection) HandlerUtil.getCurrentSelection(event);
        if (selection != null) {
            Object o = selection.getFirstElement();
            // Tested ahead of the general SmLogical case, so a placeholder goes straight to its
            // parent without the signal handling.
            if (o instanceof SmLogicalNull) {
                SmLogical nullNode = (SmLogical) o;
                SmLogical parent = nullNode.getParent();
                SmLogicalBool replacement = new SmLogicalBool(output);
                parent.replaceChild(nullNode, replacement);
                return null;
            }
            if (o instanceof SmLogical) {
                SmLogical selectedLogical;
                SmLogical parent;
                selectedLogical = (SmLogical) o;
                parent = selectedLogical.getParent();
                if (parent == null) {// Parent null because this is the top
                                     // level. replace the logic
                    if (selectedLogical instanceof SmSignal) {
                        parent = selectedLogical;// setting the parent to the
                                                 // signal so the signal gets
                                                 // replaced.
                        selectedLogical = ((SmSignal) selectedLogical).getLogic();
                    } else {
                        return null;
                    }
                }
                SmLogicalBool replacement = new SmLogicalBool(output);
                // The old node and any subtree under it are replaced, not kept as an operand.
                parent.replaceChild(selectedLogical, replacement);
                return null;
            } else if (o instanceof SmLogicalMatchChild) {
                SmLogicalMatchChild matchChild = (SmLogicalMatchChild) o;
                // A match child's parent is cast to SmLogicalMatch, and the new child is attached
                // to that same node.
                SmLogicalMatch parent = (SmLogicalMatch) matchChild.getParent();
                SmLogicalMatchChild newChild = new SmLogicalMatchChild(output, parent);
                parent.replaceChild(matchChild, newChild);
            }
        }

        return null;
    }

}
