/*
 * Turns the automatic-filtering toggle into a rule on the cached program, then asks the owning
 * activity to redraw.
 */
package fr.welmevio.connectedpool.activities;

import android.widget.CompoundButton;

import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

class AutomaticFilteringSectionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final PoolProgramActivity.AutomaticFilteringSection section;
    final PoolProgramming.PoolProgram programCache;

    AutomaticFilteringSectionCheckedChangeListener(PoolProgramActivity.AutomaticFilteringSection section, PoolProgramming.PoolProgram programCache) {
        this.section = section;
        this.programCache = programCache;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked selects the temperature rule and unchecked the time rule; the held program
        // object is updated before the screen is refreshed.
        programCache.rule = isChecked ? PoolProgramming.PoolProgram.PoolProgramRule.temperature : PoolProgramming.PoolProgram.PoolProgramRule.time;
        section.activity.updateUI();
    }
}
