/*
 * Handles billing client setup for a MapsActivity. On success it queries details for the
 * activity's configured product ID and type, stores the returned details and formatted price back
 * into the activity, then asks it to retrieve purchases. Any other setup result, and a disconnect,
 * are only logged.
 */
package com.ralsaria.pflotsh.library_a;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

class BillingListener implements BillingClientStateListener {
	final MapsActivity mapsActivity;

	BillingListener(MapsActivity mapsActivity ) {
		this.mapsActivity = mapsActivity;
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
			Log.e(mapsActivity.TAG, "Billing client is set up.");
			QueryProductDetailsParams queryProductDetailsParams =
					QueryProductDetailsParams.newBuilder()
							.setProductList(
									ListHelper.listOf(
											QueryProductDetailsParams.Product.newBuilder()
													.setProductId( mapsActivity.productID )
													.setProductType( mapsActivity.productType )
													.build()))
							.build();
			BillingListener listener = this;
			mapsActivity.mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
					(billingResult1, productDetailsList) -> {
						// An empty list leaves productDetails and price as they were and never
						// calls retrievePurchases.
						if(productDetailsList.size() == 0) {
							Log.e(listener.mapsActivity.TAG, "**** No known products for " + listener.mapsActivity.productID + "!");
						} else if (productDetailsList.size() > 1) {
							Log.e(listener.mapsActivity.TAG,"**** Number of known products: " + productDetailsList.size() + "! Will only be able to handle the last one correctly!");
						}

						// Each product overwrites productDetails and the static price, so with
						// several products the last one wins; retrievePurchases runs once per
						// non-null product.
						for(ProductDetails product : productDetailsList) {
							listener.mapsActivity.productDetails = product;
							// For subscriptions the price comes from the last pricing phase of
							// each offer, and the last offer's value is kept; e.g. with phases
							// [trial, regular] the regular phase's formatted price is stored.
							if(listener.mapsActivity.productType.equals(BillingClient.ProductType.SUBS)) {
								List<ProductDetails.SubscriptionOfferDetails> offerDetails = product.getSubscriptionOfferDetails();
								if(offerDetails != null) {
									for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
										List<ProductDetails.PricingPhase> pricingPhases = offerDetail.getPricingPhases().getPricingPhaseList();
										MapsActivity.price = pricingPhases.get(pricingPhases.size() - 1).getFormattedPrice();
									}
								}
							} else {
								// One-time products take the price from their one-time offer;
								// without that offer the price keeps its earlier value.
								if(product != null) {
									ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetail = product.getOneTimePurchaseOfferDetails();
									if(oneTimePurchaseOfferDetail != null) {
										MapsActivity.price = oneTimePurchaseOfferDetail.getFormattedPrice();
									}
								}
							}
							if(product != null) {
								Log.e(listener.mapsActivity.TAG, "Found product: " + product.getProductId() + " with price " + MapsActivity.price);
								listener.mapsActivity.retrievePurchases();
							}
						}
					}
			);

		}else {
			Log.e(mapsActivity.TAG, "*** Billing client not set up successfully!");
		}

	}
	@Override
	public void onBillingServiceDisconnected() {
		// Billing client disconnected from Service
		Log.e(mapsActivity.TAG, "Billing client disconnected!");
	}
}
