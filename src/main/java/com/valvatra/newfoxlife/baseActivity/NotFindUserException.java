/*
 * Checked exception with no fields or constructors beyond the implicit defaults; only
 * serialVersionUID is declared.
 */
package com.valvatra.newfoxlife.baseActivity;

public class NotFindUserException extends Exception {

	private static final long serialVersionUID = 1L;

}
