/*
 * Turns a state machine into the text input of an external parser program, runs that program, and
 * places the C source and header it writes, plus a generated user header of constants, into a
 * build target folder. Each constructor does one full run: `init` checks the spec and collects the
 * pins, capture registers, match conditions and constants the transitions use into name-sorted
 * maps. `makeNXPparserInput` then writes the parser input section by section from those maps, and
 * `parseTheSMDfile` pipes that text into the parser and copies its output files. Every step adds
 * to the shared `totalErrors` count and `errorMessages` text, and `overwriteCancelled` tells the
 * constructor to stop before writing `sct_user.h`.
 */
package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.RedStateLog;
import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.statemachine.SmAction;
import com.fenvavio.redstate.statemachine.SmActionElement;
import com.fenvavio.redstate.statemachine.SmIO;
import com.fenvavio.redstate.statemachine.SmInput;
import com.fenvavio.redstate.statemachine.SmLogical;
import com.fenvavio.redstate.statemachine.SmLogicalBool;
import com.fenvavio.redstate.statemachine.SmOutput;
import com.fenvavio.redstate.statemachine.SmSignal;
import com.fenvavio.redstate.statemachine.State;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.Transition;
import com.fenvavio.redstate.utility.FileUtilities;
import com.fenvavio.utils.dialogs.DisplayTextDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

/**
 * Each instance does its work inside its constructor, so one instance serves one generation run;
 * `getTotalErrors` reports the outcome afterwards.
 */
public class Generate4nxpParser  extends CodeGen {

    /**
     * Set to a fixed name in `init` and used only in the "included from" comment line of the
     * parser input.
     */
    private String headerFilename;
    
    /**
     * The parser writes these two files into the temp directory, and `parseTheSMDfile` copies them
     * from there into the build target.
     */
    private static final String PARSER_OUT_C = "sct_fsm.c";
    private static final String PARSER_OUT_H = "sct_fsm.h";
    /**
     * Written by the constructors beside the parser output; the overwrite prompt names it along
     * with the other two files.
     */
    private static final String PARSER_USER_H = "sct_user.h";
    /**
     * Embedded in the first comment line of every generated parser input.
     */
    private static final String version = "0.3 2010-10-19";
    /**
     * Alternatives joined by "|"; `isReserved` wraps them in an anchored group, so a name must
     * equal one of them exactly to count as reserved.
     */
    private static final String reservedWords =
            "INPUT|OUTPUT|RESETSTATE|STATE|EVENT|HIGH|LOW|MATCH|COMPARE|WITH|H|L|U"
            + "|SETS|CLEARS|JUMPS|STATES|EVENTS|INPUTS|OUTPUTS"
            + "|ASSIGN|DEFINE|MODE|SPLIT|UNIFIED|OR|AND|I|O|RISE|FALL"
            + "|H_LIMIT|L_LIMIT|U_LIMIT|H_START|L_START|U_START"
            + "|H_STOP|L_STOP|U_STOP|H_HALT|L_HALT|U_HALT"
            + "|DMA0|DMA1|IRQ"
            + "|DEVICE|AUTOLIMIT";
    /**
     * The names a CALL action may give as its output's source to be emitted directly as an event
     * function.
     */
    private static final String reservedFunctions = "H_LIMIT|L_LIMIT|U_LIMIT|H_START|L_START|U_START"
            + "|H_STOP|L_STOP|U_STOP|H_HALT|L_HALT|U_HALT"
            + "|DMA0|DMA1|IRQ";

    /**
     * Set by `init` before `preFlightCheck` runs, because that check reads the spec from it.
     */
    private StateMachine stateMachine;
    /**
     * Holds the state machine's spec after the cast in `preFlightCheck`; only the counter mode is
     * read from it directly.
     */
    private SmSCTv1 spec;

    /**
     * Each map is keyed by the IO object's `getName`, while the emitted text uses `getSafeName`.
     * Being a TreeMap, a map yields its entries in name order, so the output order is stable, and
     * a repeated name keeps one entry.
     */
    private Map<String, SmInput> inputPins;
    private Map<String, SmOutput> outputPins;
    /**
     * Integer constants that match conditions compare against; each becomes a `#define` in
     * `sct_user.h`.
     */
    private Map<String, SmInput> constants;
    private Map<String, SmOutput> captureRegisters;
    /**
     * Match inputs found in transition signals that passed `SmSCTv1.checkMatch`.
     */
    private Map<String, SmIO> matchConditions;

    /**
     * Running count of problems. Collection, text generation, the parser's output lines and copy
     * failures all add to it, and the success dialog appears only when it is still zero at the
     * end.
     */
    private int totalErrors;

    /** Set when the user cancels the overwrite prompt, so that sct_user.h is left as it is too. */
    private boolean overwriteCancelled;
    
    /**
     * Each entry ends with a newline. The text goes into the error dialog in `parseTheSMDfile`
     * when generation problems were found.
     */
    StringBuffer errorMessages;

