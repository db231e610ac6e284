/*
 * Shows the water-chemistry status of the current connected pool as an HTML title in a WebView,
 * plus a list of answer buttons and separate abort and done buttons. updateUI picks one display
 * state from the pool's data and runs on resume, after every server action and on pool-update
 * events. Each user action sends a JSON object carrying the pool's remote id to a Networking call.
 * On success it refetches the pool status, then clears the busy state and redraws. ButtonsSection
 * reads the same protocol JSON as updateUI to decide how many answer buttons to show and what each
 * one sends.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.networking.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on connectedPool, mActivity, isResumed and showBusy inherited from WFBLFragment, so every
 * handler here reads whichever pool the base class currently holds.
 */
public class ProtocolFragment extends WFBLFragment {

    /**
     * Holds the single section of answer buttons; updateUI refreshes it before choosing the rest
     * of the screen state.
     */
    private AnswersRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private TextView abortButton;
    private Button doneButton;
    private CurvesView curvesView;
    private WebView titleWebView;
    /**
     * At most one countdown runs at a time: updateUI cancels and drops the previous timer before
     * it may start a new one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Placeholder that the server's stepDelayMessage may contain; each countdown tick replaces it
     * with the formatted remaining time.
     */
    private final String PROTOCOL_STEP_DELAY_REPLACEMENT_KEY = "{{ remainingTimeBeforeContinuation }}";

    /**
     * Shared instance returned by getInstance; clearInstance sets it to null, so the next
     * getInstance call builds a fresh fragment.
     */
    private static ProtocolFragment instance;
    /**
     * The app bar background is hidden in one host activity and grown by the status bar height in
     * all others (see onActivityCreated).
     */
    private View appBarBackground;

    public ProtocolFragment() {
        // Required empty public constructor
    }

    /** Singleton **/
    public static ProtocolFragment getInstance() {
        // Lazily creates the instance on first call and returns the same object on every later
        // call until clearInstance runs.
        if (instance == null) {
            instance = new ProtocolFragment();
        }

        return instance;
    }

