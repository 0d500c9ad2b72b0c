package com.dornelia.common.io;

//stores constant values used by the app

public class DefaultPrefs {

    //this is the filename for the file used to determine the ftp server folder
    public final static String FTPServerFolder = "server_folder.txt";

    /**
     * Each value repeats its field name, but only the value string counts at run time; renaming a
     * field alone does not change it.
     */
    public final static String OverlaySoundIndex = "OverlaySoundIndex";

    public final static String ReminderSettings = "ReminderSettings";

    public final static String LastHeartRateDevice = "LastHeartRateDevice";
    public final static String LastHeartRateDeviceType = "LastHeartRateDeviceType";

    public final static String CameraInstructionsShown = "CameraInstructionsShown";

    public final static String FadeToGray = "FadeToGray";
    public final static String StudyModeEnable = "StudyModeEnable";


}
