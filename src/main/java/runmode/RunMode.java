/*
 * Three fixed run modes, each with a numeric value from 0 to 2 and a name equal to its constant.
 */
package runmode;

public enum RunMode {
    Background(0, "Background"),
    Active(1, "Active"),
    Adaptive(2, "Adaptive");
    private int mValue;
    private String mName;

    RunMode(int index, String name) {
        mValue = index;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }
}
