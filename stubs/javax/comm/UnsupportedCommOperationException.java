/* Stand-in for javax.comm, which no registry serves: the exception of the same name. */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
