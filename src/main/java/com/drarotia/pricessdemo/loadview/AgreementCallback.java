/*
 * Reports, as one boolean, whether the user agreed.
 */
package com.drarotia.pricessdemo.loadview;

public interface AgreementCallback {
    void onResult(boolean isAgree);
}
