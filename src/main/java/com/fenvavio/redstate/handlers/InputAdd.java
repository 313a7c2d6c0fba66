/*
 * Command handler that adds a new input to the current state machine, using the machine's next
 * input name and the first input type its specification allows editing.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class InputAdd extends AbstractHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        String name;
        StateMachine stateMachine = StateMachineManager.getInstance().getStateMachine();

        name = stateMachine.getNextInputName();
        // The chosen type also indexes TYPE_DEFAULT_SOURCE, which gives the input the default
        // source for that type.
        int type = stateMachine.getSpec().getEditInputTypes()[0];
        SmInput input = new SmInput(stateMachine, type, SmIO.TYPE_DEFAULT_SOURCE[type]);
        input.setName(name);
        stateMachine.addInput(input);

        return null;
    }

}