    /**
     * Works on workspace resources: `smdFileToWriteTo` is an `IFile`, and `buildTarget` is
     * resolved against the workspace root.
     */
    public Generate4nxpParser(StateMachine stateMachine,
            IFile smdFileToWriteTo, IPath buildTarget) {

        // `init` returns false when the spec is the wrong type or the user cancels at the problem
        // warning; nothing is written then.
        if(!init(stateMachine)) return;
        
        StringBuffer buf = new StringBuffer();
        // The same buffer is both saved to the smd file and piped into the parser, so the saved
        // file shows exactly what the parser received.
        makeNXPparserInput(buf);
        writeStringBuf(smdFileToWriteTo, buf);
        
        //kick off the actual generation
        parseTheSMDfile(buf, buildTarget, true);
        // This runs even when parseTheSMDfile reported errors, as that method returns normally
        // then, so sct_user.h is still written; a cancelled overwrite keeps it as it is.
        if (overwriteCancelled) return;
        // Built only after the parser run, because `constants` is filled during `init` and does
        // not change afterwards.
        buf = createSctUserH(buildTarget);
        IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // For example, a build target of "/proj/gen" gives the workspace file
        // "/proj/gen/sct_user.h".
        IPath fullPath = buildTarget.append(PARSER_USER_H);
        IFile sctUserH = myWorkspaceRoot.getFile(fullPath);
        writeStringBuf(sctUserH, buf);

        // Parser output lines were added to `totalErrors` in `parseTheSMDfile`, so any parser
        // output suppresses this dialog.
        if (totalErrors == 0) {
            MessageDialog.openInformation(null, "Generating code",
                    "Successfully generated code in:\n" + getFilesCreated());
        }
    }


    /**
     * As per the other constructor, but writes to a location outside the workspace.
     */
    public Generate4nxpParser(StateMachine stateMachine,
            IFileStore smdFile, IPath buildTarget) {

        // A false result means nothing is written.
        if(!init(stateMachine)) return;
        
        StringBuffer buf = new StringBuffer();
        makeNXPparserInput(buf);
        // Goes through `IFileStore`, so the smd file can sit outside the workspace.
        writeStringBuf(smdFile, buf);
        
        //kick off the actual generation
        parseTheSMDfile(buf, buildTarget, false);
        // Set when the user declines overwriting the existing sct_fsm files.
        if (overwriteCancelled) return;
        buf = createSctUserH(buildTarget);
        // `buildTarget` is treated here as a file system path and turned into a local file URI.
        IFileStore destSctUserH = EFS.getLocalFileSystem().getStore(
                buildTarget.append(PARSER_USER_H).toFile().toURI());
        writeStringBuf(destSctUserH, buf);

        if (totalErrors == 0) {
            MessageDialog.openInformation(null, "Generating code",
                    "Successfully generated code in:\n" + getFilesCreated());
        }
    }

    /**
     * The maps are created before the three `find` methods run, because those methods fill them.
     * The error state is reset so the counts start from zero for this run.
     */
    private boolean init(StateMachine stateMachine) {

        this.stateMachine = stateMachine;
        // If the check fails, the method returns before any map is created.
        if( !preFlightCheck() ) return false;

        headerFilename = "headerfilename.h";

        inputPins = new TreeMap<String, SmInput>();
        outputPins = new TreeMap<String, SmOutput>();
        constants = new TreeMap<String, SmInput>();
        captureRegisters = new TreeMap<String, SmOutput>();
        matchConditions = new TreeMap<String, SmIO>();
        
        errorMessages = new StringBuffer();
        
        totalErrors = 0;

        // Fills `inputPins` and `outputPins` from transition signals and actions; names must not
        // be reserved words.
        findInputAndOutputPins();
        findCaptureRegisters();
        // Fills `matchConditions` and `constants`, which `appendMatchConditions` and
        // `createSctUserH` read later.
        findUsedMatchConditions();
        
        return true;
    }

    /**
     * Confirms the spec is an `SmSCTv1` and stores it in `spec`. When the spec already reports
     * problems, asks the user whether to go on.
     */
    private boolean preFlightCheck() {
        
        if( !(stateMachine.getSpec() instanceof SmSCTv1 ) ) {
            // Eclipse's `Assert.isTrue` throws `AssertionFailedException` when its condition is
            // false, so the `return` below is normally not reached.
            Assert.isTrue(false, "Attempted to build SCT state machine without a spec");
            return false; //shouldn't get here really...
        }
        spec = (SmSCTv1)stateMachine.getSpec();

        // Called before `countErrors`, so the count is taken after checking resumes.
        stateMachine.getSpec().resumeChecking();

        // Any positive count opens the dialog. Choosing OK continues with the problems still
        // present.
        int someProblems = stateMachine.getSpec().countErrors();
        if( someProblems > 0) {
            String details = stateMachine.getSpec().getAllErrorMessages();
            DisplayTextDialog dl = new DisplayTextDialog(null,
                    "Warning problems with State Machine",
                    "Warning: " + someProblems
                    + " problems detected in state machine. Press OK to continue anyway "
                    + "or Cancel to abort and fix the problems.",
                    details,
                    100, false);
            // Any result other than OK, such as Cancel or closing the window, aborts the run.
            if( dl.open() != Window.OK ) return false;
        }

        return true;
    }

