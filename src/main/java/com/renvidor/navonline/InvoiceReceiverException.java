/*
 * Checked, message-only exception; InvoiceReceiver throws it for an unsupported proxy protocol.
 */
package com.renvidor.navonline;

/**
 * Custom exception for Invoicereceiver
 */

public class InvoiceReceiverException extends Exception {
	
	
	private static final long serialVersionUID = -18779762977611754L;

	public InvoiceReceiverException(String string) {
        super(string);
    }

}
