/*
 * After the user confirms, checks the licence for the current machine's specification. It then has
 * a code generator for the active editor write the main files, the action header and the action C
 * template, and reports either an error or the list of files created.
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

public class GenerateActionCTemplate extends AbstractHandler
{

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{

		// The user is asked first, so Cancel returns before any licence check or file write.
		if (!MessageDialog
		        .openConfirm(
		                null,
		                "Generating action code template",
		                "Warning: Generating the Action template will overwrite any existing code in the action c file."
		                        + "\n\nPress OK to continue or Cancel to abort."))
			return null;

		CodeGenerator generator;

		StateMachine s = StateMachineManager.getInstance().getStateMachine();
		if (!Activator.getDefault().isLicenced(s.getSpec())) {
			RedStateLog.logError("Generate Action template - License failed", null);
			MessageDialog.openError(null, "Error", "Unable to Generate Action template due to license restrictions.");
			return null;
		}

		generator = CodeGeneratorFactory.fromActiveEditor(s);

		// Each step runs even if an earlier one failed; errors are checked only once all three
		// have run.
		generator.makeMainFiles();
		generator.makeActionHeaderFile();
		generator.makeActionCTemplateFile();

		if (generator.hasErrors())
			MessageDialog.openError(null, "Generating code", "There were errors generating the code.");
		else {
			MessageDialog.openInformation(null, "Generating code", "Code generated in :\n"
			        + generator.getFilesCreated());
		}

		return null;
	}

}