    /**
     * Walks the logic tree depth first. A boolean leaf holding an input with a source such as
     * "CTIN_3", or an output with a source such as "CTOUT_0", is recorded as a pin and ends that
     * branch. Any other node, including a leaf whose source has no pin form, falls through to the
     * loop over its children.
     */
    private void addInputsAndOutputsFromLogic(SmLogical smLogical)
    {
        if( smLogical == null ) return;

        if( smLogical instanceof SmLogicalBool &&
                ((SmLogicalBool)smLogical).getIOchild() != null ) {
            if( ((SmLogicalBool)smLogical).getIOchild() instanceof SmInput ) {
                SmInput in = (SmInput) ((SmLogicalBool)smLogical).getIOchild();
                // Eclipse's `Assert.isLegal` throws `IllegalArgumentException` when false. A
                // reserved name therefore ends the whole generation with an exception out of the
                // constructor.
                Assert.isLegal(! isReserved(in.getSafeName()),
                        "Reserved word used as name: " + in.getName());
                // `+` needs at least one digit, so a bare "CTIN_" is not taken as a pin.
                if( in.getSource().matches("CTIN_[0-9]+") ) {
                    // The first object seen under a name stays in the map.
                    if( inputPins.containsKey(in.getName()) == false )
                        inputPins.put(in.getName(), in);
                    return;
                }
            } else if( ((SmLogicalBool)smLogical).getIOchild() instanceof SmOutput ) {
                SmOutput out = (SmOutput)((SmLogicalBool)smLogical).getIOchild();
                Assert.isLegal(! isReserved(out.getName()),
                        "Reserved word used as name: " + out.getName());
                if( out.getSource().matches("CTOUT_[0-9]+"))
                {
                    if( outputPins.containsKey(out.getName()) == false )
                        outputPins.put(out.getName(), out);
                    return;
                }
            }
        }

        // Children that are not `SmLogical` are skipped.
        for( Object child : smLogical.getChildren() ) {
            if (child instanceof SmLogical) {
                addInputsAndOutputsFromLogic((SmLogical) child);
            }
        }
    }

    /**
     * Only boolean outputs with a "CTOUT_<digits>" source become output pins. Capture and other
     * output types used in actions are skipped here; capture registers are collected from all
     * outputs by `findCaptureRegisters`.
     */
    private void addOutputsFromActions(SmAction action)
    {
        if( action == null ) return;
        
        for (SmActionElement actionElement : (action.getElements())) {
            SmOutput output = actionElement.getOutput();
            if (output == null) continue;
            if (output.getType() != SmIO.VAR_BOOLEAN)
                continue;
            Assert.isLegal(! isReserved(output.getSafeName()),
                    "Reserved word used as name: " + output.getName());
            if( output.getSource().matches("CTOUT_[0-9]+") == false )
                continue;
            if( outputPins.containsKey(output.getName()) == false )
                outputPins.put(output.getName(), output);
        }
    }

    /**
     * Writes one line per capture register: source first, then safe name, in name order; a blank
     * line follows even when there are none.
     */
    private void appendCaptureRegisters(StringBuffer buf) {
        for (Map.Entry<String, SmOutput> me : captureRegisters.entrySet()) {
            SmOutput out = me.getValue();
            appendLine(buf, "DEFINE CAPTURE " + out.getSource() + " " + out.getSafeName() + ";");
        }
        appendLine(buf, "");
    }

    /**
     * The spec's unified timer flag picks "UNIFIED", otherwise "SPLIT".
     */
    private void appendCounterMode(StringBuffer buf) {
        appendLine(buf, "MODE " + (spec.isTimerUnified() ?"UNIFIED" : "SPLIT") + ";");
        appendLine(buf, "");
    }

    /**
     * Declares each collected input pin by safe name, in map order; `appendMapInputPins` later
     * binds each one to a pin number.
     */
    private void appendDefineInputNames(StringBuffer buf) {
        for (Map.Entry<String, SmInput> me : inputPins.entrySet()) {
            SmInput in = me.getValue();
            String name = in.getSafeName();
            appendLine(buf, "INPUT " + name + ";");
        }
        appendLine(buf, "");
    }

    /**
     * An output with no preload is declared plainly. Preload `BINARY_OPTIONS[1]` becomes HIGH and
     * `BINARY_OPTIONS[2]` becomes LOW. Any other value puts error text into the line in place of
     * the type and counts as a problem.
     */
    private void appendDefineOutputNames(StringBuffer buf) {
        String name;
        String type;
        for (Map.Entry<String, SmOutput> me : outputPins.entrySet()) {
            SmOutput out = me.getValue();
            name = out.getSafeName();
            String preload = out.getPreload();
            // Checks for null before `isEmpty`, so a missing preload and an empty one are handled
            // the same way.
            if (preload == null || preload.isEmpty()) {
                appendLine(buf, "OUTPUT " + name + ";");
                continue;
            }
            if (preload.equals(SmOutput.BINARY_OPTIONS[1]))
                type = "HIGH";
            else if (preload.equals(SmOutput.BINARY_OPTIONS[2]))
                type = "LOW";
            else {
                type = "# ERROR - INVALID PRELOAD VALUE: '" + preload + "'";
                totalErrors++;
                errorMessages.append(out.getName());
                errorMessages.append(':');
                errorMessages.append(type);
                errorMessages.append('\n');
            }

            appendLine(buf, "OUTPUT " + name + " " + type + ";");
        }
        appendLine(buf, "");
    }

    /**
     * The pin number is the source with its "CTIN_" prefix removed, for example "CTIN_3" gives
     * "3". Only sources that passed the "CTIN_[0-9]+" check reach this map, so the prefix is
     * always there.
     */
    private void appendMapInputPins(StringBuffer buf) {
        for (Map.Entry<String, SmInput> me : inputPins.entrySet()) {
            SmInput in = me.getValue();
            String fullName = in.getSafeName();

            // the source will begin with "CTIN_"
            String pinNumber = in.getSource().substring("CTIN_".length());

            appendLine(buf, "ASSIGN INPUT " + fullName + " " + pinNumber + ";");
        }
    }

    private void appendMapOutputPins(StringBuffer buf) {
        for (Map.Entry<String, SmOutput> me : outputPins.entrySet()) {
            SmOutput out = me.getValue();
            String fullName = out.getSafeName();
            // Same prefix removal for outputs, for example "CTOUT_12" gives "12".
            String pinNumber = out.getSource().substring("CTOUT_".length());
            appendLine(buf, "ASSIGN OUTPUT " + fullName + " " + pinNumber + ";");
        }
    }

