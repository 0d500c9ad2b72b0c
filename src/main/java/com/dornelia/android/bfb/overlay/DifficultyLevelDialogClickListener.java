package com.dornelia.android.bfb.overlay;

import android.content.DialogInterface;
import android.content.Intent;

import com.dornelia.bfb.android.BFBLibControllerService;
import com.dornelia.bfb.android.DifficultyLevelChooser;

/**
 * Handles the difficulty chooser buttons for the launcher activity.
 */
class DifficultyLevelDialogClickListener implements DifficultyLevelChooser.OnDialogClickListener {

    final OverlayManagerServiceLauncherActivity activity;
    
    DifficultyLevelDialogClickListener(OverlayManagerServiceLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveButtonClick(DialogInterface dialogInterface, String difficultyLevelName) {
        // Cleared first, because the connection handlers do nothing while this field is non-null.
        activity.difficultyLevelChooserDialog = null;
        // With no level chosen, the dialog closes without starting the connection flow.
        if (difficultyLevelName != null) {
            activity.runOverlayManagerService();
        }
    }
    
    @Override
    public void onNegativeButtonClick(DialogInterface dialogInterface) {
        activity.difficultyLevelChooserDialog = null;

        // if they press cancel on the dialog, we assume they don't want to run the service and they
        // also don't want the bfblib service running.  bring it all down. 
        if (activity.service != null) {
            activity.service.close();
        }
        // Stopped even when not bound, so a started service does not keep running.
        activity.stopService(new Intent(activity, BFBLibControllerService.class));
        activity.finish();
    }
}
