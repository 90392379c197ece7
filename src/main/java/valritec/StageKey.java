package valritec;

public class StageKey {
    public String level;
    public String secVer;

    @Override
    public final boolean equals(Object o) {
        // o must be a StageKey and both fields of both keys must be non-null, or this throws.
        StageKey stageKey = (StageKey) o;
        return level.equals(stageKey.level) && secVer.equals(stageKey.secVer);
    }

    @Override
    public final int hashCode() {
        // A sum of the field hashes, consistent with equals.
        return level.hashCode() + secVer.hashCode();
    }

}
