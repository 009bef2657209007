// Stand-in for Google Play Billing (not served here): product details with a fixed price
// ("a()" members keep the obfuscated names the app calls).
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    static final String PRICE = "CHF 12.00";

    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOffers;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        subscriptionOffers = subs ? List.of(new SubscriptionOfferDetails("", "offer-token-" + productId)) : null;
        oneTimeOffer = subs ? null : new OneTimePurchaseOfferDetails();
    }

    /** The product id. */
    public String a() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerTag;
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        SubscriptionOfferDetails(String offerTag, String offerToken) {
            this.offerTag = offerTag;
            this.offerToken = offerToken;
        }

        /** The offer tag. */
        public String a() {
            return offerTag;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases = List.of(new PricingPhase());

        PricingPhases() {
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class PricingPhase {
        PricingPhase() {
        }

        /** The formatted price. */
        public String a() {
            return PRICE;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        OneTimePurchaseOfferDetails() {
        }

        /** The formatted price. */
        public String a() {
            return PRICE;
        }
    }
}
