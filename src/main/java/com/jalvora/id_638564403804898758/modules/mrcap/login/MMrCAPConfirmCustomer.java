package com.jalvora.id_638564403804898758.modules.mrcap.login;

/**
 * Account-number screen of the login flow (opened from MMrCapInfoStart): the MMrCapRegister
 * screen, which posts the number to mrcap_verify_url and on success stores the registered flag and
 * shows WelcomeFragment.
 */
public class MMrCAPConfirmCustomer extends MMrCapRegister {

    /**
     * A new instance on every call. The screen takes no arguments.
     */
    public static MMrCAPConfirmCustomer newInstance() {
        return new MMrCAPConfirmCustomer();
    }
}
