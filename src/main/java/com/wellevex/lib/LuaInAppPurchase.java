package com.wellevex.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.wellevex.lib.iab.InAppPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaInAppPurchase {

	private static final String LOG_TAG = "LuaInAppPurchase";

	// The delegate class to access in-app purchase service
	public static InAppPurchase delegate;
	// IAP request states from detail of status for succeeded/failed purchase to fetching inventory status
	private static SparseArray<String> requestStateMap;
	// Localized prices by product identifier
	private static HashMap<String, String> inventoryPrices;
	private static int keyGen = 0;
	private static int mRestoreTicket = -1;
	private static boolean s_HasReceivedBroadcast = false;

	private static void checkInitialization() {
		Assert.assertNotNull("ERROR: Store delegate must be initialized first", delegate);
	}

	/**
	 * Initialization
	 * Construct InApp purchase delegate instance to communicate with store api
	 * @param inDelegate
	 */
	public static void initialize(InAppPurchase inDelegate) {
		delegate = inDelegate;

		checkInitialization();

		requestStateMap = new SparseArray<String>();
		inventoryPrices = new HashMap<String, String>();
	}

	/**
	 * onPause
	 */
	public static void onPause() {
		if (delegate != null) {
			delegate.onPause();
		}
	}

	/**
	 * onResume
	 */
	public static void onResume() {
		if (delegate != null) {
			delegate.onResume();
		}
	}

	/**
	 * Destroy
	 * destroy delegate
	 */
	public static void dispose() {
		if (delegate != null) {
			delegate.dispose();
			delegate = null;
		}
	}

	/**
	 * List localized price
	 * @param listAsJson
	 */
	static void jniListLocalizedPrice(final String listAsJson) {
		Logger.v(LOG_TAG, "jniListLocalizedPrice " + listAsJson);

		checkInitialization();

		try {

			JSONObject jsonObject = new JSONObject(listAsJson);
			List<String> skuList = new ArrayList<String>(jsonObject.length());

			// populate items in string list from json string
			Iterator<?> iter = jsonObject.keys();
			while(iter.hasNext()){
				String key = (String)iter.next();
				skuList.add(jsonObject.getString(key));
			}

			if (skuList.size() > 0) {
				delegate.queryProductsDetails(skuList);
			}
		} catch (JSONException e) {
			Logger.v(LOG_TAG, "ERROR: jnListLocalizedPriceAsync JSON format issue");
			Logger.logThrowable(e);
		}
	}

	static void jniListLocalizedPriceAsync(final String listAsJson) {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable runnableCode = new Runnable() {
			@Override
			public void run() {
				jniListLocalizedPrice(listAsJson);
			}
		};

		mainHandler.post(runnableCode);
	}

	/**
	 * Get localized price
	 * @param productIdentifier
	 * @return localized price if successful, else pending
	 */
	public static String jniGetLocalizedPrice(String productIdentifier) {
		checkInitialization();

		return inventoryPrices != null && inventoryPrices.containsKey(productIdentifier)
				? inventoryPrices.get(productIdentifier): "pending";
	}

	/**
	 * Get Store Name
	 * @return Store Name
	 */
	static String jniGetStoreName() {
		checkInitialization();

		int ApiId = delegate.getBillingAPI();
		String s;

		if (ApiId == InAppPurchase.BILLING_API_GOOGLE) {
			s = "Google";
		} else if (ApiId == InAppPurchase.BILLING_API_AMAZON) {
			s = "Amazon";
		} else {
			Assert.fail("ERROR: Unknown IAP API: " + ApiId);
			s = "";
		}
		return s;
	}

	/**
	 * Get Public Key
	 * @return public key
	 */
	static String jniGetPublicKey() {
		String key = delegate.getPublicKey();
		if(key == null) {
			key = "";
		}
		return key;
	}

	/**
	 * Get Currency Code
	 * @return currency code
	 */
	static String jniGetCurrencyCode() {
		String key = delegate.getCurrencyCode();
		if (key == null) {
			key = "";
		}

		return key;
	}

	/**
	 * Get Transaction Product ID
	 * @param ticket
	 * @return product ID
	 */
	static String jniGetTransactionProductID(int ticket) {
		String res = requestStateMap.get(ticket, "Error");
		return res;
	}

	/**
	 * Read Purchase Result
	 * @param ticket
	 * @return Purchase Result status
	 */
	static String jniReadPurchaseResult(int ticket) {
		String res = requestStateMap.get(ticket, "Error");

		return res;
	}

	/**
	 * Purchase
	 * @param productIdentifier
	 * @return new request key
	 */
	static int jniPurchaseAsync(final String productIdentifier) {
		Logger.v(LOG_TAG, "jniPurchaseAsync " + productIdentifier);

		checkInitialization();

		final int ticket = createNewRequest();

		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable runnableCode = new Runnable() {
			@Override
			public void run() {
				delegate.purchase(productIdentifier, ticket);
			}
		};

		mainHandler.post(runnableCode);

		return ticket;
	}

	/**
	 * Restore
	 */
	static void jniRestoreAsync() {
		checkInitialization();

		final int ticket = createNewRequest();
		mRestoreTicket = ticket;
		delegate.fetchPurchases(ticket);
	}

	/**
	 * Get Restore Status
	 * @return restore status
	 */
	static String jniGetRestoreStatus() {
		String res = jniReadPurchaseResult(mRestoreTicket);
		if (res == null) {
			res = "Error";
		}
		return res;
	}

	/**
	 * Is Product Restored
	 * @param productIdentifier
	 * @return status if that product is restored
	 */
	static boolean jniIsProductRestored(String productIdentifier) {
		checkInitialization();

		boolean wasPurchased = delegate.wasProductPurchased(productIdentifier);
		return wasPurchased;
	}

	/**
	 * Consume Product
	 * @param productIdentifier
	 * @return new request key
	 */
	static int jniConsumeProduct(String productIdentifier) {
		checkInitialization();

		final int ticket = createNewRequest();
		delegate.consume(productIdentifier, ticket);
		return ticket;
	}

	/**
	 * IAPurchaseResult
	 * @param ticket
	 * @param value
	 */
	public static void onIabPurchaseResult(int ticket, int value) {
		onIabPurchaseResult(ticket, value, null);
	}

	/**
	 * IAPurchaseResult with resultString
	 * Called from java implementation
	 * @param ticket
	 * @param value
	 * @param resultString
	 */
	public static void onIabPurchaseResult(int ticket, int value, String resultString) {
		Logger.v(LOG_TAG, "onIabPurchaseResult " + ticket + " | " + Integer.toString(value));

		checkInitialization();

		if (value == -3) {
			// statusMap
			requestStateMap.put(ticket, "Restore");
		}
		else if (value == 2) {
			// statusMap
			requestStateMap.put(ticket, "Done");
		}
		else if (value == 1) {
			// statusMap
			if (resultString != null) {
				requestStateMap.put(ticket, resultString);
			}
			else {
				requestStateMap.put(ticket, "Done");
			}
		}
		else if (value == -2) {
			// statusMap
			requestStateMap.put(ticket, "Cancelled");
		}
		else {
			// statusMap
			requestStateMap.put(ticket, "Error");
		}
	}

	/**
	 * Create a new request
	 * @return new key value
	 */
	private static int createNewRequest() {
		checkInitialization();

		int ticket = ++keyGen; // increase generator key
		requestStateMap.append(ticket, "Pending"); // set new request pending
		return ticket;
	}

	/**
	 * onIabReceivedPrice
	 * @param productIdentifier
	 * @param price
	 */
	public static void onIabReceivedPrice(String productIdentifier, String price) {
		Logger.v(LOG_TAG, "onIabReceivedPrice " + productIdentifier);

		checkInitialization();

		inventoryPrices.put(productIdentifier, price);
	}

	/**
	 * onReceivedBroadcast
	 * Call when broadcast is received
	 */
	public static void onReceivedBroadcast() {
		Logger.v(LOG_TAG, "onReceivedBroadcast ");

		s_HasReceivedBroadcast = true;
	}

	/**
	 * jniHasReceivedPayementUpdate
	 * Get status if payment update was received
	 * @return payment update status
	 */
	static boolean jniHasReceivedPayementUpdate()
	{
		boolean ret = s_HasReceivedBroadcast;
		s_HasReceivedBroadcast = false; //reset
		return ret;
	}

	/**
	 * jniArePurchasesEnabled
	 * Get status if in-app purchases are enabled
	 * @return in-app purchases status
	 */
	static boolean jniArePurchasesEnabled()
	{
		return delegate.arePurchaseEnabled();
	}
}
