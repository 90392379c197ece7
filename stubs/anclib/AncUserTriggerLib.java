package anclib;

import app.role.Role;

/**
 * Stand-in for the ANC user-trigger library, outside native code that designs adaptive-ANC filters
 * from recorded Pz/Sz data and its parameter files. Plain stand-in that lets the code run: it
 * opens without files, accepts every recording, and gives zero coefficients with all statuses 0.
 */
public class AncUserTriggerLib {
    public static String errorMessage = "";
    public static int primaryLibStatus = 0;
    public static int secondaryLibStatus = 0;
    /** ANC filter index set by the last coefficient update. */
    public static byte currentFilter = 0;

    public static boolean open(String inputPath, String outputPath) {
        return true;
    }

    public static int getLibVersion() {
        return 1;
    }

    /** 0: files fine; 1: parameter error and 2: version error in ut_para.txt. */
    public static int checkFileStatus() {
        return 0;
    }

    /** {byte[188] coefficients}. */
    public static Object[] getDefaultCoef(Role role) {
        return new Object[]{new byte[188]};
    }

    public static boolean genPzFirFile(Role role, byte[] pzData) {
        return true;
    }

    public static int getPzStatus(Role role, int pzFirStatus) {
        return 0;
    }

    public static int getWearingStatus(Role role, int pzFirStatus) {
        return 0;
    }

    public static boolean genSzFile(Role role, byte[] szData) {
        return true;
    }

    public static int getRestoreOnStatus() {
        return 0;
    }

    /** {Integer mobile status, Integer UU threshold, byte[188] coefficients, Double FF gain, Integer FF gain status}. */
    public static Object[] calculate(Role role, int pzStatus, int pzFirStatus, float ffCalibrateGain, float fbCalibrateGain, int uuThreshold) {
        return new Object[]{0, uuThreshold, new byte[188], 0.0, 0};
    }
}
