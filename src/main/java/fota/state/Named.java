/*
 * Declares a single accessor that returns a name string.
 */
package fota.state;

public interface Named {
    String getName();
}
