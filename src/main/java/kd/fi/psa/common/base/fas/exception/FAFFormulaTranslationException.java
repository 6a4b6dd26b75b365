/*
 * Raised when an index formula cannot be checked or translated into its display text; the message
 * is meant for the user.
 */
package kd.fi.psa.common.base.fas.exception;

public class FAFFormulaTranslationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FAFFormulaTranslationException(String message) {
        super(message);
    }
}
