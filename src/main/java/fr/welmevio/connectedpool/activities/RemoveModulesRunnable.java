/*
 * Asks the server to unlink the current device's module from a given input. It builds a JSON body
 * with a "modules" array holding the device's IJC id and passes it to removeLinkedModules. On
 * success it runs the runnable passed to the constructor; on failure it shows the no-internet
 * popup on the activity.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.Input;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RemoveModulesRunnable implements Runnable
{
    final Runnable updateProgramsRunnable;
    final OutputSetupActivity activity;
    final Input input;

    RemoveModulesRunnable(OutputSetupActivity _activity, Input _input, Runnable _updateProgramsRunnable)
    {
        activity = _activity;
        input = _input;
        updateProgramsRunnable = _updateProgramsRunnable;
    }

    @Override
    public void run()
    {
        JSONObject modulesToRemove = new JSONObject();
        JSONArray modules = new JSONArray();
        try
        {
            modules.put(activity.device.manufacturerData.getIdIJC());
            modulesToRemove.put("modules", modules);
        }
        catch(JSONException e)
        {
            // A JSON error is only logged, and the request is still sent with whatever body was
            // built so far.
            e.printStackTrace();
        }
        NetworkingModule.INSTANCE.removeLinkedModules(input, modulesToRemove, new Runnable()
        {
            @Override
            public void run()
            {
                updateProgramsRunnable.run();
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                App.getInstance().getInfoManager().showPopupCross(activity.mThisActivity, activity.getString(R.string.errorInternetNotAvailable));
            }
        });
    }
}
