/*
 * Checked, message-only exception; NavExchangeToken throws it when NAV's token answer is not OK.
 */
package com.renvidor.navonline;

public class TokenParseException extends Exception {

    private static final long serialVersionUID = 4127503865126290713L;

    public TokenParseException(String string) {
        super(string);
    }

}
