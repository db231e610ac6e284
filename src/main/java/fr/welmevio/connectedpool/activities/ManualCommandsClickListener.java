/*
 * Sends any click on the manual-commands section to the owning activity, whichever view was
 * clicked.
 */
package fr.welmevio.connectedpool.activities;

import android.view.View;

class ManualCommandsClickListener implements View.OnClickListener {
    final PoolProgramActivity.ManualCommandsSection section;

    ManualCommandsClickListener(PoolProgramActivity.ManualCommandsSection section) {
        this.section = section;
    }

    @Override
    public void onClick(View v) {
        section.activity.onClickManualCommands();
    }
}
