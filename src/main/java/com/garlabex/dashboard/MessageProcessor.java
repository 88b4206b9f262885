package com.garlabex.dashboard;

/**
* Abstract class which represents basic message processor implementation.
* Defines common behaviour which do not depend on type of connected device.
* Each device type extends this class and implements methods declared here as abstract.
*/
public abstract class MessageProcessor {
	
	// values which are unique for every device type, initialized on creation of Message Processor
	public double kLA;					// angle correction factor left
	public double kLB;					// angle correction factor right
	public double kFAa;					// force correction factors left
	public double kFAb;					//
	public double kFAc;					//
	public double kFBa;					// force correction factor right
	public double kFBb;					//
	public double kFBc;					//
	/**
	 * OarMessageProcessor treats a zero offset as none and subtracts nothing.
	 */
	public short oFA = 0;				// force correction offset
	public short oFB = 0;				// force correction offset (right side, not used for every device type)
	
	protected boolean sessionInProgress = false; 			// flag which indicates recording session in progress or not
	protected int cadence_multiplier = 1;					// cadence multiplier for multiplying cadence value (or dividing period), default is 1
	
	
	// constants used for message handling. Passed as 'what' parameter of Message sent to the caller handler.
	static public final int READ_PERIOD = 606;				// means that one period of rotation is detected <=> new data set
	/**
	 * All these codes go to the same caller handler, so their values must stay distinct.
	 */
	static public final int SESSION_START = 607;			// message for session start
	static public final int SESSION_END = 608;				// message for session stop
	static public final int SESSION_RESET = 609;			// message for session reset
	static public final int READ_SAMPLE_OAR = 610;			// message when parsed message from oar machine
	static public final int READ_SAMPLE_KAYAK = 611;		// message when parsed message from kayak
	
	/**
	 * Each message arrives as an int array whose layout is defined by the subclass;
	 * OarMessageProcessor reads indices 0 to 5.
	 */
	public abstract void processMessage(int[] readMessage); // processing logic for message 
	/**
	 * Only stored here; each subclass decides whether to apply it.
	 */
	public void setCadenceMultiplier(int num) { cadence_multiplier = num; }
	public abstract void startSession();		// start session
	public abstract void stopSession();			// stop session
	public abstract void resetSession();		// reset session
	public abstract boolean isSessionInProgress();	// get session state
}
