/*
 * Second wizard page, which collects state machine settings and writes them into the wizard's
 * StateMachine model. createControl builds a four-column grid. Choosing an entry in either combo
 * calls SMtypeChanged, which shows only the controls for that target, rewrites the main file's
 * extension and sets page completion from licence flags read at construction. When the page
 * becomes visible, and again in applySettings, setDefaults fills empty fields from the file name
 * on the previous page. applySettings then hands the check-box choices to SmSCTv1 or SmSoftware
 * and stores names and file names as keyed settings.
 */
package com.fenvavio.redstate.wizards;

import com.fenvavio.redstate.Activator;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.statemachine.StateMachine;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RedStateNewWizardSettings extends WizardPage {
	private Text name;
	private Text c_filename;
	private Text action_c_filename;
	private Text dispatch_function_name;
	private Combo target;
	private Combo nxpTarget;
	private Button btnIncludeInitialState;
	private Button btnUnifiedTimer;
	private Button btnIncludeAlwaysState;
	private Button btnIncludeResetSignal;
	private Label lblCFileOutput;
	private Label lblNewLabel;
	private Label lblActionHeaderFile;
	/**
	 * These stay empty until licenceCheck fills them in the constructor.
	 */
	private String[] stateMachineTypes = {};
	private String[] nxpTargets = {};
	/**
	 * Set only to true, in licenceCheck; SMtypeChanged reads them to allow or block each target.
	 */
	private boolean licencedSCT = false;
	private boolean licencedSSM = false;
	private Label lblPrefix;
	private Text textPrefix;

	/**
	 * Create the wizard.
	 * 
	 * @param title the page title
	 */
	public RedStateNewWizardSettings(String title) {
		super("wizardPage");
		setTitle(title);
		setDescription("State Machine initial settings");
		// This must run before createControl, which loads both combos from the arrays filled here.
		licenceCheck();
	}

	private void licenceCheck() {
		if (Activator.getDefault().licencedSCT()) {
			licencedSCT = true;
		}
		if (Activator.getDefault().licencedSoftware()) {
			licencedSSM = true;
		}
		// These item strings must match exactly the literals compared in applySettings and
		// SMtypeChanged.
		stateMachineTypes=new String[] { "NXP State Configurable Timer (SCT)", "Software state machine" };
		nxpTargets=SmSCTv1.LPC_TARGETS;

	}

	public void applySettings() {
		// Run first, so fields the user left empty are stored with their defaults rather than as
		// empty text.
		setDefaults();
		// This requires the owning wizard to be a RedStateNewWizard.
		StateMachine sm = ((RedStateNewWizard) getWizard()).getModel();
		sm.putSetting("Name", name.getText());
		if (target.getText().equals("NXP State Configurable Timer (SCT)")) {
			// The combo's items were set from nxpTargets in the same order, so its index selects
			// the matching array entry.
			int targetIndex=nxpTarget.getSelectionIndex();
			sm.putSetting("Header in sct_user.h",nxpTargets[targetIndex]+".h");
			sm.putSetting("Target", nxpTargets[targetIndex]);
			// The new object is not kept; only its constructor call, with the model and the three
			// check-box states, is made.
			new SmSCTv1(sm, btnUnifiedTimer.getSelection(),
					btnIncludeAlwaysState.getSelection(),
					btnIncludeInitialState.getSelection());
			// The typed extension is replaced, so "motor.c" is stored as "motor.smd".
			String name_without_extension = trimExtension(c_filename.getText());
			sm.putSetting("Main output file", name_without_extension + ".smd");
		} else if (target.getText().equals("Software state machine")) {
			new SmSoftware(sm, btnIncludeInitialState.getSelection(),btnIncludeResetSignal.getSelection());
			sm.putSetting("Dispatch Function", dispatch_function_name.getText());	
			// The header name comes from the action file, so "motor_actions.c" gives
			// "motor_actions.h".
			String name_without_extension = trimExtension(action_c_filename.getText());
			sm.putSetting("Action C file", action_c_filename.getText());
			sm.putSetting("Action Header",name_without_extension + ".h");
			// Unlike the SCT branch, the main file name is stored as typed, while its header is
			// derived from it: "motor.c" gives "motor.h".
			sm.putSetting("Main output file", c_filename.getText());
			name_without_extension = trimExtension(c_filename.getText());
			sm.putSetting("Main Header file", name_without_extension +".h");
			sm.putSetting("Prefix",textPrefix.getText());
		}
	}

	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		// Each row must fill four columns, so spans and empty filler labels keep later controls
		// aligned.
		container.setLayout(new GridLayout(4, false));

		Label lblChooseName = new Label(container, SWT.NONE);
		lblChooseName
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
						3, 1));
		lblChooseName.setText("Choose a name for the state machine");
		// This empty label fills the fourth column of the row.
		new Label(container, SWT.NONE);

		Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Name");

		// setSMName stores this field and lays it out across three columns.
		setSMName(new Text(container, SWT.BORDER));

		Label lblChooseTarget = new Label(container, SWT.NONE);
		lblChooseTarget
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
						3, 1));
		lblChooseTarget.setText("Select target for state machine");
		new Label(container, SWT.NONE);

		Label lblTarget = new Label(container, SWT.NONE);
		lblTarget.setText("Target");

		target = new Combo(container, SWT.READ_ONLY);
		target.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false,
				2, 1));
		target.setItems(stateMachineTypes);

		// Both combos call SMtypeChanged, so changing either one re-applies visibility, file
		// extension and licence checks.
		target.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				SMtypeChanged();
			}

		});
		

		nxpTarget = new Combo(container, SWT.READ_ONLY);
		nxpTarget.setItems(nxpTargets);
		nxpTarget.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				SMtypeChanged();

			}
		});
		

		// These four empty labels form one blank row.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		btnIncludeInitialState = new Button(container, SWT.CHECK);
		btnIncludeInitialState.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));
		btnIncludeInitialState
				.setToolTipText("Check this to automatically add an initial state to your state machine.");
		btnIncludeInitialState.setText("include initial state");
		btnIncludeInitialState.setSelection(true);
	
	
		btnUnifiedTimer = new Button(container, SWT.CHECK);
		btnUnifiedTimer
				.setToolTipText("Check to have a single 32-bit counter or uncheck for two 16-bit counters. ");
		btnUnifiedTimer.setText("unified timer");
		btnUnifiedTimer.setSelection(true);
		
		new Label(container, SWT.NONE);
	
		btnIncludeResetSignal = new Button(container, SWT.CHECK);
		btnIncludeResetSignal.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 2, 1));
		btnIncludeResetSignal.setSelection(true);
		btnIncludeResetSignal.setText("include RESET signal");

		btnIncludeAlwaysState = new Button(container, SWT.CHECK);
		btnIncludeAlwaysState
				.setToolTipText("The ALWAYS state is a virtual state allowing transitions to be triggered independently of the machine's state");
		btnIncludeAlwaysState.setText("include ALWAYS state");
		btnIncludeAlwaysState.setSelection(true);

		new Label(container, SWT.NONE);

		lblCFileOutput = new Label(container, SWT.NONE);
		lblCFileOutput
				.setToolTipText("The name for the file which will contain the state machine logic.");
		lblCFileOutput.setText("Main file");

		c_filename = new Text(container, SWT.BORDER);
		GridData gd_c_filename = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 3, 1);
		gd_c_filename.widthHint = 270;
		c_filename.setLayoutData(gd_c_filename);

		lblActionHeaderFile = new Label(container, SWT.NONE);
		lblActionHeaderFile
				.setToolTipText("These files contain any functions which are called by the state machine.");
		lblActionHeaderFile.setText("Action c file");

		action_c_filename = new Text(container, SWT.BORDER);
		GridData gd_action_c_filename = new GridData(SWT.FILL, SWT.CENTER,
				false, false, 3, 1);
		gd_action_c_filename.widthHint = 270;
		action_c_filename.setLayoutData(gd_action_c_filename);

		lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 2, 1));
		lblNewLabel.setText("Dispatch function name");

		dispatch_function_name = new Text(container, SWT.BORDER);
		GridData gd_dispatch_function_name = new GridData(SWT.FILL, SWT.CENTER,
				false, false, 2, 1);
		gd_dispatch_function_name.widthHint = 200;
		dispatch_function_name.setLayoutData(gd_dispatch_function_name);
		
		this.lblPrefix = new Label(container, SWT.NONE);
		this.lblPrefix.setToolTipText("A string used to prefix functions and data structures related to this \r\n"
				+ "software state machine (may be left blank).");
		this.lblPrefix.setText("Prefix");
		
		
		this.textPrefix = new Text(container, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd_text.widthHint = 283;
		this.textPrefix.setLayoutData(gd_text);
		

		// The first entry of each combo is selected, so both start with a value.
		target.select(0);
		nxpTarget.select(0);
	}

	protected Text getSMName() {
		return name;
	}

	protected void setDefaultActionHeader(String default_action_file) {
		if (action_c_filename.getText().isEmpty()) {
			// "motor" becomes "motor_actions.c"; a name the user has already typed is kept.
			action_c_filename.setText(default_action_file+"_actions.c");
		}
	}

	protected void setDefaultCfile(String default_c_file) {
		if (c_filename.getText().isEmpty()) {
			c_filename.setText(default_c_file);
		}
	}

	protected void setDefaultDispatchFn(String default_dispatch_function) {
		if (dispatch_function_name.getText().isEmpty()) {
			// Each character that is not an ASCII letter or digit becomes '_', so "my-motor" gives
			// "my_motor_dispatch". The branches below keep the result at 31 characters or fewer:
			// at most 22 + 9, 26 + 5 or 26 + 5.
			String modName= default_dispatch_function.replaceAll("[^A-Za-z0-9]", "_");
			String value=null;
			if (modName.length()<23) {
				value=modName+"_dispatch";
			} else if (modName.length()<27)   {
				value=modName+"_disp";
			} else {
				value=modName.substring(0,26)+"_disp";
			}
			dispatch_function_name.setText(value);
		}
	}

	protected void setDefaultName(String default_sm_name) {
		if (name.getText().isEmpty()) {
			name.setText(default_sm_name);
		}
	}

	protected void setDefaults() {
		// The previous page is cast to RedStateNewWizardSC, so this page must follow that one.
		if (name.getText().isEmpty() || c_filename.getText().isEmpty()
				|| action_c_filename.getText().isEmpty()
				|| dispatch_function_name.getText().isEmpty()) {
			RedStateNewWizardSC fileCreationPage = (RedStateNewWizardSC) this
					.getPreviousPage();
			// The extension and surrounding spaces are removed, so "motor ctl.rsm" gives "motor
			// ctl".
			String fileName = trimExtension(fileCreationPage.getFileName()).trim();
			setDefaultName(fileName);
			// The name and dispatch function get the unsanitised name; setDefaultDispatchFn
			// sanitises on its own.
			setDefaultDispatchFn(fileName);
			// "motor ctl" becomes "motor_ctl" for the file-name defaults.
			fileName=fileName.replaceAll("[^A-Za-z0-9]", "_");
			setDefaultActionHeader(fileName);
			// The default main file has no extension; SMtypeChanged adds one when it runs with a
			// non-empty name.
			setDefaultCfile(fileName);
		}
	}

	protected void setSMName(Text smName) {
		this.name = smName;
		GridData gd_smName = new GridData(SWT.FILL, SWT.CENTER, false, false,
				3, 1);
		gd_smName.widthHint = 233;
		smName.setLayoutData(gd_smName);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Defaults are filled each time the page is shown, picking up any file-name change
			// made on the previous page.
			setDefaults();
		}
		super.setVisible(visible);
	}

	// Trim the extension from the supplied string
	private String trimExtension(String filename) {
		// The separator comes from the file.separator property. When the last separator follows
		// the last dot, that dot belongs to a directory, so "dir.v1/motor" is returned unchanged
		// where '/' is the separator. "motor.c" becomes "motor".
		int index = filename.lastIndexOf('.');
		int separatorindex=filename.lastIndexOf(System.getProperty("file.separator"));
		if (separatorindex>index) {
			return filename;
		} else if (index != -1) {
			return filename.substring(0, index);
		} else {
			return filename;
		}
	}
	
	private void SMtypeChanged() {
		// The controls for a target appear only when its text matches and its licence flag is set;
		// otherwise the final branch hides all of them.
		if (target.getText().equals("NXP State Configurable Timer (SCT)") && licencedSCT) {
			// Show options for NXP
			btnUnifiedTimer.setVisible(true);
			btnIncludeAlwaysState.setVisible(true);
			btnIncludeInitialState.setVisible(true);
			btnIncludeResetSignal.setVisible(false);
			lblActionHeaderFile.setVisible(false);
			lblNewLabel.setVisible(false);
			nxpTarget.setVisible(true);
			this.lblPrefix.setVisible(false);
			this.textPrefix.setVisible(false);
			// ADjust file name to have extension
			if (!c_filename.getText().isEmpty()) {
				String name_without_extension = trimExtension(c_filename.getText());
				c_filename.setText(name_without_extension + ".smd");
			}
			dispatch_function_name.setVisible(false);
			action_c_filename.setVisible(false);
			// This clears any licence error left by an earlier selection.
			this.setErrorMessage(null);
			this.setPageComplete(true);

		} else if (target.getText().equals("Software state machine") && licencedSSM) {
			// Show options for the software state machine
			btnUnifiedTimer.setVisible(false);
			btnIncludeAlwaysState.setVisible(false);
			btnIncludeInitialState.setVisible(true);
			btnIncludeResetSignal.setVisible(true);
			lblActionHeaderFile.setVisible(true);
			lblNewLabel.setVisible(true);
			nxpTarget.setVisible(false);
			this.lblPrefix.setVisible(true);
			this.textPrefix.setVisible(true);
			dispatch_function_name.setVisible(true);
			action_c_filename.setVisible(true);
			// ADjust file name to have extension
			if (!c_filename.getText().isEmpty()) {
				String name_without_extension = trimExtension(c_filename.getText());
				c_filename.setText(name_without_extension + ".c");
			}
			this.setErrorMessage(null);
			this.setPageComplete(true);
		} else {
			btnUnifiedTimer.setVisible(false);
			btnIncludeAlwaysState.setVisible(false);
			btnIncludeInitialState.setVisible(false);
			btnIncludeResetSignal.setVisible(false);
			lblActionHeaderFile.setVisible(false);
			lblNewLabel.setVisible(false);
			dispatch_function_name.setVisible(false);
			action_c_filename.setVisible(false);
			nxpTarget.setVisible(false);
			this.lblPrefix.setVisible(false);
			this.textPrefix.setVisible(false);
			this.setPageComplete(false);
		}
		// These checks run after the visibility branch, so an unlicensed choice both hides its
		// options and shows why the page cannot finish.
		if (target.getText().equals("NXP State Configurable Timer (SCT)") && !licencedSCT) {
			this.setErrorMessage("Unable to generate an SCT state machine as it is not covered by your licence.");
			this.setPageComplete(false);
		}
		if (target.getText().equals("Software state machine") && !licencedSSM) {
			this.setErrorMessage("Unable to generate a software state machine as it is not covered by your licence.");
			this.setPageComplete(false);
		}
	}
}
