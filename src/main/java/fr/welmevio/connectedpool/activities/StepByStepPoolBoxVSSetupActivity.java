package fr.welmevio.connectedpool.activities;

/**
 * Set-up of the PoolBox with a variable-speed pump (product type 42). Its set-up steps are those
 * of the PoolBox: equipment check, Bluetooth connection, pH calibration and radio test; the
 * variable-speed windows are set later in the pool programming.
 */
public class StepByStepPoolBoxVSSetupActivity extends StepByStepPoolBoxSetupActivity {
}
