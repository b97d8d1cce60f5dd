/*
 * Checked exception that SimpleXML throws around parser failures, keeping the original as its
 * cause.
 */
package xtvapps.core;

public class ParserException extends Exception {
    public ParserException(Throwable cause) {
        super(cause);
    }
}
