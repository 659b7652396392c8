/*
 * Runs the registration tasks scheduled by GcmController, dispatching on the task tag to the
 * matching controller step.
 */
package com.syrenor.libs.notifications;

import com.syrenor.libs.core.Logger;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class GcmNetworkManagerService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.log(this, "Running task: tag=%s", taskParams.getTag());
        GcmController controller = GcmController.getInstance(this);
        switch (taskParams.getTag()) {
            case GcmController.TAG_REG_GOOGLE: {
                // A false result returns RESULT_RESCHEDULE, so GcmNetworkManager tries the same
                // step again later.
                return controller.registerOnGoogle() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
            }
            case GcmController.TAG_REG_Apollo: {
                return controller.registerOnApollo() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
            }
            default: {
                // Unknown tags report failure and are not retried.
                return GcmNetworkManager.RESULT_FAILURE;
            }
        }
    }
}
