/*
 * Default settings for the low EQ profile, with the same values as the high profile except a level
 * of 50 instead of 70.
 */
package app.eq.defaults;

import fota2.FotaTarget;

public class DefaultEqLow
{
    public FotaTarget target = FotaTarget.Fota;
    public int bandCount = 4;
    public int stageCount = 4;

    public boolean enabled = true;
    public boolean linked = true;
    public boolean bypass = false;

    public int level = 50;
    public int offset = 0;

    public DefaultEqLow()
    {
    }
}
