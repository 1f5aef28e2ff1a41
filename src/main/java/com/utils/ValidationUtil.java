/*
 * Checks the driver profile kept in preferences, through the held GeneralFunctions, for the bank
 * fields the app needs.
 */
package com.utils;

import com.general.files.GeneralFunctions;

public class ValidationUtil {

    GeneralFunctions generalFunc;

    public ValidationUtil(GeneralFunctions generalFunc) {
        this.generalFunc = generalFunc;
    }

    /**
     * Lets a caller replace the helper, for example with one bound to another context.
     */
    public void setGeneralFunctions(GeneralFunctions generalFunc) {
        this.generalFunc = generalFunc;
    }

    /** True when the stored driver profile holds all four bank fields. */
    public boolean isBankDetailsSet() {
        // A missing profile reads as "", so every lookup below yields "" and the method returns
        // false.
        String profile = generalFunc.retrieveValue("User_Profile");
        for (String key : new String[]{"vBankAccountHolderName", "vAccountNumber", "vRoutingNumber", "vBankName"}) {
            // An absent key and an explicit JSON null both read as "" and fail the check, but a
            // value of " " is not "" and passes it.
            if (generalFunc.getJsonValue(key, profile).equals("")) {
                return false;
            }
        }
        return true;
    }
}
