package org.telegram.ui;

import org.telegram.messenger.FileLog;

/** Reports failures of local clean-up work that runs after a screen has gone. */
final class GatAppConfig {

    private GatAppConfig() {
    }

    static void reportLocalMaintenanceFailure(String area, String operation, String detail) {
        FileLog.e(new IllegalStateException(area + ": " + operation + ": " + (detail == null ? "" : detail)));
    }
}