    /**
     * Writes one MATCH_COND line per match condition, with the counter and the compare value
     * filled in by `SmSCTv1` from the match input.
     */
    private void appendMatchConditions(StringBuffer buf) {
        if( matchConditions == null ) return;
        
        for (Map.Entry<String, SmIO> me : matchConditions.entrySet()) {
            SmIO matchInput = me.getValue();
            String matchName = matchInput.getSafeName();

            String matchCounter = SmSCTv1.getSCTMatchCounter(matchInput);
            String matchval = SmSCTv1.getSCTMatchValue(matchInput);
            appendLine(buf, "MATCH_COND " + matchName + " COMPARE " +
                    matchCounter + " WITH {" + matchval + "};");
        }
        appendLine(buf, "");
    }

    /**
     * makes up the leading "boilerplate" for the smd parser file.
     */
    private void appendSMDHeader(StringBuffer buf) {
        // This "#" line and the others written in the header are comment lines in the parser
        // input.
        appendLine(buf, "# Generated by script version: " + version);

        appendLine(buf, "# ---------- included from " + headerFilename + " ----------\n");

        // Inserts the device limits and the pin assignments right after the header marker.
        makeUserHeaderFile(buf);

        appendLine(buf, "");
        appendLine(buf, "# ---------- include end ----------");
    }

    /**
     * Declares every real state with its timer half, then writes the reset states. The "H_ALWAYS",
     * "L_ALWAYS" and "U_ALWAYS" pseudo-states are left out, because transitions leaving them are
     * written as ALLSTATES instead.
     */
    private void appendStateDefinitions(StringBuffer buf) {

        State hStartState = null;
        State lStartState = null;

        for (State state : stateMachine.getStates()) {
            if (state.getSafeName().matches("[HLU]_ALWAYS") == false) {
                String col = "";
                // A colour starting with "LOW" or "HIGH" picks that half. Any other colour is
                // passed through as it is and logged.
                if (state.getColor().startsWith("LOW"))
                    col = "LOW";
                else if (state.getColor().startsWith("HIGH"))
                    col = "HIGH";
                else {
                   col = state.getColor(); 
                   RedStateLog.logInfo("Unknown timer for state " + state.getName() 
                           +  " color = '" + state.getColor() + "'");
                }

                appendLine(buf, "DEFINE STATE " + col
                        + " " + state.getSafeName() + ";" );

                // A later H_ENTRY state takes the place of an earlier one without an error.
                if (state.getSafeName().equals("H_ENTRY") )   {
                    hStartState = state;
                    
                } else if( state.getSafeName().equals("L_ENTRY")) {
                    // L_ENTRY and U_ENTRY share `lStartState`, so the second of either kind is
                    // reported as a duplicate reset state.
                    if( lStartState != null ) {
                        String errMsg = "# ERROR: Reset state already defined by "
                            + lStartState.getName();
                        totalErrors++;
                        errorMessages.append(errMsg + "\n");
                        appendLine(buf, errMsg);
                    } else {
                        lStartState = state;
                    }
                } else if( state.getSafeName().equals("U_ENTRY")) {
                    if( lStartState != null ) {
                        String errMsg = "# ERROR: Reset state already defined by "
                            + lStartState.getName();
                        totalErrors++;                        
                        appendLine(buf, errMsg);
                        errorMessages.append(errMsg + "\n");
                    } else {
                        lStartState = state;
                    }
                }
            }
        }
        // Reset states are written after all DEFINE STATE lines: low first, then high.
        appendLine(buf, "");
        if (lStartState != null)
            appendLine(buf, "RESETSTATE LOW "
                    + lStartState.getSafeName() + ";");
        if (hStartState != null)
            appendLine(buf, "RESETSTATE HIGH "
                    + hStartState.getSafeName() + ";");
        appendLine(buf, "");
    }

    /**
     * Writes a DEFINE EVENT line for each transition, then its properties. A transition without a
     * source or target gets an error line and is skipped, so `appendTransitionProperties` only
     * sees transitions that have both.
     */
    private void appendTransitionDefinintion(StringBuffer buf) {

        for (Transition tr : stateMachine.getTransitions()) {
            
            if( tr.getSource() == null || tr.getTarget() == null ) {
                String errMsg = "# ERROR: Invalid transition '" + tr.getName()
                    + "' - requires a source and destination ";
                totalErrors++;
                appendLine(buf, errMsg);
                errorMessages.append(errMsg + "\n");
                continue;
            }
            
            // An empty colour is treated as LOW, and unknown colours pass through. For example,
            // "HIGH_1" becomes "HIGH ", and "X" becomes "X ".
            String col = tr.getSource().getColor();
            // The trailing space in "LOW ", "HIGH " and any other colour separates it from the
            // event name, which is appended directly after it.
            if (col.isEmpty() || col.startsWith("LOW"))
                col = "LOW ";
            else if (col.startsWith("HIGH"))
                col = "HIGH ";
            else
                col += " ";
            appendLine(buf, "DEFINE EVENT " + col + tr.getName() + ";" );
            appendTransitionProperties(buf, tr);
        }
    }

