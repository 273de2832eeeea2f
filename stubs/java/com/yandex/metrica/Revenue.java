package com.yandex.metrica;

import java.util.Currency;

/**
 * Stand-in for the Yandex Metrica SDK's Revenue (com.yandex.android:mobmetricalib), with only the
 * members that the hybrid app calls. The served SDK can't report without an API key of Yandex's
 * service, which the app never sets.
 */
public class Revenue {
    public final long priceMicros;
    public final Currency currency;
    public String productID;
    public Integer quantity;
    public Receipt receipt;
    public String payload;

    private Revenue(long priceMicros, Currency currency) {
        this.priceMicros = priceMicros;
        this.currency = currency;
    }

    public static Builder newBuilderWithMicros(long priceMicros, Currency currency) {
        return new Builder(new Revenue(priceMicros, currency));
    }

    @Override
    public String toString() {
        return priceMicros + " " + currency + " " + productID + " x" + quantity + " " + receipt + " " + payload;
    }

    public static class Builder {
        private final Revenue revenue;

        Builder(Revenue revenue) {
            this.revenue = revenue;
        }

        public Builder withProductID(String productID) {
            revenue.productID = productID;
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            revenue.quantity = quantity;
            return this;
        }

        public Builder withReceipt(Receipt receipt) {
            revenue.receipt = receipt;
            return this;
        }

        public Builder withPayload(String payload) {
            revenue.payload = payload;
            return this;
        }

        public Revenue build() {
            return revenue;
        }
    }

    public static class Receipt {
        public String data;
        public String signature;

        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return data + " " + signature;
        }

        public static class Builder {
            private final Receipt receipt = new Receipt();

            public Builder withData(String data) {
                receipt.data = data;
                return this;
            }

            public Builder withSignature(String signature) {
                receipt.signature = signature;
                return this;
            }

            public Receipt build() {
                return receipt;
            }
        }
    }
}
