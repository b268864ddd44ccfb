/*
 * Exposes React Native bridge methods under the name "Rmn". Each method turns JavaScript arguments
 * into SDK objects and forwards them to the object returned by SdkManager.getInstance().getRmn().
 * The ad-fetching methods hand their promise to a callbacks.PromiseCallback and do not settle it
 * themselves. Each logging method resolves with null once the SDK call returns, and rejects with
 * its own error code if conversion or the SDK call throws. No state is kept between calls, and
 * every call looks the SDK up afresh.
 */
package com.minevel.rn;

import android.util.Log;

import androidx.datastore.preferences.protobuf.p0_2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import app.sdk.SdkManager;

import java.util.ArrayList;

import com.facebook.react.module.annotations.ReactModule;

import adsapi.Product;
import adsapi.ProductAd;

@ReactModule(name = RNRmnModule.NAME)
public class RNRmnModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Rmn";
  public static final String TAG = "RNRmnModule";

  public RNRmnModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * JavaScript reaches this module by the string returned here, so changing NAME changes the name
   * the JS side must use.
   */
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void getBannerAds(int placementId, int resultCount, Promise promise) {
    // The promise is not settled here: it goes to a PromiseCallback together with the constant 3,
    // while getProductAds passes 2 and searchProductAds passes 1.
    SdkManager.getInstance().getRmn().getBannerAds(placementId, resultCount, new callbacks.PromiseCallback(3,promise));
  }

  @ReactMethod
  public void getProductAds(String placementId, int resultCount, int adCount, ReadableArray products, Promise promise) {
    // The empty list only satisfies definite assignment: it is replaced on success and never used
    // on failure because the catch returns.
    ArrayList<Product> productList = new ArrayList<>();
    try {
      // Conversion has its own try, so a bad product array rejects with a conversion code before
      // any SDK request is made; the SDK call below is outside this try.
      productList = p0_2.p(products);
    } catch (Exception e) {
        Log.e(RNRmnModule.TAG,"GET_PRODUCT_ADS_CONVERT_TO_PRODUCT_LIST_ERROR", e);
        promise.reject("GET_PRODUCT_ADS_CONVERT_TO_PRODUCT_LIST_ERROR",e);
        // Without this return, the SDK would still be called with the empty default list and
        // handed a promise that is already rejected.
        return;
    }
    SdkManager.getInstance().getRmn().getProductAds(placementId, resultCount, adCount, productList,
      new callbacks.PromiseCallback(2, promise));
  }

  @ReactMethod
  public void logProductAdAddedToCart(ReadableMap readableMap, int position, String placementId, Promise promise) {
    try {
      ProductAd productAd = p0_2.o(readableMap);
      SdkManager.getInstance().getRmn().logProductAdAddedToCart(productAd, position, placementId);
      // Resolving with null tells JavaScript only that the SDK call returned without throwing.
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_AD_ADDED_TO_CART_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductAdAddedToWishlist(ReadableMap readableMap, int position, String placementId, Promise promise) {
    try {
      ProductAd productAd = p0_2.o(readableMap);
      SdkManager.getInstance().getRmn().logProductAdAddedToWishlist(productAd, position, placementId);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_AD_ADDED_TO_WHISHLIST_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductAdClicked(ReadableMap readableMap, int position, String placementId, Promise promise) {
    try {
      ProductAd productAd = p0_2.o(readableMap);
      SdkManager.getInstance().getRmn().logProductAdClicked(productAd, position, placementId);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_AD_CLICKED_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductAddedToCart(ReadableMap readableMap, Promise promise) {
    try {
      Product product = p0_2.n(readableMap);
      SdkManager.getInstance().getRmn().logProductAddedToCart(product);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_ADDED_TO_CART_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductAddedToWishlist(ReadableMap readableMap, Promise promise) {
    try {
      Product product = p0_2.n(readableMap);
      SdkManager.getInstance().getRmn().logProductAddedToWishlist(product);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_ADDED_TO_WISHLIST_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductAdsImpression(ReadableArray array, int placementId, String searchId, Promise promise) {
    try {
      ArrayList<ProductAd> ads = new ArrayList<ProductAd>();
      // Each map is converted on its own and null results are dropped, so three maps of which one
      // converts to null give a two-element list.
      for(int i = 0; i < array.size(); i++) {
        ProductAd ad = p0_2.o(array.getMap(i));
        if (ad != null) {
          ads.add(ad);
        }
      }
      SdkManager.getInstance().getRmn().logProductAdsImpression(placementId, searchId,ads);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_ADS_IMPRESSION_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductSales(String campaignId, String couponCode, float commission, ReadableArray products, Promise promise) {
    try {
      ArrayList productsList = p0_2.q(products);
      // With a null campaignId the SDK call is skipped but the promise still resolves, so
      // JavaScript sees success either way; the products are still converted first, so a bad array
      // rejects even then.
      if (campaignId != null) {
        SdkManager.getInstance().getRmn().logProductSales(campaignId, couponCode, commission, productsList);
      }
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_SALES_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductSearched(String keyword, ReadableArray productIds, Promise promise) {
    try {
      ArrayList<String> productStringIds = new ArrayList<String>();
      // A null productIds array gives an empty id list instead of a rejection.
      if (productIds != null) {
        for (int i = 0; i < productIds.size(); i++) {
          productStringIds.add(productIds.getString(i));
        }
      }
      SdkManager.getInstance().getRmn().logProductSearched(keyword, productStringIds);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCT_SEARCHED_ERROR", e);
    }
  }

  @ReactMethod
  public void logProductsImpression(ReadableArray products, Promise promise) {
    try {
      // A conversion failure here rejects with the same code as an SDK failure, unlike the
      // ad-fetching methods, which use separate conversion codes.
      ArrayList<Product> productList = p0_2.p(products);
      SdkManager.getInstance().getRmn().logProductsImpression(productList);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_PRODUCTS_IMPRESSION_ERROR", e);
    }
  }

  @ReactMethod
  public void logSearchedProductClicked(String keyword, String productId, Promise promise) {
    try {
        SdkManager.getInstance().getRmn().logSearchedProductClicked(keyword, productId);
        promise.resolve(null);
    } catch (Exception e) {
      promise.reject("LOG_SEARCHED_PRODUCT_CLICKED_ERROR", e);
    }
  }

  @ReactMethod
  public void searchProductAds(String placementId, int resultCount, int adCount, ReadableArray products, Promise promise) {
    ArrayList<Product> productList = new ArrayList<>();
    try {
      productList = p0_2.p(products);
    } catch (Exception e) {
      // Same flow as getProductAds, but the conversion failure uses the code
      // CONVERT_TO_PRODUCT_LIST_ERROR.
      Log.e(RNRmnModule.TAG,"CONVERT_TO_PRODUCT_LIST_ERROR", e);
      promise.reject("CONVERT_TO_PRODUCT_LIST_ERROR",e);
      return;
    }
    SdkManager.getInstance().getRmn().searchProductAds(placementId, resultCount, adCount, productList,
            new callbacks.PromiseCallback(1, promise));
  }

}
