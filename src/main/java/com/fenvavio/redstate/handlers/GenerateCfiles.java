/*
 * Checks the licence for the current machine's specification, then has a code generator for the
 * active editor write the main files and the action header, and reports errors or the files
 * created; unlike the template command it writes no action C file and asks for no confirmation.
 */
package com.fenvavio.redstate.handlers;

import com.fenvavio.redstate.Activator;
import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.codegen.CodeGenerator;
import com.fenvavio.redstate.codegen.CodeGeneratorFactory;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;

public class GenerateCfiles extends AbstractHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {

        CodeGenerator generator;

        StateMachine s = StateMachineManager.getInstance().getStateMachine();
        // On a failed licence check the failure is logged and shown, and nothing is generated.
        if (!Activator.getDefault().isLicenced(s.getSpec())) {
            RedStateLog.logError("Generate code - License failed", null);
            MessageDialog.openError(null, "Error", "Unable to Generate code due to license restrictions.");
            return null;
        }

        generator = CodeGeneratorFactory.fromActiveEditor(s);

        generator.makeMainFiles();
        generator.makeActionHeaderFile();

        // Both steps have run by here, so one dialog reports the outcome of the whole run.
        if (generator.hasErrors())
            MessageDialog.openError(null, "Generating code", "There were errors generating the code.");
        else {
            MessageDialog.openInformation(null, "Generating code", "Code generated in :\n"
                    + generator.getFilesCreated());
        }

        return null;
    }

}
