package com.fenvavio.redstate.SmSpecification;

/**
 * Maximum values for applied specification
 * For various specification types there may be valid limits on numbers of inputs, outputs
 * states etc.
 *
 */

public class SmLimits {
	/**
	 * All limits are final, so an instance never changes once built and can be shared by
	 * reference. SmSoftware passes -1 for every limit.
	 */
	public final int maxStates;     ///< maximum states allowed
	public final int maxInputs;     ///< maximum variable inputs allowed
	public final int maxOutputs;    ///< maximum variable outputs allowed
	public final int maxEvents;     ///< maximum Events allowed
	public final int maxMatCap;     ///< maximum choices in a C    select / match statement
	
	/**
	 * Constructor
	 * 
	 * @param maxStates  total number of states allowed
	 * @param maxInputs  total number of inputs allowed
	 * @param maxOutputs total number of outputs allowed
	 * @param maxEvents  total number of events allowed
	 * @param maxMatCap  total number of match / select choices i
	 *                   values available for grouping conditions
	 */
	public SmLimits(int maxStates,
	                int maxInputs,
	                int maxOutputs,
	                int maxEvents,
	                int maxMatCap) {
		super();
		// Fields are assigned in a different order from the parameters, but each takes the
		// parameter of the same name. Callers must pass values in the declared parameter order.
		this.maxEvents = maxEvents;
		this.maxInputs = maxInputs;
		this.maxMatCap = maxMatCap;
		this.maxOutputs = maxOutputs;
		this.maxStates = maxStates;
	}

	
}
