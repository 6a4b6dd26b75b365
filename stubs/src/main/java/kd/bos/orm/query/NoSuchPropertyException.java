// Stand-in for the host platform: a query named a property the entity does not have.
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String message) {
        super(message);
    }
}
