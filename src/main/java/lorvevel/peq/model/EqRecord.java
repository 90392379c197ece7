package lorvevel.peq.model;

/**
 * One record of the path data, that is one EQ group. A custom record has ruleIdx 0 to 3 (its slot)
 * and catID 101 to 104; any other record has catID equal to its 1-based position.
 */
public class EqRecord {
    public boolean custom;
    public int ruleIdx;
    public int recordId;
    public int catID;
}
