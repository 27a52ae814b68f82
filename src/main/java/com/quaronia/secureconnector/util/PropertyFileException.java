/*
 * Checked exception for property-file problems, carrying either a message or a wrapped cause.
 */
package com.quaronia.secureconnector.util;

public class PropertyFileException extends Exception {

	private static final long serialVersionUID = -3818429111499862330L;
	
	public PropertyFileException(String msg) {
		super(msg);
	}
	
	public PropertyFileException(Exception e) {
		super(e);
	}
}
