package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;

import org.telegram.ui.Components.GatNetworkRepairDialog;

/* The login screens' network entry: the list of network lines, to check and switch one. */
public class ProxyListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GatNetworkRepairDialog dialog = new GatNetworkRepairDialog(this);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}
