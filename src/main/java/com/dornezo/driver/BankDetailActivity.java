/*
 * Lets a driver view and edit their bank account details (holder name, account number, routing
 * number, bank name). onCreate binds the views, fills in labels, then calls submitBankDetails with
 * empty values and eDisplay "Yes" to load the saved details into the boxes. Pressing submit runs
 * checkData, which marks every empty box and, only when all four are filled, sends them with
 * eDisplay "No" through the same method, which then shows a confirmation dialog. Leaving by back
 * is allowed only when ValidationUtil reports bank details as set; otherwise a toast is shown.
 */
package com.dornezo.driver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.general.files.ExecuteWebServerUrl;
import com.general.files.GeneralFunctions;
import com.general.files.MyApp;
import com.utils.Utils;
import com.utils.ValidationUtil;
import com.view.GenerateAlertBox;
import com.view.MButton;
import com.view.MTextView;
import com.view.MaterialRippleLayout;
import com.view.editBox.MaterialEditText;

import java.util.HashMap;

import org.json.JSONObject;

public class BankDetailActivity extends AppCompatActivity {

    GeneralFunctions generalFunctions;

    MTextView titleLabel;
    ImageView backImageView;

    MButton submitButton;

    View loadingBar;
    View contentArea;

    MaterialEditText accountHolderBox;
    MaterialEditText accountNumberBox;
    MaterialEditText routingNumberBox;
    MaterialEditText bankNameBox;

    private ValidationUtil validationUtil;

    /**
     * Empty until setData fills them from language labels, so checkData must not run before
     * onCreate has called setData.
     */
    String requiredErrorMessage = "";
    String emailErrorMessage = "";

    private void checkData(){
        boolean accountHolderBool = false;
        boolean accountNumberBool = false;
        boolean routingNumberBool = false;
        boolean bankNameBool = false;

        // Each box is checked on its own statement, with no short-circuit between them, so every
        // empty box gets its error at once rather than only the first one found.
        accountNumberBool = Utils.checkText(accountNumberBox) ? true : Utils.setErrorFields(accountNumberBox, requiredErrorMessage);
        accountHolderBool = Utils.checkText(accountHolderBox) ? true : Utils.setErrorFields(accountHolderBox, requiredErrorMessage);
        routingNumberBool = Utils.checkText(routingNumberBox) ? true : Utils.setErrorFields(routingNumberBox, requiredErrorMessage);
        bankNameBool = Utils.checkText(bankNameBox) ? true : Utils.setErrorFields(bankNameBox, requiredErrorMessage);

        if (accountNumberBool && accountHolderBool && routingNumberBool && bankNameBool) {
            String accountName = Utils.getText(accountHolderBox);
            String accountNumber = Utils.getText(accountNumberBox);
            String routingNumber = Utils.getText(routingNumberBox);
            String bankName = Utils.getText(bankNameBox);

            // isBtnPressed true makes a successful response show the update dialog; eDisplay "No"
            // keeps the content visible during the request.
            submitBankDetails(accountName,accountNumber,routingNumber,bankName,"No",true);
        }
    }
    private void setData() {
        titleLabel.setText(generalFunctions.retrieveLangLBl("", "LBL_BANK_DETAILS_TXT"));
        submitButton.setText(generalFunctions.retrieveLangLBl("", "LBL_BTN_SUBMIT_TXT"));
        accountHolderBox.setBothText( generalFunctions.retrieveLangLBl("", "LBL_PROFILE_BANK_HOLDER_TXT"));
        accountNumberBox.setBothText( generalFunctions.retrieveLangLBl("", "LBL_ACCOUNT_NUMBER"));
        routingNumberBox.setBothText( generalFunctions.retrieveLangLBl("", "LBL_ROUTING_NUMBER"));
        bankNameBox.setBothText( generalFunctions.retrieveLangLBl("", "LBL_BANK_NAME"));

        requiredErrorMessage = generalFunctions.retrieveLangLBl("", "LBL_FEILD_REQUIRD_ERROR_TXT");
        emailErrorMessage = generalFunctions.retrieveLangLBl("", "LBL_FEILD_EMAIL_ERROR_TXT");
    }

    @Override
    public void onBackPressed() {
        // Refreshes the validator's GeneralFunctions before asking, so the check uses the instance
        // MyApp currently returns.
        validationUtil.setGeneralFunctions(MyApp.getInstance().getGeneralFun(getActContext()));
        boolean isBankDetailSet = validationUtil.isBankDetailsSet();
        if (isBankDetailSet) {
            super.onBackPressed();
        } else {
            showBankDetailsToast();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bank_detail);
        generalFunctions = MyApp.getInstance().getGeneralFun(getActContext());
        validationUtil = new ValidationUtil(generalFunctions);

        submitButton = (MButton) ((MaterialRippleLayout) findViewById(R.id.submitBtn)).getChildView();

        // A "mandatory" extra shows the reminder toast one second after creation, independent of
        // the initial fetch.
        if (getIntent().getBooleanExtra("mandatory", false)) {
            new Handler().postDelayed(() -> showBankDetailsToast(), 1000);
        }

        titleLabel = findViewById(R.id.titleTxt);
        backImageView = findViewById(R.id.backImgView);

        loadingBar = findViewById(R.id.loadingBar);
        contentArea = findViewById(R.id.contentArea);

        accountHolderBox = findViewById(R.id.vBankAccountHolderNameBox);
        accountNumberBox = findViewById(R.id.vAccountNumberBox);
        routingNumberBox = findViewById(R.id.vRoutingNumberBox);
        bankNameBox = findViewById(R.id.vBankName);

        setData();

        // Gives the submit button a generated id so the shared listener can tell it apart from
        // backImgView by id alone.
        submitButton.setId(Utils.generateViewId());
        submitButton.setOnClickListener(new setOnClickList());

        backImageView.setOnClickListener(new setOnClickList());

        // Initial load: empty fields, eDisplay "Yes" and isBtnPressed false, so the content is
        // hidden behind the loading bar and no dialog appears afterwards.
        submitBankDetails("","","","","Yes",false);
    }