    /**
     * After this, the next getInstance call creates a new fragment instead of reusing the old one
     * with its views and timer.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.protocol_fragment, container, false);

        titleWebView = view.findViewById(R.id.titleWebView);
        // Transparent background so the layout behind the WebView shows around the centered HTML
        // title.
        titleWebView.setBackgroundColor(Color.TRANSPARENT);
        abortButton = view.findViewById(R.id.abort_button);
        doneButton = view.findViewById(R.id.done_button);
        recyclerView = view.findViewById(R.id.recyclerView);
        curvesView = view.findViewById(R.id.blueCurves);
        // Selects the blue toolbar style for the decorative curves view.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        appBarBackground = view.findViewById(R.id.appBarBackground);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here, after the views were found in onCreateView, and only
        // forward to the private handlers.
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAbort(v);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone(v);
            }
        });

        // Inside GardenMainActivity the background is hidden. Elsewhere its height grows by the
        // status bar height, for example a 56 px bar with a 24 px status bar becomes 80 px. This
        // addition needs a fixed height in the layout, not MATCH_PARENT or WRAP_CONTENT.
        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = appBarBackground.getLayoutParams();
            params.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(params);
        }

        // The adapter keeps a reference to this fragment, and its section reads connectedPool from
        // it on every count and bind.
        recyclerViewAdapter = new ProtocolFragment.AnswersRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, so the screen matches the pool data that may have changed while
        // the fragment was not visible.
        updateUI();
    }

    /**
     * Done sends only the pool id, with no humanResponseToQuestion. updateUI shows this button as
     * OK when a protocol step has no response list, and as "problem solved" for a water-state
     * problem.
     */
    private void onClickDone(View view) {
        if (connectedPool != null) {
            showBusy(true);

            JSONObject answersJSON = new JSONObject();
            try {
                answersJSON.put("id", connectedPool.getRemoteIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // answerToProtocol chooses the endpoint: it advances the protocol if one exists,
            // otherwise it resets the water state.
            answerToProtocol(answersJSON);
        }
    }

    /**
     * Callers must have a non-null connectedPool, since it is dereferenced directly. Both branches
     * follow the same two-stage chain: the action call, then a status refetch, whose success
     * clears busy and runs updateUI. A failure at either stage shows the no-internet popup.
     */
    private void answerToProtocol(JSONObject answersJSON) {
        showBusy(true);

        // Si CorrectionProtocol, lancer l'action
        if (connectedPool.getWaterChemistryCorrectionProtocol() != null) {
            // answersJSON may also carry humanResponseToQuestion when it comes from an answer
            // button in ButtonsSection.
            Networking.Companion.executeNextWaterChemistryCorrectionProtocolStep(answersJSON,
                    new Runnable() {
                        // C'est parti
                        @Override
                        public void run() {
                            // The status is refetched after the step runs, so updateUI draws the
                            // step that comes next rather than the one just answered.
                            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            updateUI();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    }
                            );
                        }
                    },
                    // Erreur
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
        } else {  // Sinon, reinitialiser l'erreur
            // With no protocol, the payload goes to resetWaterState, which is how "problem solved"
            // clears the reported water state.
            Networking.Companion.resetWaterState(answersJSON,
                    // C'est parti
                    new Runnable() {
                        @Override
                        public void run() {
                            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                                    // C'est fait
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showBusy(false);
                                            updateUI();
                                        }
                                    },
                                    // Erreur
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        }
                    },
                    // Erreur
                    new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                        }
                    });
        }
    }

    /**
     * The abort button has two roles. While a delay date is set, updateUI labels it "resume
     * analysis" and this handler restarts protocol triggering. Otherwise it is the cancel button,
     * and it opens the abort choice popup.
     */
    private void onClickAbort(View view) {
        if (connectedPool != null) {
            // An empty delay date means the analysis is not paused; this must match the same test
            // in updateUI so that the label and the action agree.
            if (!connectedPool.getProtocolDelayDate().isEmpty()) {
                showBusy(true);

                JSONObject answersJSON = new JSONObject();
                try {
                    answersJSON.put("id", connectedPool.getRemoteIdentifier());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Resuming sends only the pool id; on success the refetch and updateUI show the
                // new state.
                Networking.Companion.restartWaterChemistryCorrectionProtocolTriggering(
                        answersJSON,
                        // C'est parti
                        new Runnable() {
                            @Override
                            public void run() {
                                NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                                        // C'est fait
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showBusy(false);
                                                updateUI();
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                            }
                                        }
                                );
                            }
                        },
                        // Erreur
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                            }
                        });
            } else {
                // Outside the delay case, updateUI makes abort visible only in its protocol
                // branch, and showAbortPopup relies on that protocol being non-null to read
                // stepIndex.
                showAbortPopup();
            }
        }
    }

    /**
     * Builds a single-choice dialog: cancel now, or suspend for 1 day, 2 days, 1 week or 2 weeks.
     * OK stays disabled until an item is chosen.
     */
    private void showAbortPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.cancel);
        // Captured once as final, so both the list building and the OK handler use the step the
        // user saw, even if the pool updates while the dialog is open.
        final String step = connectedPool.getWaterChemistryCorrectionProtocol().optString("stepIndex");

        List<String> list = new ArrayList<>();
        // The three ask-user steps omit "cancel immediately", so the list has 4 entries there
        // instead of 5.
        if (!(step.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done")
                || step.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done")
                || step.equals("#ask_user_if_correction_should_be_done"))) {
            list.add(getString(R.string.cancelImmediately));
        }
        // Labels combine the suspend string with plural resources, passing the count twice: once
        // to pick the plural form and once as the format argument.
        list.add(getString(R.string.suspend) + " " + this.getResources().getQuantityString(R.plurals.xDays, 1, 1));
        list.add(getString(R.string.suspend) + " " + this.getResources().getQuantityString(R.plurals.xDays, 2, 2));
        list.add(getString(R.string.suspend) + " " + this.getResources().getQuantityString(R.plurals.xWeeks, 1, 1));
        list.add(getString(R.string.suspend) + " " + this.getResources().getQuantityString(R.plurals.xWeeks, 2, 2));

        // -1 means no item starts checked. The chosen index is stored as the list view's tag,
        // which is how the OK listener learns the selection.
        builder.setSingleChoiceItems(list.toArray(new String[list.size()]), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = ((AlertDialog) dialog);
                alert.getListView().setTag(new Integer(which));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        // Cancel only closes the dialog; nothing is sent.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The tag is null while nothing has been chosen; OK is disabled until then, and
                // the null check also guards against it.
                Integer which = (Integer) ((AlertDialog) dialog).getListView().getTag();
                if (which != null) {
                    // Without the "cancel immediately" entry, indexes are shifted by one
                    if (step.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done")
                            || step.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done")
                            || step.equals("#ask_user_if_correction_should_be_done")) {
                        // For example, on an ask-user step the list is [1 day, 2 days, 1 week, 2
                        // weeks], so picking position 2 becomes 3, the 1-week suspension in the
                        // full numbering.
                        which += 1;
                    }

                    showBusy(true);
                    JSONObject answersJSON = new JSONObject();

                    try {
                        answersJSON.put("id", connectedPool.getRemoteIdentifier());

                        // In the full numbering, 0 cancels the protocol at once; 1 to 4 suspend it
                        // until a computed date.
                        if (which == 0) {
                            Networking.Companion.cancelCurrentWaterChemistryCorrectionProtocol(answersJSON,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            updateUI();
                                                        }
                                                    },
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        } else {
                            // Offsets are added to the current local time. For example, choice 2
                            // gives the same time of day two days ahead, formatted by
                            // WFBLUtils.getTimeRepresentation into the "date" field.
                            Calendar cal = Calendar.getInstance();
                            switch (which) {
                                case 0:
                                    answersJSON.put("date", JSONObject.NULL);
                                    break;
                                case 1:
                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                    answersJSON.put("date", WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));
                                    break;
                                case 2:
                                    cal.add(Calendar.DAY_OF_YEAR, 2);
                                    answersJSON.put("date", WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));
                                    break;
                                case 3:
                                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                                    answersJSON.put("date", WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));
                                    break;
                                case 4:
                                    cal.add(Calendar.WEEK_OF_YEAR, 2);
                                    answersJSON.put("date", WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));
                                    break;
                            }

                            // The request carries the id plus the suspension date; the success and
                            // error handling match the other actions.
                            Networking.Companion.preventWaterChemistryCorrectionProtocolTriggering(answersJSON,
                                    // C'est parti
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            NetworkingPool.INSTANCE.getConnectedPoolStatus(connectedPool,
                                                    // C'est fait
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showBusy(false);
                                                            updateUI();
                                                        }
                                                    },
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    }
                                            );
                                        }
                                    },
                                    // Erreur
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        // If a put throws here, the trace is printed and no request is sent.
                        e.printStackTrace();
                    }
                }
            }
        });

        // Back presses and outside taps do not close the dialog; the user must press Cancel or OK.
        builder.setCancelable(false);

        // AlertDialog buttons only exist once the dialog is shown, so disabling OK and coloring
        // the buttons must come after this call.
        final AlertDialog dialog = builder.show();

        // disallow OK until they select a radio button
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        // enable OK only while an item is selected
        dialog.getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // This listener reacts to focus-based selection; choices made by touch enable OK
            // through the single-choice listener above.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (position == AdapterView.INVALID_POSITION) {
                    buttonPositive.setEnabled(false);
                } else {
                    buttonPositive.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Both buttons get the primary color, applied after show for the same reason OK is
        // disabled after show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * Opens an email composer addressed to the user's agency, with "order product" plus the
     * product name as subject. The body is a plain-text header of name, email and phone lines,
     * built from the stored user JSON.
     */
    private void sendEmail(String productName) {
        Agency agency = (new User(App.getInstance().getUserJSON())).getAgency();
        JSONObject userJSON = App.getInstance().getUserJSON();
        String header = "";

        String firstName = userJSON.optString("firstName");
        String lastName = userJSON.optString("lastName");
        String name = firstName + " " + lastName;

        String email = userJSON.optString("email");

        String phone = "";
        // optString turns a JSON null into the text "null", so a mobile number is used only when
        // it is neither empty nor that text. Otherwise the other number is used unless it is that
        // text.
        if (!userJSON.optString("mobilePhone").isEmpty() && !userJSON.optString("mobilePhone").equals(JSONObject.NULL.toString())) {
            phone = userJSON.optString("mobilePhone");
        } else if (!userJSON.optString("otherPhone").equals(JSONObject.NULL.toString())) {
            phone = userJSON.optString("otherPhone");
        }

        if (!name.isEmpty()) {
            // Each line has the form "<label> : <value>" followed by a newline, and lines are
            // appended in the order name, email, phone.
            header = header + String.format("%s : %s", getString(R.string.name), name + "\n");
        }

        if (!email.isEmpty()) {
            header = header + String.format("%s : %s", getString(R.string.emailAddress), email + "\n");
        }

        if (!phone.isEmpty()) {
            header = header + String.format("%s : %s", getString(R.string.phone), phone + "\n");
        }

        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the recipient is
        // passed as a one-element EXTRA_EMAIL array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {agency.getEmail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.orderProduct) + " " + productName);
        intent.putExtra(Intent.EXTRA_TEXT, header);
        // resolveActivity returns null when no installed app can handle the intent; in that case
        // the user is shown the agency address to contact directly instead.
        if (intent.resolveActivity(App.getInstance().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showCantSendEmailPopup(agency.getEmail());
        }
    }

    /*
    Popup shown when no app can send the order e-mail
     */
    public void showCantSendEmailPopup(String agencyEmail) {

        // Uses the framework AlertDialog rather than the appcompat one used by the abort popup.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);

        builder.setTitle(getString(R.string.cantSendEmail));
        builder.setMessage(getString(R.string.cantSendEmailDescription) + " " +
                getString(R.string.toOrderYourProductContactX, agencyEmail));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Only the OK button closes this dialog.
        builder.setCancelable(false);

        final android.app.AlertDialog dialog = builder.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary));
    }

    /**
     * After refreshing the list and stopping any timer, exactly one state is chosen, checked in
     * this order: no data, paused, protocol step, water-state problem, all fine. Because paused is
     * checked before the protocol, a paused protocol shows the pause title and the resume button,
     * not the step.
     */
    @Override
    public void updateUI() {
        if (connectedPool != null) {
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.update();
            }
            // Without this cancel, an old timer would keep ticking and overwrite the title chosen
            // below.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            // Until data arrives, both buttons are hidden and only a waiting title is shown.
            if (!connectedPool.isDataAvailable()) {
                String title = this.getString(R.string.waitingForData);
                this.setTitle(title);
                abortButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            } else if (!connectedPool.getProtocolDelayDate().isEmpty()) {
                abortButton.setText(getString(R.string.resumeAnalysis));
                abortButton.setVisibility(View.VISIBLE);
                String title = this.getString(R.string.analysisPausedUntil);
                // The delay date string is parsed by WFBLUtils.getDateMillis and shown on a second
                // line below the "paused until" text.
                title += "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(connectedPool.getProtocolDelayDate()));
                this.setTitle(title);
                doneButton.setVisibility(View.GONE);
            } else if ((connectedPool.getWaterChemistryCorrectionProtocol() != null)) {
                abortButton.setText(getString(R.string.cancel));
                abortButton.setVisibility(View.VISIBLE);

                JSONObject msgJsonObject = connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                if (msgJsonObject != null) {
                    String value = msgJsonObject.optString("value");
                    this.setTitle(value);

                    // Check type of question
                    JSONArray possibleResponses = msgJsonObject.optJSONArray("possibleResponses");
                    if (possibleResponses == null) {
                        possibleResponses = msgJsonObject.optJSONArray("possibleResponsesV2");
                    }

                    // With an array, the answers are list buttons, so done is hidden. A response
                    // of type "cancel" takes over abort's role, so abort is hidden too.
                    if (possibleResponses != null) {
                        // Pas de bouton done
                        doneButton.setVisibility(View.GONE);

                        for (int i=0; i<possibleResponses.length(); i++) {
                            JSONObject possResp = possibleResponses.optJSONObject(i);
                            if (possResp != null && possResp.optString("type").equals("cancel")) {
                                // Pas de bouton annuler
                                abortButton.setVisibility(View.GONE);
                                break;
                            }
                        }
                    } else {
                        JSONObject possibleResponsesV1 = msgJsonObject.optJSONObject("possibleResponses");
                        if (possibleResponsesV1 != null) {
                            // Pas de bouton done
                            doneButton.setVisibility(View.GONE);

                            // In the object form, the keys are answer ids and the values are
                            // labels. On the three ask-user steps, a "no" key opens the abort
                            // popup from the list, so the abort button is hidden.
                            String step = connectedPool.getWaterChemistryCorrectionProtocol().optString("stepIndex");
                            JSONArray names = possibleResponsesV1.names();
                            if (!step.isEmpty() && (step.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done")
                                    || step.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done")
                                    || step.equals("#ask_user_if_correction_should_be_done"))) {
                                for (int i=0; i<names.length(); i++) {
                                    if (names.optString(i).equals("no")) {
                                        // Pas de bouton annuler
                                        abortButton.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // With no responses at all, done becomes an OK button that sends only
                            // the pool id.
                            doneButton.setVisibility(View.VISIBLE);
                            doneButton.setText(getString(R.string.ok));
                        }
                    }
                } else {
                    // Without an actionMessage there is nothing to confirm, so only abort remains
                    // available.
                    doneButton.setVisibility(View.GONE);
                }

                // stepDelay is read as hours and measured from the protocol's "date". For example,
                // date 10:00, stepDelay 2 and now 11:30 give 1,800,000 ms to wait. The countdown
                // starts only when stepDelay is positive and a date is present.
                int stepDelay = connectedPool.getWaterChemistryCorrectionProtocol().optInt("stepDelay", -1);
                String stepDelayDate = connectedPool.getWaterChemistryCorrectionProtocol().optString("date");
                if (stepDelay > 0 && !stepDelayDate.isEmpty()) {
                    final String stepDelayMessage = connectedPool.getWaterChemistryCorrectionProtocol().optString("stepDelayMessage", "");
                    long millisToWaitUntilNextStep = WFBLUtils.getDateMillis(stepDelayDate) + stepDelay*3600*1000 - Calendar.getInstance().getTimeInMillis();

                    // Ticks every 1000 ms, and each tick rewrites the title with the remaining
                    // time.
                    countDownTimer = new CountDownTimer(millisToWaitUntilNextStep, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // getString throws once the fragment is detached, so ticks arriving
                            // after detachment are ignored.
                            if (getContext() != null) {
                                if (!stepDelayMessage.isEmpty()) {
                                    // The server message is used with its placeholder replaced.
                                    // The fallback joins two strings and adds the time after two
                                    // HTML line breaks, which works because the title is rendered
                                    // as HTML.
                                    setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(millisUntilFinished)));
                                } else {
                                    setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(millisUntilFinished));
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (getContext() != null) {
                                if (!stepDelayMessage.isEmpty()) {
                                    setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(0L)));
                                } else {
                                    setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(0L));
                                }
                            }
                        }
                    }.start();

                    // The title is set immediately so the remaining time replaces the
                    // actionMessage title without waiting for the first tick.
                    if (!stepDelayMessage.isEmpty()) {
                        setTitle(stepDelayMessage.replace(PROTOCOL_STEP_DELAY_REPLACEMENT_KEY, WFBLUtils.getTimeRepresentationInSeconds(millisToWaitUntilNextStep)));
                    } else {
                        setTitle(String.format("%s, %s", getString(R.string.ongoingTreatment), getString(R.string.pleaseWait)) + "<br><br>" + WFBLUtils.getTimeRepresentationInSeconds(millisToWaitUntilNextStep));
                    }
                }
            } else if(connectedPool.getWaterState() != null) {
                abortButton.setVisibility(View.GONE);

                JSONObject msgJsonObject = connectedPool.getWaterState().optJSONObject("message");
                if (msgJsonObject != null) {
                    this.setTitle(msgJsonObject.optString("value"));
                }
                doneButton.setText(getString(R.string.problemSolved));
                doneButton.setVisibility(View.VISIBLE);
            } else {
                this.setTitle(getString(R.string.everythingIsFine));
                abortButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * text is inserted into the HTML without escaping, so callers can pass markup such as <br>.
     * The returned empty string is ignored by every caller.
     */
    private String setTitle(String text) {
        String htmlString = String.format("<div style=\"text-align:center; font-family: 'Roboto', sans-serif; font-size: 19px;\">%s</div>", text);

        // Cache and history are cleared before each load, so the view keeps no trace of earlier
        // titles.
        titleWebView.clearCache(true);
        titleWebView.clearHistory();
        // An empty base URL and a null history URL are used; the content is loaded as UTF-8
        // text/html.
        titleWebView.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", null);
        return "";
    }

    /**
     * EventBus delivers the event on the main thread, so updateUI may touch views directly.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        // Paused fragments skip redraws; onResume calls updateUI anyway when they come back.
        if (isResumed) {
            switch (event.type) {
                case ConnectedPoolEvent.CONNECTED_POOL_DID_UPDATE: {
                    // Only updates for this fragment's own pool trigger a redraw.
                    if (connectedPool.equals(event.pool)) {
                        updateUI();
                    }
                } break;
            }
        }
    }

    @Override
    public String getTitle() {
        // Reads the string through the App instance, so no attached context is needed.
        return App.getInstance().getString(R.string.diagnosis);
    }

    @Override
    public int getPositionInActivity() {
        // Fixed position value reported to the host activity.
        return 2;
    }


    //------------------------------------
    //region Classes
    //------------------------------------

    /**
     * Private classes associated to the Recycler View content
     */
    private class AnswersRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        /**
         * The fragment is passed in explicitly, though as an inner class the adapter could also
         * reach it directly.
         */
        ProtocolFragment fragment;
        /**
         * Constructor
         */
        public AnswersRecyclerViewAdapter(ProtocolFragment f) {
            fragment = f;
            // A single section keyed "0" holds every answer button.
            this.addSection(String.valueOf(0), new ProtocolFragment.ButtonsSection(fragment, 0));
        }

        /**
         * A full data-set refresh makes the section recount and rebind from the pool's current
         * protocol JSON.
         */
        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * Static, so it reaches the fragment only through the stored reference and reads connectedPool
     * and mActivity from it on every call.
     */
    static class ButtonsSection extends Section {

        ProtocolFragment fragment;
        int index = 0;
        boolean showErrors = false;

        public ButtonsSection(ProtocolFragment f, int i) {
            super(R.layout.button_listitem);
            fragment = f;
            index = i;
        }

        /**
         * The count is non-zero only when data is available, the sensor is absent or not wintered,
         * and a protocol with an actionMessage exists. It is then the array length, or the number
         * of keys in the object form. For example, {"yes":..,"no":..} gives 2.
         */
        @Override
        public int getContentItemsTotal() {

            if ((fragment.connectedPool != null) && fragment.connectedPool.isDataAvailable() &&
                    ((fragment.connectedPool.getPoolSensor() == null) || !fragment.connectedPool.getPoolSensor().generalData.isWintered())) {
                JSONObject protocol = fragment.connectedPool.getWaterChemistryCorrectionProtocol();
                if (protocol != null) {
                    JSONObject msgJsonObject = fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                    if (msgJsonObject != null) {
                        JSONArray possibleResponses = msgJsonObject.optJSONArray("possibleResponses");
                        if (possibleResponses == null) {
                            possibleResponses = msgJsonObject.optJSONArray("possibleResponsesV2");
                        }

                        if (possibleResponses != null) {
                            return possibleResponses.length();
                        } else {
                            JSONObject possibleResponsesV1 = msgJsonObject.optJSONObject("possibleResponses");
                            if (possibleResponsesV1 != null) {
                                return possibleResponsesV1.length();
                            }
                        }
                    }
                }
            }

            // Any missing piece gives no buttons, which also keeps onBindItemViewHolder from
            // running without a pool or protocol.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new ButtonsSection.AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AnswersViewHolder h = (AnswersViewHolder)holder;

            // The protocol is re-read on every bind, so buttons always reflect the latest pool
            // data after update().
            final JSONObject protocol = fragment.connectedPool.getWaterChemistryCorrectionProtocol();
            if (protocol != null) {
                final JSONObject msgJsonObject = fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage");
                if (msgJsonObject != null) {
                    // Check type of question
                    JSONArray possibleResponses = msgJsonObject.optJSONArray("possibleResponses");
                    if (possibleResponses == null) {
                        possibleResponses = msgJsonObject.optJSONArray("possibleResponsesV2");
                    }

                    if (possibleResponses != null) {
                        // The position indexes straight into the response array. Entries that are
                        // not objects or that have an empty id get no text, listener or colors
                        // here.
                        final JSONObject response = possibleResponses.optJSONObject(position);
                        if (response != null) {
                            if (!response.optString("id").isEmpty()) {
                                h.button.setVisibility(View.VISIBLE);
                                String textForButton = response.optString("text", "");
                                h.button.setText(textForButton);

                                h.button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String type = response.optString("type");
                                        // On the shock-treatment and high-chlorine steps, a cancel
                                        // response is sent to the server as an ordinary answer. On
                                        // every other step it opens the abort popup instead.
                                        if (type.equals("cancel")) {
                                            String step = fragment.connectedPool.getWaterChemistryCorrectionProtocol().optString("stepIndex");
                                            if (step.equals("#water_is_under_shock_treatment") || step.equals("#warn_user_chlorine_rate_is_high_salt") ||
                                                    step.equals("#warn_user_chlorine_rate_is_high_chlorine")) {
                                                fragment.showBusy(true);
                                                JSONObject answersJSON = new JSONObject();

                                                try {
                                                    answersJSON.put("id", fragment.connectedPool.getRemoteIdentifier());
                                                    answersJSON.put("humanResponseToQuestion", response.optString("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                fragment.answerToProtocol(answersJSON);
                                            } else {
                                                fragment.showAbortPopup();
                                            }
                                        } else if (type.equals("link")) {
                                            // If the stored user has both an email and a non-empty
                                            // token in its nested object, the link is wrapped in a
                                            // sign-in URL. The email, token and original link are
                                            // URL-encoded as query parameters, with the original
                                            // link passed as followUrl.
                                            String link = response.optString("url");
                                            JSONObject userJSON = App.getInstance().getUserJSON();

                                            if (userJSON.length() > 0) {
                                                String email = userJSON.optString("email", "");
                                                JSONObject waterAir = userJSON.optJSONObject("waterair");
                                                if (waterAir != null) {
                                                    String sig = waterAir.optString("token", "");
                                                    if (!email.isEmpty() && !sig.isEmpty()) {
                                                        link = "https://login.waterair.com/sigLogin?email=" + Uri.encode(email) +"&sig=" + Uri.encode(sig) + "&followUrl=" + Uri.encode(link);
                                                    }
                                                }
                                            }

                                            // optString never returns null, so in practice this
                                            // skips only empty URLs; anything else is opened with
                                            // ACTION_VIEW.
                                            if ((link != null) && !link.isEmpty()) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                fragment.startActivity(intent);
                                            }
                                        } else if (type.equals("mail")) {
                                            // The product name comes from the actionMessage, not
                                            // from the response, and becomes part of the email
                                            // subject.
                                            String product = msgJsonObject.optString("product");
                                            fragment.sendEmail(product);
                                        } else {
                                            // Any other type counts as an answer: the response id
                                            // is sent as humanResponseToQuestion through the
                                            // normal protocol path.
                                            fragment.showBusy(true);
                                            JSONObject answersJSON = new JSONObject();

                                            try {
                                                answersJSON.put("id", fragment.connectedPool.getRemoteIdentifier());
                                                answersJSON.put("humanResponseToQuestion", response.optString("id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            fragment.answerToProtocol(answersJSON);
                                        }
                                    }
                                });

                                // Color strings must be accepted by Color.parseColor, such as
                                // #RRGGBB, or it throws IllegalArgumentException. An empty value
                                // falls back to the yellow resources.
                                String backgroundColorString = response.optString("backgroundColor", "");

                                GradientDrawable normalButton = new GradientDrawable();
                                normalButton.setShape(GradientDrawable.RECTANGLE);
                                normalButton.setCornerRadius(Utilitaires.convertDpToPixel(5, fragment.mActivity));
                                if (backgroundColorString.isEmpty()) {
                                    normalButton.setColor(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow));
                                } else {
                                    normalButton.setColor(Color.parseColor(backgroundColorString));
                                }

                                GradientDrawable clickedButton = new GradientDrawable();
                                clickedButton.setShape(GradientDrawable.RECTANGLE);
                                clickedButton.setCornerRadius(Utilitaires.convertDpToPixel(5, fragment.mActivity));
                                if (backgroundColorString.isEmpty()) {
                                    clickedButton.setColor(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow_clicked));
                                } else {
                                    int color = Color.parseColor(backgroundColorString);
                                    // The pressed shade keeps the alpha and takes 48 from each
                                    // channel, clamped at 0. For example, #3080FF becomes R 0, G
                                    // 80, B 207.
                                    clickedButton.setColor(Color.argb(Color.alpha(color),
                                            Math.max(0,Color.red(color)-48),
                                            Math.max(0,Color.green(color)-48),
                                            Math.max(0,Color.blue(color)-48)));
                                }

                                // StateListDrawable uses the first state set that matches.
                                // Disabled and pressed both take the darker shape, and the empty
                                // set matches everything, so it must be added last.
                                StateListDrawable drawableBackground = new StateListDrawable();
                                drawableBackground.addState(new int[]{-android.R.attr.state_enabled}, clickedButton);
                                drawableBackground.addState(new int[]{android.R.attr.state_pressed}, clickedButton);
                                drawableBackground.addState(new int[]{}, normalButton);

                                h.button.setBackground(drawableBackground);

                                // Text defaults to white; a "color" value overrides it with the
                                // same parseColor rule.
                                String textColorString = response.optString("color", "");
                                if (textColorString.isEmpty()) {
                                    h.button.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
                                } else {
                                    h.button.setTextColor(Color.parseColor(textColorString));
                                }
                            }
                        }
                    } else {
                        // The object form has no per-response colors, so every button uses a fixed
                        // selector and white text.
                        h.button.setBackground(ContextCompat.getDrawable(fragment.mActivity, R.drawable.login_button_selector));
                        h.button.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));

                        JSONObject possibleResponsesV1 = msgJsonObject.optJSONObject("possibleResponses");
                        if (possibleResponsesV1 != null) {
                            final JSONArray names = possibleResponsesV1.names();
                            if (names != null) {
                                h.button.setVisibility(View.VISIBLE);
                                // The position indexes into the object's key list, and the label
                                // shown is the value stored under that key.
                                h.button.setText(possibleResponsesV1.optString(names.optString(position)));
                                h.button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String step = protocol.optString("stepIndex");

                                        // Position and names are captured, so the click resolves
                                        // the same key that was bound. "no" on an ask-user step
                                        // opens the abort popup; any other key is sent as the
                                        // answer.
                                        if (names.optString(position).equals("no") && !step.isEmpty() && (step.equals("#ask_user_if_correction_protocol_to_reduce_ph_should_be_done")
                                                || step.equals("#ask_user_if_correction_protocol_to_increase_ph_should_be_done")
                                                || step.equals("#ask_user_if_correction_should_be_done"))) {
                                            fragment.showAbortPopup();
                                        } else {
                                            fragment.showBusy(true);
                                            JSONObject answersJSON = new JSONObject();

                                            try {
                                                answersJSON.put("id", fragment.connectedPool.getRemoteIdentifier());
                                                answersJSON.put("humanResponseToQuestion", names.optString(position));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            fragment.answerToProtocol(answersJSON);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        /**
         * Every item uses the same button layout, so one view type suffices.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Caches the button found in each recycled item view, so binding does not search the view
         * again.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private final Button button;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.button);
            }
        }
    }

    //endregion
}
