/*
 * Mutable display layout holder defaulting to one column, four rows, spacing 4, 70 by 200, Fota
 * storage and the Background theme.
 */
package settings;

import runmode.RunMode;

public class DisplayConfig {
    public StorageType storage = StorageType.Fota;
    public int columns = 1;
    public int rows = 4;
    public int spacing = 4;
    public boolean enabled = true;
    public boolean visible = true;
    public RunMode theme = RunMode.Background;
    public int width = 70;
    public int height = 200;
}
