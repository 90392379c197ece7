package model;

import fota2.FotaStatus2;
import fota2.FotaStatusMessages;

public class ErrorText {
    public static String describe(FotaError error) {
        switch (error) {
            case PARTNER_NOT_FOUND:
                return "Partner not found";
            case ERROR_SHA256:
                return "SHA256 of the file system partition differs from the image";
            case FILESYSTEM_SIZE_FAIL:
                return "File system image is larger than its partition";
            default:
                return FotaStatusMessages.getMessage(FotaStatus2.valueOf(error.name()));
        }
    }
}
