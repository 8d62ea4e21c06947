package com.e1c.mobile;

/**
 * Printing failure with the code that the engine entries of PrintToolsImpl return.
 */
public class PrinterException extends Exception {

    private final int errorCode;

    public PrinterException(String message, int errorCode) {
        super(message);
        // The code reaches the engine unchanged, so existing values such as 4 and 6 must keep
        // their meaning.
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