    /**
     * Writes the event's lines in a fixed order: signal, priority, action elements, source state,
     * then target state.
     */
    private void appendTransitionProperties(StringBuffer buf, Transition tr) {
        String line;

        if (tr.getSignal() != null) {
            String signalLine;
            SmSignal s = tr.getSignal();
            // Returns null when the signal is not one of the allowed shapes, and that case is
            // reported as an error.
            signalLine = SmSCTv1.parseSignalInTransition(tr);
            if( signalLine == null ) {
                totalErrors++;
                line = "# ERROR: Invalid signal '" + s.getName() + "' has to be one match condition" +
                    " or one IO condition or a combination consisting of one of each.";
                errorMessages.append(line + "\n");
                appendLine(buf, line);
            } else {
            appendLine(buf, "EVENT " + tr.getName() + " " + signalLine + ";");
            }
        }
        // Only a positive priority is written, so 0 means no PRIORITY line.
        if (tr.getPriority() >0)
        appendLine(buf, "EVENT " + tr.getName() +
                " PRIORITY " + Integer.toString(tr.getPriority()) + ";");
        
        if (tr.getAction() != null) {
            for (SmActionElement element : tr.getAction().getElements()) {
                switch (element.getOperation()) {
                case SmActionElement.CLEAR:
                    // `element.getOutput()` is dereferenced without a check, so each SET, CLEAR,
                    // TOGGLE, CALL and CAPTURE element needs an output.
                    line = "EVENT " + tr.getName() + " CLEARS ("
                        + element.getOutput().getSafeName() + ");";
                    appendLine(buf, line);
                    break;
                case SmActionElement.SET:
                    line = "EVENT " + tr.getName() + " SETS ("
                        + element.getOutput().getSafeName() + ");";
                    appendLine(buf, line);
                    break;
                // A toggle is written as both a SETS and a CLEARS line for the same output.
                case SmActionElement.TOGGLE:
                	line = "EVENT " + tr.getName() + " SETS ("
                		+ element.getOutput().getSafeName() + ");";
                	appendLine(buf, line);
                	line = "EVENT " + tr.getName() + " CLEARS ("
                		+ element.getOutput().getSafeName() + ");";
                	appendLine(buf, line);
                	break;
                case SmActionElement.CALL:
                	// "IRQ" is checked first, so an IRQ call carries the output's safe name, while
                	// other reserved functions such as "H_LIMIT" are written bare. For example,
                	// source "IRQ" with safe name "Done" gives "EVENT e IRQ Done;".
                	if(element.getOutput().getSource().equals("IRQ")){
                		line = "EVENT " + tr.getName() +
                				" IRQ " + element.getOutput().getSafeName() + ";";
                		appendLine(buf, line);
                	}
                	else if(isReservedFunction(element.getOutput().getSource())){
                		line = "EVENT " + tr.getName() +
                				" " + element.getOutput().getSource() + ";";
                		appendLine(buf, line);
                	}
                	else{
                		totalErrors++;
                		String errMsg = "# ERROR: Invalid output function call '" + element.getOutput().getSafeName()
                				+ "' only allowed to make an IRQ call or use other reserved keywords.";
                		errorMessages.append(errMsg +  "\n");
                		appendLine(buf, errMsg);
                	}
                	break;
                // Names the capture register by its safe name, matching the DEFINE CAPTURE line
                // written earlier.
                case SmActionElement.CAPTURE:
            		line = "EVENT " + tr.getName() +
            				" CAPTURE (" + element.getOutput().getSafeName() + ");";
            		appendLine(buf, line);
            		break;
                // An operation value that none of the cases handle gets an error line naming the
                // action.
                default:
                    line = "# ERROR: Invalid Action component in action " + tr.getAction().getName() + ".";
                    appendLine(buf, line);
                    totalErrors++;
                    errorMessages.append(line + "\n");
                }
            }
        }
        if (tr.getSource() == null) {
            line = "# ERROR: No starting starting state defined for transition " +
                    tr.getName() + ".";
            appendLine(buf, line);
            totalErrors++;
            errorMessages.append(line + "\n");
        } else {
            String safeName = tr.getSource().getSafeName();
            // A transition out of an ALWAYS pseudo-state applies in every state, so it is written
            // as ALLSTATES.
            if (safeName.equals("H_ALWAYS") ||
                    safeName.equals("L_ALWAYS") ||
                    safeName.equals("U_ALWAYS")) {
                line = "EVENT " + tr.getName() + " ALLSTATES;";
                appendLine(buf, line);
            } else {
                line = "EVENT " + tr.getName() + " STATE ("
                        + safeName + ");";
                appendLine(buf, line);
            }
        }
        if (tr.getTarget() == null) {
            line = "# ERROR: No end state defined for transition " +
                    tr.getName() + ".";
            appendLine(buf, line);
            totalErrors++;
            errorMessages.append(line + "\n");
        } else { 
        line = "EVENT " + tr.getName() + " JUMPS ("
                + tr.getTarget().getSafeName() + ");";
        appendLine(buf, line);
        }
    }

    /**
     * The user header has an include guard and an include of the "Header in sct_user.h" setting.
     * It then defines one macro per constant, for example name K with source 100 gives "#define K
     * (100)". The parentheses keep the value grouped wherever the macro expands.
     */
    private StringBuffer createSctUserH(IPath destDirPath) {

        StringBuffer sctUserH = new StringBuffer();
        appendLine(sctUserH, "#ifndef __SCT_USER_H__");
        appendLine(sctUserH, "#define __SCT_USER_H__");

        appendLine(sctUserH, "#include \"" +
                stateMachine.getSetting("Header in sct_user.h") + "\"");
        appendLine(sctUserH, "");

        // add all of the constants
        for (Map.Entry<String, SmInput> me : constants.entrySet()) {
            appendLine(sctUserH, "#define " + me.getValue().getSafeName() +
                    " (" + me.getValue().getSource() + ")");

        }

        appendLine(sctUserH, "#endif");
        return sctUserH;
    }

