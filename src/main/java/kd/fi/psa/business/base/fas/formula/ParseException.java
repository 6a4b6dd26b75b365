/*
 * Checked exception for a formula that cannot be calculated as written: blank text or a badly
 * formed offset call.
 */
package kd.fi.psa.business.base.fas.formula;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
