package com.cisco.jasmin;

/**
 * com.cisco.jasmin.Line is represents a single address. Line provides methods 
 * that allow an application to add/remove listeners (LineListener or CallListener)
 * and create MediaTerminals destine for sending media to this Line
 */

public interface Line {
	/*
	 * 
	 * Return Line DN (address)represented by this Line object
	 */
	public String getDN();

	/*
	 * 
	 * Returns the protocol specific address represented by this Line.
	 *
	 */
	public String getProtocolSpecificAddress();

	/*
	 * add LineListener to Line 
	 */
	public boolean addLineListener(LineListener listener);
	/*
	 * remove LineListener from Line 
	 */
	public boolean removeLineListener(LineListener listener);

	/**
	 * The Line also accepts CallListeners, in addition to the per-call listeners added through
	 * Call.addCallListener.
	 */
	public boolean addCallListener(CallListener listener);
	public boolean removeCallListener(CallListener listener);

	/**
	 * Returns an array rather than a live collection.
	 */
	public CallListener[] getCallListeners();

	/*
	 * 
	 * Creates a new Media Termiantion Point for use with incoming or outgoing call.
	 * 
	 */
	public MediaTerminal createMediaTerminal();
	
	public Provider getProvider();
	
	/**
	 * Redeclaring this as abstract does not force implementers to write it, because Object already
	 * supplies toString.
	 */
	public abstract String toString();

}