    /**
     * Scans every output of the machine, not only the ones transitions use. Each CAPTURE-type
     * output is recorded under its name, and reserved names are rejected.
     */
    private void findCaptureRegisters() {

        captureRegisters.clear();

        SmOutput output;
        for (Iterator<SmOutput> it = stateMachine.getOutputs().iterator(); it.hasNext();) {
            output = it.next();
            if (output.getType() == SmIO.CAPTURE) {
                Assert.isLegal(! isReserved(output.getSafeName()),
                        "Reserved word used as name: " + output.getName());
                captureRegisters.put(output.getName(), output);
            }
        }

    }

    /**
     * Both maps are cleared first, so the pins come only from this scan of all transitions.
     */
    private void findInputAndOutputPins() {

        inputPins.clear();
        outputPins.clear();
        
        // collect the inputs and outputs used by the transitions
        for (Transition tr : stateMachine.getTransitions()) {

            if (tr.getSignal() != null) {
                addInputsAndOutputsFromLogic(tr.getSignal().getLogic());
            }

            if (tr.getAction() != null) {
                addOutputsFromActions(tr.getAction());
            }
        }
    } //end findInputAndOutputPins

    /**
     * The maps are not cleared here; `init` creates them empty just before this runs.
     */
    private void findUsedMatchConditions() {

        for (Transition tr : stateMachine.getTransitions()) {

            if (tr.getSignal() != null) {
                for (SmLogical sl : tr.getSignal().getChildren()) {
                    matchFinder(sl, tr);
                }
            }

        }
    }

    public int getTotalErrors() {
        return totalErrors;
    }

    /**
     * The order of the sections is the order of the parser input: header with limits and pin
     * assignments, names, mode, captures, match conditions, states, then events.
     */
    private void makeNXPparserInput(StringBuffer buf) {

        appendSMDHeader(buf);
        appendDefineInputNames(buf);
        appendDefineOutputNames(buf);
        appendCounterMode(buf);
        appendCaptureRegisters(buf);
        appendMatchConditions(buf);
        appendStateDefinitions(buf);
        appendTransitionDefinintion(buf);

        appendLine(buf, "");
    }

    /**
     * Writes the banner comment, the device capability lines and the pin assignments into the
     * parser input itself, not into a separate file.
     */
    private void makeUserHeaderFile(StringBuffer buf) {

        appendLine(buf, "#****************************************************************************");
        appendLine(buf, "# NXP SCT state machine");
        appendLine(buf, "# Generated by Red State state machine generator by ");
        appendLine(buf, "# Acme Devices ");
        appendLine(buf, "#");
        appendLine(buf, "# Description:");
        appendLine(buf, "#   This include file is used for the SCT state machine code generator.");
        appendLine(buf, "#");
        appendLine(buf, "#****************************************************************************");

        appendLine(buf, "");

        appendLine(buf, "# Define the capabilities of the SCT block");
        // A null or empty "Target" setting leaves out the DEVICE line.
        if (stateMachine.getSetting("Target") != null) {
            String target = stateMachine.getSetting("Target");
            if( target.isEmpty() == false)
            appendLine(buf, "DEVICE " + target + ";");
        }
        // The four capability counts come from the spec's limits.
        appendLine(buf, "STATES " + stateMachine.getSpec().getLimits().maxStates + ";");
        appendLine(buf, "OUTPUTS " + stateMachine.getSpec().getLimits().maxOutputs + ";");
        appendLine(buf, "INPUTS " + stateMachine.getSpec().getLimits().maxInputs + ";");
        appendLine(buf, "EVENTS " + stateMachine.getSpec().getLimits().maxEvents + ";");

        appendLine(buf, "");


        appendLine(buf, "# Assign input/output names to physical I/O numbers");
        appendMapInputPins(buf);
        appendLine(buf, "");

        appendMapOutputPins(buf);
    }

    /**
     * Searches a signal's logic for match inputs of the H, L or U kind. Each one that `checkMatch`
     * accepts for this transition is recorded. When its source names a CONST_INT input, that
     * constant is also recorded for `sct_user.h`. Other nodes are searched through their children.
     */
    private void matchFinder(SmLogical logicIn, Transition tr) {
        if (logicIn instanceof SmLogicalBool) {
            SmIO IOInput = ((SmLogicalBool) logicIn).getIOchild();
            if (IOInput == null) return;

            switch (IOInput.getType()) {
                case SmIO.SCT_MATCH_H:
                case SmIO.SCT_MATCH_L:
                case SmIO.SCT_MATCH_U:
                {
                    if( SmSCTv1.checkMatch(IOInput, tr) == false )
                        break;
                    // `put` replaces an earlier entry with the same name, unlike the pin maps,
                    // which keep the first entry.
                    matchConditions.put(IOInput.getName(), IOInput);
                    // a match against a constant also needs the constant defined in sct_user.h
                    SmIO sourceInput = stateMachine.getInputByName(IOInput.getSource());
                    if(sourceInput instanceof SmInput && sourceInput.getType() == SmIO.CONST_INT ) {
                        if( constants.containsKey(((SmInput)sourceInput).getName()) == false ) {
                            constants.put(((SmInput)sourceInput).getName(), (SmInput)sourceInput);
                        }
                    }
                    break;
                }
                default:
            } //end switch

        } else {

            // The cast needs `getChildren` to return an actual `SmLogical[]` at run time.
            for (SmLogical nextLogic : (SmLogical[]) logicIn.getChildren()) {
                matchFinder(nextLogic, tr);
            }
        }
    }

