/*
 * Checked exception holding only a message; queryInventory throws it when purchase JSON fails to
 * parse.
 */
package com.dornelor.google;

public class IabException extends Exception {
	public IabException(String strMessage) {
		super(strMessage);
	}
}
