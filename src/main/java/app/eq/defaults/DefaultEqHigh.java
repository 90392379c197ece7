/*
 * Default settings for the high EQ profile: four bands and stages, enabled and linked, not
 * bypassed, level 70, offset 0.
 */
package app.eq.defaults;

import fota2.FotaTarget;

public class DefaultEqHigh
{
    public FotaTarget target = FotaTarget.Fota;

    public int bandCount = 4;
    public int stageCount = 4;

    public boolean enabled = true;
    public boolean linked = true;
    public boolean bypass = false;

    public int level = 70;
    public int offset = 0;
}
