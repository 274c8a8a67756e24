package com.payu.android.front.sdk.payment_library_google_pay_module.builder;

import com.payu.android.front.sdk.payment_library_google_pay_module.model.Currency;

/**
 * Stand-in of the PayU Google Pay module (com.payu.android.front.sdk, not served by any registry).
 * The amount to pay: a currency and a total price in the currency's smallest unit.
 */
public class Cart {

    private final Currency mCurrency;
    private final int mTotalPrice;

    private Cart(Currency currency, int totalPrice) {
        mCurrency = currency;
        mTotalPrice = totalPrice;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public int getTotalPrice() {
        return mTotalPrice;
    }

    public static class Builder {

        private Currency mCurrency;
        private int mTotalPrice;

        public Builder withCurrency(Currency currency) {
            mCurrency = currency;
            return this;
        }

        public Builder withTotalPrice(int totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return new Cart(mCurrency, mTotalPrice);
        }
    }
}
