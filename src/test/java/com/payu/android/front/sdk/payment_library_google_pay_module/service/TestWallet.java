package com.payu.android.front.sdk.payment_library_google_pay_module.service;

/** Test-only switch of the PayU stand-in's wallet: paid, or back to the unpaid one. */
public final class TestWallet {

    private static final GooglePayService.Wallet UNPAID = GooglePayService.sWallet;

    private TestWallet() {
    }

    public static void setPaid(boolean paid) {
        GooglePayService.sWallet = paid ? () -> true : UNPAID;
    }
}
