/*
 * Command handler that adds a new output to the current state machine, if one is loaded, using the
 * machine's next output name and the first output type its specification allows editing.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class OutputAdd extends AbstractHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        StateMachine stateMachine = StateMachineManager.getInstance().getStateMachine();
        if (stateMachine == null)
            return null;
        String name = stateMachine.getNextOutputName();
        int type = stateMachine.getSpec().getEditOutputTypes()[0];
        // The type picks the default source from TYPE_DEFAULT_SOURCE; the name goes into the
        // constructor rather than a setter.
        SmOutput output = new SmOutput(stateMachine, name, type, SmIO.TYPE_DEFAULT_SOURCE[type]);
        stateMachine.addOutput(output);

        return null;
    }

}
