package com.quaronia.secureconnector;

/**
 * Registration related exceptions
 *
 */
public class RegisterException extends Exception {

	private static final long serialVersionUID = -7837640886568771962L;

	/**
	 * Default Constructor
	 * @param msg
	 */
	public RegisterException(String msg) {
		// Carries a message only, no cause; callers print that message to the console.
		super(msg);
	}
}
