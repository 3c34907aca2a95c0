/**
 * Callback contract that maps one Object to another through f.
 */
public interface Applicator {
    Object f(Object o);
}
