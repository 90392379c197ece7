/*
 * Declares a type whose only member returns its name as a String.
 */
package lorvevel.statemachine;

public interface NamedState {

    String getName();
}
