// Stand-in for Google Play Billing (the served client needs the Play Store's billing service, absent here): product details with a fixed price
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    /**
     * Every product reports this one fixed price, unlike Play Billing, whose prices come per
     * product from the Play Store.
     */
    static final String PRICE = "CHF 12.00";

    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOffers;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        // Each subscription gets exactly one offer with a made-up token and one pricing phase,
        // while Play Billing returns the offers configured for the product.
        subscriptionOffers = subs ? List.of(new SubscriptionOfferDetails("", "offer-token-" + productId)) : null;
        oneTimeOffer = subs ? null : new OneTimePurchaseOfferDetails();
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        SubscriptionOfferDetails(String offerId, String offerToken) {
            this.offerId = offerId;
            this.offerToken = offerToken;
        }

        public String getOfferId() {
            return offerId;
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

        public String getFormattedPrice() {
            return PRICE;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return PRICE;
        }
    }
}
