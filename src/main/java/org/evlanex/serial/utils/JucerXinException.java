/*
 * Checked exception that carries only a message string.
 */
package org.evlanex.serial.utils;

public class JucerXinException extends Exception {

	public JucerXinException(String message) {
		super(message);

	}
}
