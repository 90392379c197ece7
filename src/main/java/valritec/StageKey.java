/*
 * Pairs two strings as a key that is equal only when both parts match.
 */
package valritec;

public class StageKey {
    public String firstPart;
    public String secondPart;

    @Override
    public final boolean equals(Object o) {
        StageKey stageKey = (StageKey) o;
        return firstPart.equals(stageKey.firstPart) && secondPart.equals(stageKey.secondPart);
    }

    @Override
    public final int hashCode() {
        // Swapped parts hash alike yet stay unequal.
        return firstPart.hashCode() + secondPart.hashCode();
    }

}
