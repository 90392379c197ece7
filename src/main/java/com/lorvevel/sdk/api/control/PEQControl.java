package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelEQPayload;

public interface PEQControl extends LorvevelBaseControl {
    void getAllEQSettings(LorvevelDeviceListener listener);

    void getRunningEQSetting(LorvevelDeviceListener listener);

    void setEQSetting(int categoryId, LorvevelEQPayload payload, boolean saveOrNot, LorvevelDeviceListener listener);

    void resetEQSetting(int categoryId, LorvevelDeviceListener listener);

    void replaceEQSetting(int categoryId1, int categoryId2, LorvevelDeviceListener listener);

    /** The PEQ manager; PeqController narrows the return type. */
    Object getLorvevelPeqMgr();
}