    private void showBankDetailsToast() {
        Toast.makeText(this, getString(R.string.message_bank_details), Toast.LENGTH_LONG).show();
    }

    public Context getActContext() {
        return BankDetailActivity.this;
    }

    /**
     * Routes clicks by view id: the submit button validates and submits, and the back image goes
     * through onBackPressed, so it gets the same bank-details check as the hardware back key.
     */
    public class setOnClickList implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int clickedId = v.getId();
            if(clickedId ==submitButton.getId()){
                checkData();

            }else if(clickedId ==R.id.backImgView){
                onBackPressed();
            }

        }
    }


    private void submitBankDetails(String accountHolder,String accountNumber,String routingNumber, String bankName,String eDisplay,boolean isBtnPressed){

        // Only the startup fetch passes "Yes", so only it swaps the content area for the loading
        // bar.
        if(eDisplay.equalsIgnoreCase("Yes")){
            contentArea.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("type", "DriverBankDetails");
        parameters.put("iDriverId", generalFunctions.getMemberId());
        parameters.put("userType", Utils.APP_TYPE);
        parameters.put("vBankAccountHolderName", accountHolder);
        parameters.put("vAccountNumber", accountNumber);
        parameters.put("vRoutingNumber", routingNumber);
        parameters.put("vBankName", bankName);
        parameters.put("eDisplay", eDisplay);

        ExecuteWebServerUrl exeWebServer = new ExecuteWebServerUrl(getActContext(), parameters);

        // The loader flag follows the in-layout bar: the startup fetch, with the bar visible,
        // passes false, and a submit, with the bar hidden, passes true.
        if(loadingBar.getVisibility() == View.VISIBLE) {
            exeWebServer.setLoaderConfig(getActContext(), false, generalFunctions);
        } else {
            exeWebServer.setLoaderConfig(getActContext(), true, generalFunctions);
        }

        exeWebServer.setIsDeviceTokenGenerate(true, "vDeviceToken", generalFunctions);

        exeWebServer.setDataResponseListener(responseString -> {

            // A null or empty response shows a general error; a non-empty response whose action
            // check fails changes no fields and shows nothing.
            if(responseString != null && !responseString.equals("")) {

                boolean isstatusTrue = GeneralFunctions.checkDataAvail(Utils.action_str, responseString);
                if(isstatusTrue){
                    JSONObject msgObj = generalFunctions.getJsonObject("message", responseString);

                    // All four values are read from the "message" object of the response.
                    String vBankAccountHolderName = generalFunctions.getJsonValue("vBankAccountHolderName", msgObj.toString());
                    String vAccountNumber = generalFunctions.getJsonValue("vAccountNumber", msgObj.toString());
                    String vRoutingNumber = generalFunctions.getJsonValue("vRoutingNumber",msgObj.toString());
                    String vBankName = generalFunctions.getJsonValue("vBankName", msgObj.toString());

                    // An empty value leaves the box's current text as it is, so missing server
                    // fields do not wipe what is shown.
                    if(!vBankAccountHolderName.equals("")){
                        MaterialEditText vBankAccountHolderNameBox = findViewById(R.id.vBankAccountHolderNameBox);
                        vBankAccountHolderNameBox.setText(vBankAccountHolderName);
                    }
                    if(!vAccountNumber.equals("")){
                        MaterialEditText accountNumberBox = findViewById(R.id.vAccountNumberBox);
                        accountNumberBox.setText(vAccountNumber);
                    }
                    if(!vRoutingNumber.equals("")){
                        MaterialEditText vRoutingNumberBox = findViewById(R.id.vRoutingNumberBox);
                        vRoutingNumberBox.setText(vRoutingNumber);
                    }
                    if(!vBankName.equals("")){
                        MaterialEditText bankNameBox = findViewById(R.id.vBankName);
                        bankNameBox.setText(vBankName);
                    }

                    // After the startup fetch this is false, so only a submit shows the dialog.
                    if(isBtnPressed){
                        GenerateAlertBox alertBox = new GenerateAlertBox(getActContext());
                        alertBox.setContentMessage("", generalFunctions.retrieveLangLBl("", "LBL_BANK_DETAILS_UPDATED"));
                        alertBox.setPositiveBtn(generalFunctions.retrieveLangLBl("","LBL_BTN_OK_GENERAL"));

                        alertBox.setBtnClickList(btn_id -> {
                            if (btn_id == 1) {
                               // Calls the superclass back handling directly, so this exit skips
                               // the bank-details check in this class's onBackPressed.
                               super.onBackPressed();
                            }
                        });
                        alertBox.showAlertBox();
                    }
                }

            } else {
                generalFunctions.showError();
            }

            // Runs for every response, success or not, so the loading bar never stays up after a
            // reply.
            contentArea.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        });

        exeWebServer.execute();
    }
}
