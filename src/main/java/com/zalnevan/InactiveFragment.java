/*
 * Shows a driver's account activation progress as a vertical list and lets the driver check the
 * status again or open the screens that finish registration. Each onResume, and each press of the
 * check-status button, asks the server for the driver's state. The reply sets the completion
 * flags, rebuilds the list and either restarts the app or reports that the account is still
 * incomplete. The statusCheckRequested flag is shared by the button, the response handler, the
 * dialog and onResume. It decides whether a complete account restarts the app at once or first
 * shows a confirmation dialog. The row tap handler uses totalVehicles and the stored profile's app
 * type to choose which activity to start.
 */
package com.zalnevan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.adapter.files.InactiveRecycleAdapter;
import com.dornezo.driver.AddVehicleActivity;
import com.dornezo.driver.ListOfDocumentActivity;
import com.dornezo.driver.MainActivity;
import com.dornezo.driver.ManageVehiclesActivity;
import com.dornezo.driver.R;
import com.dornezo.driver.UploadDocTypeWiseActivity;
import com.general.files.ExecuteWebServerUrl;
import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.general.files.StartActProcess;
import com.utils.Consts;
import com.utils.Utils;
import com.view.GenerateAlertBox;
import com.view.MButton;
import com.view.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class InactiveFragment extends Fragment implements InactiveRecycleAdapter.OnItemClickList {

    /**
     * Rows for the adapter, each keyed by title, msg, btn, line and state; state holds "true" or
     * "false" as text.
     */
    ArrayList<HashMap<String, String>> statusItems;
    InactiveRecycleAdapter statusAdapter;

    GeneralFunctions generalFunctions;

    private RecyclerView statusRecyclerView;

    /**
     * These flags mirror the last successful server reply and start false until the first reply
     * arrives.
     */
    boolean documentsCompleted = false;
    boolean vehiclesCompleted = false;
    boolean driverActivated = false;
    /**
     * When it is above 0, vehicle taps open the manage screen; at 0 they open the add screen.
     */
    public int totalVehicles = 0;
    boolean manageTimeAvailable = false;
    View contentView;

    MainActivity mainActivity;

    ProgressBar loadingBar;
    View contentArea;
    /**
     * Generated at runtime and set on checkStatusButton, so the click listener can tell the button
     * apart by id.
     */
    int buttonViewId;
    MButton checkStatusButton;

    String userProfileJson = "";
    String appType = "";

    /**
     * True from a check-status press until a reply that does not restart the app, so onResume does
     * not start a second request meanwhile.
     */
    boolean statusCheckRequested = false;

    /**
     * Builds a new list and a new adapter on every call, so the rows always match the current
     * flags. Row 0 is fixed as done. Row 1 offers an upload button until documentsCompleted is
     * true, then becomes a done row with an empty button label.
     */
    private void setData() {

        statusItems = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        map.put("title", generalFunctions.retrieveLangLBl("Registration Successful", "LBL_REGISTRATION_SUCCESS"));
        map.put("msg", "");
        map.put("btn", "");
        map.put("line", "start");
        map.put("state", "true");
        statusItems.add(map);

        HashMap<String, String> uploadDocmap = new HashMap<>();
        if (!documentsCompleted) {
            uploadDocmap.put("title", generalFunctions.retrieveLangLBl("Upload your documents", "LBL_UPLOAD_YOUR_DOCS"));
            uploadDocmap.put("msg", "We need to verify your documents and vehicles details to activate your account");
            uploadDocmap.put("btn", generalFunctions.retrieveLangLBl("Upload Document", "LBL_UPLOAD_DOC"));
            uploadDocmap.put("line", "end");
            uploadDocmap.put("state", "" + documentsCompleted);
        } else {
            uploadDocmap.put("title", generalFunctions.retrieveLangLBl("Upload your Documents Successful", "LBL_UPLOADDOC_SUCCESS"));
            uploadDocmap.put("msg", "");
            uploadDocmap.put("btn", "");
            uploadDocmap.put("line", "end");
            uploadDocmap.put("state", "" + documentsCompleted);
        }

        statusItems.add(uploadDocmap);

        // Registering this fragment after setAdapter routes row taps to onItemClick.
        statusAdapter = new InactiveRecycleAdapter(mainActivity.getActContext(), statusItems, mainActivity.generalFunc);
        statusRecyclerView.setAdapter(statusAdapter);
        statusAdapter.setOnItemClickList(this);

    }

    /**
     * Hides the content behind the progress bar until the reply arrives; the listener restores
     * both views on every outcome. It depends on the views found in onCreateView, so it must not
     * run before that.
     */
    public void getDriverStateDetails() {
        loadingBar.setVisibility(View.VISIBLE);
        contentArea.setVisibility(View.GONE);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "getDriverStates");
        parameters.put("iDriverId", generalFunctions.getMemberId());
        parameters.put("UserType", Utils.app_type);

        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(mainActivity.getActContext(), parameters);
        exeWebServer.setLoaderConfig(mainActivity.getActContext(), false, generalFunctions);
        exeWebServer.setDataResponseListener(responseString -> {
            loadingBar.setVisibility(View.GONE);
            contentArea.setVisibility(View.VISIBLE);
            // A null or empty reply changes no flags and leaves the list as it was; it only ends
            // any pending button check.
            if (responseString != null && !responseString.equals("")) {
                // When the reply is not marked as data available, its message is shown through
                // retrieveLangLBl, as a label key.
                boolean isDataAvail = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);
                if (isDataAvail) {
                    if (generalFunctions.getJsonValue("IS_DOCUMENT_PROCESS_COMPLETED", responseString).equalsIgnoreCase("yes")) {
                        documentsCompleted = true;
                    } else {
                        documentsCompleted = false;
                    }

                    if (generalFunctions.getJsonValue("IS_VEHICLE_PROCESS_COMPLETED", responseString).equalsIgnoreCase("yes")) {
                        vehiclesCompleted = true;
                    } else {
                        vehiclesCompleted = false;
                    }

                    if (generalFunctions.getJsonValue("IS_DRIVER_STATE_ACTIVATED", responseString).equalsIgnoreCase("yes")) {
                        driverActivated = true;
                    } else {
                        driverActivated = false;
                    }

                    if (generalFunctions.getJsonValue("IS_DRIVER_MANAGE_TIME_AVAILABLE", responseString).equalsIgnoreCase("yes")) {
                        manageTimeAvailable = true;
                    } else {
                        manageTimeAvailable = false;
                    }
                    totalVehicles = GeneralFunctions.parseIntegerValue(0, generalFunctions.getJsonValue("TotalVehicles", responseString));

                    // UberX also needs manage-time availability. For example, docs, vehicles and
                    // activation all "yes" with manage time "no" falls through to the incomplete
                    // path for UberX, but counts as complete for other app types.
                    if (appType.equalsIgnoreCase("UberX")) {
                        if (documentsCompleted && vehiclesCompleted && driverActivated && manageTimeAvailable) {
                            setData();
                            // A check started from onResume restarts at once. A button press first
                            // shows the completion dialog, and statusCheckRequested stays true so
                            // onResume does not fetch again while the dialog is open.
                            if (!statusCheckRequested) {
                                MyApp.getInstance().restartWithGetDataApp();
                            } else {
                                handleDailog();
                            }
                            // Returning skips the incomplete message and the second setData below.
                            return;
                        }
                    } else {
                        if (documentsCompleted && vehiclesCompleted && driverActivated) {
                            setData();
                            if (!statusCheckRequested) {
                                MyApp.getInstance().restartWithGetDataApp();
                            } else {
                                handleDailog();
                            }
                            return;
                        }
                    }

                    // The incomplete message is shown only after a button press. Clearing the flag
                    // lets later onResume calls fetch again.
                    if (statusCheckRequested) {
                        generalFunctions.showGeneralMessage("", generalFunctions.retrieveLangLBl("", "LBL_DRIVER_STATUS_INCOMPLETE"));
                        statusCheckRequested = false;
                    }
                    setData();
                } else {
                    generalFunctions.showGeneralMessage("", generalFunctions.retrieveLangLBl("", generalFunctions.getJsonValue(Utils.message_str, responseString)));
                    statusCheckRequested = false;
                }
            } else {
                statusCheckRequested = false;
            }
        });
        exeWebServer.execute();

    }

    /**
     * The alert cannot be cancelled, so the only way out is its button, which restarts the app.
     */
    public void handleDailog() {
        final GenerateAlertBox generateAlert = new GenerateAlertBox(getActivity());
        generateAlert.setCancelable(false);
        generateAlert.setContentMessage("", generalFunctions.retrieveLangLBl("", "LBL_DRIVER_STATUS_COMPLETE"));
        generateAlert.setBtnClickList(btn_id -> {
            generateAlert.closeAlertBox();
            MyApp.getInstance().restartWithGetDataApp();
        });
        generateAlert.setNegativeBtn(generalFunctions.retrieveLangLBl("", "LBL_BTN_OK_TXT"));
        generateAlert.showAlertBox();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_inactive, container, false);
        // The cast requires the host to be MainActivity; its generalFunc is reused for labels,
        // stored values and the request.
        mainActivity = (MainActivity) getActivity();
        generalFunctions = mainActivity.generalFunc;
        statusRecyclerView = contentView.findViewById(R.id.inActiveRecyclerView);
        loadingBar = contentView.findViewById(R.id.loadingBar);
        contentArea = contentView.findViewById(R.id.contentArea);
        // The button is the child view of the ripple layout with id btn_type2.
        checkStatusButton = (MButton) ((MaterialRippleLayout) contentView.findViewById(R.id.btn_type2)).getChildView();

        statusRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        statusRecyclerView.setHasFixedSize(true);

        // The app type comes from the stored profile JSON. It is read once here and drives the
        // completion rule and the tap routing.
        userProfileJson = generalFunctions.retrieveValue("User_Profile");
        appType = generalFunctions.getJsonValue("APP_TYPE", userProfileJson);

        buttonViewId = Utils.generateViewId();
        checkStatusButton.setId(buttonViewId);
        checkStatusButton.setText(generalFunctions.retrieveLangLBl("", "LBL_CHECK_ACC_STATUS"));
        checkStatusButton.setOnClickListener(new setOnClickList());

        return contentView;
    }

    @Override
    public void onItemClick(int position) {
        Utils.hideKeyboard(getActivity());
        if (position == 1) {
            Bundle bn = new Bundle();
            bn.putString("PAGE_TYPE", "Driver");
            bn.putString("doc_file", "");
            bn.putString("iDriverVehicleId", "");
            bn.putInt("totalVehicles", totalVehicles);
            bn.putString("apptype", appType);
            bn.putInt("totalVehicles", totalVehicles);

            // UberX, or Ride-Delivery-UberX with eShowVehicles "No", sends the stored parent
            // category id with the document list. With eShowVehicles "Yes", it also sets
            // isUploadDocWiseActivity.
            if (appType.equals("UberX") || (appType.equalsIgnoreCase("Ride-Delivery-UberX") && generalFunctions.getJsonValue("eShowVehicles", userProfileJson).equalsIgnoreCase("No"))) {
                bn.putString("UBERX_PARENT_CAT_ID", generalFunctions.getJsonValue("UBERX_PARENT_CAT_ID", userProfileJson));
            } else if (appType.equalsIgnoreCase("Ride-Delivery-UberX") && generalFunctions.getJsonValue("eShowVehicles", userProfileJson).equalsIgnoreCase("Yes")) {
                bn.putString("UBERX_PARENT_CAT_ID", !appType.equalsIgnoreCase("Ride-Delivery") ? generalFunctions.getJsonValue("UBERX_PARENT_CAT_ID", userProfileJson) : "");
                bn.putBoolean("isUploadDocWiseActivity", true);
            }

            (new StartActProcess(mainActivity.getActContext())).startActWithData(ListOfDocumentActivity.class, bn);
        } else if (position == 2) {
            Bundle bnd = new Bundle();
            // Deliver-only mode skips the app type checks and picks a vehicle screen from
            // totalVehicles alone.
            if (generalFunctions.isDeliverOnlyEnabled()) {
                if (totalVehicles > 0) {
                    (new StartActProcess(getActivity())).startActWithData(ManageVehiclesActivity.class, bnd);
                } else {
                    (new StartActProcess(getActivity())).startActWithData(AddVehicleActivity.class, bnd);
                }
                return;
            }
            // Opens the type-wise upload screen only for Ride-Delivery-UberX with eShowVehicles
            // "Yes". The UberX cases here only fill the bundle and start no activity.
            if (appType.equals("UberX") || (appType.equalsIgnoreCase("Ride-Delivery-UberX") && generalFunctions.getJsonValue("eShowVehicles", userProfileJson).equalsIgnoreCase("No"))) {
                bnd.putString("UBERX_PARENT_CAT_ID", generalFunctions.getJsonValue("UBERX_PARENT_CAT_ID", userProfileJson));
            } else if (appType.equalsIgnoreCase("Ride-Delivery-UberX") && generalFunctions.getJsonValue("eShowVehicles", userProfileJson).equalsIgnoreCase("Yes")) {
                bnd.putString("apptype", appType);
                bnd.putString("selView", "vehicle");
                bnd.putInt("totalVehicles", totalVehicles);
                bnd.putString("UBERX_PARENT_CAT_ID", !appType.equalsIgnoreCase("Ride-Delivery") ? generalFunctions.getJsonValue("UBERX_PARENT_CAT_ID", userProfileJson) : "");

                (new StartActProcess(mainActivity.getActContext())).startActWithData(UploadDocTypeWiseActivity.class, bnd);
            } else {
                // Other app types pick the vehicle screen by count: for example, totalVehicles 2
                // opens ManageVehiclesActivity and 0 opens AddVehicleActivity.
                if (totalVehicles > 0) {
                    (new StartActProcess(getActivity())).startActWithData(ManageVehiclesActivity.class, bnd);
                } else {
                    (new StartActProcess(getActivity())).startActWithData(AddVehicleActivity.class, bnd);
                }
            }
        } else if (position == 3) {
            // The link opens in whatever app handles ACTION_VIEW. requireNonNull throws if the
            // fragment is no longer attached.
            Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.BACKGROUND_CHECK_LINK)));
        }
    }

    /**
     * Used as the listener for checkStatusButton, set in onCreateView.
     */
    public class setOnClickList implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int clickedId = view.getId();
            // Setting the flag before the request tells the response handler to show the dialog or
            // incomplete message instead of restarting silently.
            if (clickedId == buttonViewId) {
                statusCheckRequested = true;
                getDriverStateDetails();
            }
        }
    }

    /**
     * Returning from the upload or vehicle screens lands here, so the status refreshes without a
     * button press.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skipped while a button check is in flight or its completion dialog is waiting, to avoid
        // a second request.
        if (!statusCheckRequested) {
            getDriverStateDetails();
        }
    }
}