    /**
     * This method does the actual running of the parser to generate the sct code
     * 
     * @param smdInputFile
     * @param destPath
     * @param intoWorkspace
     */
    public void parseTheSMDfile(StringBuffer smdInputFile , IPath destPath, boolean intoWorkspace) {

        // The parser executable is "bin/fzmparser" under the install home.
        String parserFileName = "fzmparser";
        RedStateLog.logInfo("Attempting to parse the smd file");
        
        String tempDirPathString = "";
        OutputStream smdInput = null;
        try {
            
            // The parser runs in the JVM's temp directory and writes its output files there.
            tempDirPathString = System.getProperty("java.io.tmpdir");
            File tempDir = new File(tempDirPathString);
            RedStateLog.logInfo("Parsing smd file using temp folder: " + tempDir);
            
            IPath parser = FileUtilities.getInstallHome().append("bin").append(
                    parserFileName);
            RedStateLog.logInfo("Running  '" + parser + "'");

            // The working directory is the temp directory. The parser's output is picked up from
            // there below, so tempDir and tempDirPathString must stay the same path. Its standard
            // error is merged into its standard output, so one reader drains both while it runs.
            Process proc = new ProcessBuilder(parser.toPortableString()).directory(tempDir)
                    .redirectErrorStream(true).start();

            // The whole input is written as UTF-8 and the stream is closed, so the parser sees end
            // of input. Clearing the reference stops the `finally` block from closing it again.
            smdInput = proc.getOutputStream();
            InputStream procOutput = proc.getInputStream();
            InputStream procErrOutput = proc.getErrorStream();
            
            smdInput.write(smdInputFile.toString().getBytes("UTF-8"));
            smdInput.close();
            smdInput = null;

            String theLine;
            BufferedReader procStdOut = new BufferedReader(new InputStreamReader(procOutput));
            BufferedReader procErrOut = new BufferedReader(new InputStreamReader(procErrOutput));
            
            // Every line the parser prints counts as an error line. For example, one printed line
            // with no earlier errors gives 1 + 0 > 0, so the dialog appears and nothing is copied.
            int numErrLines = 0;
            StringBuffer selectedErrorLines = new StringBuffer();
            
            // With `redirectErrorStream(true)` the error stream is always at end of stream, so
            // this loop ends at once, and all output is read through `procStdOut` below.
            while( (theLine = procErrOut.readLine())!= null ) {
                RedStateLog.logInfo(theLine);
                selectedErrorLines.append(theLine);
                selectedErrorLines.append('\n');
                numErrLines++;
            }
            
            while( (theLine = procStdOut.readLine())!= null ) {
                RedStateLog.logInfo(theLine);
                selectedErrorLines.append(theLine);
                selectedErrorLines.append('\n');
                numErrLines++;
            }

            // The output has ended, so the parser is exiting. Waiting before reading could leave it
            // blocked on a full pipe.
            proc.waitFor();
            
            // Earlier generation errors block the copy as well. The method returns before any file
            // is copied.
            if( numErrLines + totalErrors > 0 ) {
            
                RedStateLog.logInfo("Unable to generate code for state machine");

                String message = "";
                if( totalErrors > 0 )
                    message += "Errors whilst creating intermediary smd file - \n\n" +
                        errorMessages.toString() + "\n\n";
                    
            if( numErrLines > 0) {
                message += "Errors detected whilst generating the state machine code. \n\n"
                        + selectedErrorLines.toString();
                errorMessages.append("Errors detected whilst generating the state machine code. \n\n");
                errorMessages.append(selectedErrorLines);
            } 

            // Parser lines are added to the count, so the constructor skips its success message.
            totalErrors += numErrLines;
            
            DisplayTextDialog dl = new DisplayTextDialog(null,
                    "Errors generating code",
                    "Unable to generate code:  problems detected in state machine.",
                    message,
                    100, false);
            dl.open();
            return;

            }

        } catch (IOException e) {
            RedStateLog.logError("i/o exception running the parser..",
                    e);
            MessageDialog.openError(null, "io err",
                    e.toString());
            totalErrors++;
            errorMessages.append("i/o exception running the parser.. ");
            errorMessages.append(e.getMessage());
            errorMessages.append('\n');
            return;
        } catch (InterruptedException e) {
            RedStateLog.logError("interrupted exception running the parser..",
                    e);
            MessageDialog.openError(null, "Interrupted exception running the parser",
                    e.toString());
            totalErrors++;
            errorMessages.append("Parsing interrupted: ");
            errorMessages.append(e.getMessage());
            errorMessages.append('\n');
            return;
        } finally {
            // The stream is non-null here only if writing failed before it was closed.
            if( smdInput != null ) {
                try {
                    smdInput.close();
                } catch (IOException e) {
                    RedStateLog.logError("i/o exception running the parser..",
                    e);
                    MessageDialog.openError(null, "io error closing the output stream",
                    e.toString());
                    totalErrors++;
                }
            }
        }
        
        //the parser writes sct_fsm.[c, h] into the temp directory - bring them
        //over to the destination, asking before overwriting existing files.
        
        File tmpCfile = new Path(tempDirPathString).append(PARSER_OUT_C).toFile();
        File tmpHfile = new Path(tempDirPathString).append(PARSER_OUT_H).toFile();
        
        if( intoWorkspace ) {
            
            IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    
            IFile destCfile = myWorkspaceRoot.getFile(destPath.append(PARSER_OUT_C));
            IFile destHfile = myWorkspaceRoot.getFile(destPath.append(PARSER_OUT_H));
            // The prompt appears if either file exists, and it also covers `sct_user.h`. Cancel
            // sets `overwriteCancelled`, so the constructor does not write that file either.
            if( destCfile.exists() || destHfile.exists() ) {
                boolean doTheCopy = MessageDialog.openConfirm(null,
                        "Warning overwriting file(s)",
                        "Warning: Any " + PARSER_OUT_C + ", "+ 
                                PARSER_OUT_H + " and " + PARSER_USER_H +
                        " files in the same folder as the  rsm file describing the state machine will be overwritten.\n\n"
                        + "Press OK to continue or Cancel to abort.");
                if( !doTheCopy ) {
                    overwriteCancelled = true;
                    totalErrors++;
                    errorMessages.append("User aborted placing " + PARSER_OUT_C + ", " + PARSER_OUT_H 
                            + " and " + PARSER_USER_H + " files in workspace.");
                    errorMessages.append('\n');
                    return;
                }
            }
            
            // Both temp files are opened before any workspace file changes. A missing output file
            // therefore stops the copy with the destination untouched.
            FileInputStream cfileIn;
            try {
                cfileIn = new FileInputStream(tmpCfile);
            } catch (FileNotFoundException e) {
                String details = "Unable to find file " + tmpCfile + " - can't bring into workspace";
                RedStateLog.logError(details, e);
                MessageDialog.openError(null, "Importing parser output", details);
                totalErrors++;
                errorMessages.append(details);
                errorMessages.append('\n');
                return;
            }
            FileInputStream hfileIn;
            try {
                hfileIn = new FileInputStream(tmpHfile);
            } catch (FileNotFoundException e) {
                String details = "Unable to find file " + tmpHfile + " - can't bring into workspace";
                RedStateLog.logError(details, e);
                // The C stream opened above is closed before returning, so it is not left open
                // when the header is missing.
                try {
                    cfileIn.close();
                } catch (IOException e1) {
                    // the missing header file is the error that is reported
                }
                MessageDialog.openError(null, "Importing parser output", details);
                totalErrors++;
                errorMessages.append(details);
                errorMessages.append('\n');
                return;
            }
            
            try {
                // Existing files get `setContents` with force true and no local history; new files
                // are created with force false.
                if( destCfile.exists() )
                    destCfile.setContents(cfileIn, true, false, null);
                else
                    destCfile.create(cfileIn, false, null);
                if( destHfile.exists() )
                    destHfile.setContents(hfileIn, true, false, null);                
                else
                    destHfile.create(hfileIn, false, null);
                
            } catch (CoreException e) {
                String details = "Unable to create files in workspace";
                RedStateLog.logError(details, e);
                MessageDialog.openError(null, "Importing parser output", details);
                totalErrors++;
                errorMessages.append(details);
                errorMessages.append('\n');
                return;
            }
        } else {
            //we're writing into an external (non-workspace) project
            File destCfile = destPath.append(PARSER_OUT_C).toFile();
            File destHfile = destPath.append(PARSER_OUT_H).toFile();
            if( destCfile.exists() || destHfile.exists() ) {
                boolean doTheCopy = MessageDialog.openConfirm(null,
                        "Warning overwriting file(s)",
                        "Warning: Any " + PARSER_OUT_C + ", " + PARSER_OUT_H +
                        " and " + PARSER_USER_H +
                        " files in the same folder as the  rsm file describing the state machine will be overwritten.\n\n"
                        + "Press OK to continue or Cancel to abort.");
                if( !doTheCopy ) {
                    overwriteCancelled = true;
                    totalErrors++;
                    errorMessages.append("User aborted placing " + PARSER_OUT_C + ", " + PARSER_OUT_H 
                            + " and " + PARSER_USER_H + " files in workspace.");
                    errorMessages.append('\n');
                    return;
                }
            }
            try {
                // The C file is copied first; if the header copy then fails, the new C file stays
                // in place.
                copyFileStoreMethod(tmpCfile, destCfile);
                copyFileStoreMethod(tmpHfile, destHfile);
            } catch (CoreException e) {
                String details = "Unable to copy files from temp location";
                RedStateLog.logError(details, e);
                MessageDialog.openError(null, "Importing parser output", details);  
                totalErrors++;
                errorMessages.append(details);
                errorMessages.append('\n');
                return;
            }
        }

    }

    /**
     * Wraps both `File`s as local file stores so the copy can use `IFileStore.copy`, which reports
     * failure as a `CoreException`.
     */
    private void copyFileStoreMethod(File source, File dest) throws CoreException {

        IFileStore fsSource = EFS.getLocalFileSystem().getStore(source.toURI());
        IFileStore fsDest = EFS.getLocalFileSystem().getStore(dest.toURI());
        fsSource.copy(fsDest, EFS.OVERWRITE, null);
    }

      public static boolean isReserved(String s) {
         // The match is whole-string and case-sensitive: "INPUT" and "H" are reserved, while
         // "input" and "HIGH1" are not.
         if (s.matches("^(?:" + reservedWords + ")$"))
         return true;
         return false;
        }

      public static boolean isReservedFunction(String s){
    	  // Uses the same anchored, case-sensitive match against the function names only, for
    	  // example "IRQ" or "L_STOP".
    	  if(s.matches("^(?:" + reservedFunctions + ")$"))
    		  return true;
    	  return false;
      }
}
