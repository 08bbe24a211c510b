/*
 * Drives Google Play in-app billing as a message-driven state machine. handleMessage takes query,
 * buy, consume, resume and unlock requests, and the IabHelper callbacks feed their results back
 * into the same flow. A query loads a colon-separated SKU list and collects already-owned
 * purchases into mPendingConsumeMap, keyed by purchase token. launchVerifyConsumeFlow then works
 * through that map one purchase at a time: it sends each to native code for verification and
 * consumes it once a HANDLER_CONSUME_ITEM message reports the verdict. mAsyncInProgress blocks
 * overlapping operations, and setWait mirrors it to native code on the GL thread.
 */
package com.melrilio.wbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.melrilio.android.iabutil.IabHelper;
import com.melrilio.android.iabutil.IabResult;
import com.melrilio.android.iabutil.Inventory;
import com.melrilio.android.iabutil.Purchase;
import com.melrilio.android.iabutil.SkuDetails;

import io.fiverocks.android.FiveRocks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the Google Play in-app billing flow for TrHeroMain and passes the results to native code.
 */
public class BillingHandler extends Handler {
	// Const strings and integers
	public static final String TAG = "BillingHandler";
	
	/**
	 * Passed to launchPurchaseFlow as the request code of the purchase activity.
	 */
	public static final int RC_REQUEST = 10001;    // (arbitrary) request code for the purchase flow

	/**
	 * Values of msg.what that handleMessage switches on; any other value is ignored.
	 */
	public static final int HANDLER_QUERY_INVENTORY = 1;
	public static final int HANDLER_BUY_ITEM = 2;
	public static final int HANDLER_CONSUME_ITEM = 3;
	public static final int HANDLER_PENDING_ITEMS = 4;
	public static final int HANDLER_UNLOCK = 5;
	
	/**
	 * Weak so the handler does not keep the activity alive; every get() below is used directly, so
	 * the handler must only run while the activity exists.
	 */
	private WeakReference<TrHeroMain> mActivity;
	/**
	 * Set in the constructor and nulled by onDestroy; every helper callback checks it and lifts
	 * the wait instead of continuing when it is null.
	 */
	private IabHelper mHelper = null;
	/**
	 * Latest queried inventory; verifyPurchase and the consume callback read SKU details from it,
	 * so a query must finish before purchases are verified or reported.
	 */
	private Inventory mInventory = null;
	/**
	 * Only setWait and HANDLER_UNLOCK assign it; queryInventory and buyItem do nothing while it is
	 * true.
	 */
	private boolean mAsyncInProgress = false;  // true if async operation (launch purchase flow or wait for 
											   // inventory refreshing) is in progress
	private static List<String> mSkuIds;
	
	/**
	 * A queued purchase plus the code native code reported for it: ERROR_NOTSET until a consume
	 * message arrives, and ERROR_SYSTEM makes consumeItem drop the purchase without consuming it.
	 */
	public static class PurchaseInfo {
		public static final int ERROR_NOTSET = -1;
		public static final int ERROR_SYSTEM = -2;
		
		public Purchase purchase = null;
		public int errorCode = ERROR_NOTSET;
		
		public PurchaseInfo (Purchase purchase, int errorCode) {
			this.purchase = purchase;
			this.errorCode = errorCode;
		}
	}
	
	/**
	 * The purchases that are waiting to be consumed.<br>
	 * The key of map is the purchase token of google play billing service.<br>
	 * The value of map have the purchase and the error code.<br>
	 * If the payment is failure, it is not added to the pendingConsumeMap.
	 */
	private Map<String, PurchaseInfo> mPendingConsumeMap = new HashMap<String, PurchaseInfo>();
	
	/**
	 * The parameters for consumeItem() method.
	 */
	public static class ConsumeParam {
		/**
		 * Must match a key of mPendingConsumeMap, otherwise the message is logged and only lifts
		 * the wait.
		 */
		public String purchaseToken = "";
		public int errorCode = PurchaseInfo.ERROR_NOTSET;
		
		public ConsumeParam (String purchaseToken, int errorCode) {
			this.purchaseToken = purchaseToken;
			this.errorCode = errorCode;
		}
	}
	
	/**
	 * Payload of a HANDLER_BUY_ITEM message; skuId must be in the current SKU list, and payload is
	 * forwarded as the purchase's developer payload.
	 */
	public static class ItemInfo {
		public String skuId = "";
		public String payload = "";
		public ItemInfo (String skuId, String payload) {
			this.skuId = skuId;
			this.payload = payload;
		}
	}

	// Checks the result of Google IAP initialization process.
	IabResult mResult = null;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
	    // On success stores the inventory, queues the owned purchases of the requested SKUs and
	    // starts processing; on failure it only lifts the wait, leaving the map that
	    // queryInventory already cleared empty.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	    {
	        EasyLog.logDebug(TAG, "mGotInventoryListener.onQueryInventoryFinished() called.");
	        
	        if(mHelper == null) {
	            EasyLog.logError(TAG, "mHelper == null");
	            setWait(false);
	            return;
	        }

	        if (result.isFailure()) {
	            complain("Failed to query inventory: " + result);
	            setWait(false);
	            return;
	        }
	        else{
	            EasyLog.logDebug(TAG, "Query inventory was successful.");
	            
	            mInventory = inventory;
	            if(mInventory == null) {
		            EasyLog.logError(TAG, "onQueryInventoryFinished() called. mInventory == null");
	            }

	            // add purchased but not-consumed items to the pending consumption queue
	    		for(int itr = 0; itr < mSkuIds.size(); itr++) {
	    			Purchase purchase = mInventory.getPurchase(mSkuIds.get(itr));
	    			if(purchase != null) {
	    				// Only SKUs in mSkuIds are checked, and keying by token means a purchase
	    				// seen twice is queued once.
	    				mPendingConsumeMap.put(purchase.getToken(), new PurchaseInfo(purchase, PurchaseInfo.ERROR_NOTSET));
	    			}
	    		}
	    		
	    		// Debug listing of the queue; it changes no state.
	    		if(mPendingConsumeMap.size() > 0) {
	    			EasyLog.logDebug(TAG, "------------------------------------------------------------------------------->");
	    			Iterator<String> it = mPendingConsumeMap.keySet().iterator();
	    			while(it.hasNext()){
	    				String key = it.next();
	    				EasyLog.logDebug(TAG, "onQueryInventoryFinished() > " + mPendingConsumeMap.get(key).purchase.toString());
	    			}
	    			EasyLog.logDebug(TAG, "-------------------------------------------------------------------------------<");
	    		}
	    		
	    		// Null makes the flow pick a queued purchase, or end the wait when nothing is
	    		// owned.
	    		launchVerifyConsumeFlow(null);
	        }
	    }
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // On success the new purchase is queued under its token and processed at once, rather than
	    // being taken from the map.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	    	EasyLog.logDebug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	    	if(mHelper == null) {
	            EasyLog.logError(TAG, "mHelper == null");
	            setWait(false);
	            return;
	        }

	        if (result.isFailure()) {
	            complain("Error purchasing: " + result);
	            // If the item is already owned (response 7), no new purchase arrives here,
	            // so we only show a dialog to the user instead of launching the verify/consume flow.
	            if(result.getResponse() == 7) {
					alertForPurchaseFail();
	            }
	            setWait(false);
	            return;
	        }

	        // Queued before processing so consumeItem(Message) can later find it by token.
	        mPendingConsumeMap.put(purchase.getToken(), new PurchaseInfo(purchase, PurchaseInfo.ERROR_NOTSET));
	        
	        launchVerifyConsumeFlow(purchase);
	    }
	};
	
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
	    // After a successful consume, reports the sale to analytics when native code returned 0 or
	    // 2, and removes the purchase from the queue (an early return when SKU details are missing
	    // skips the removal). It then moves on to the next pending purchase.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        EasyLog.logDebug( TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if(mHelper == null) {
	            EasyLog.logError(TAG, "mHelper == null");
	            setWait(false);
	            return;
	        }

	        if (result.isSuccess()) {
	            EasyLog.logDebug( TAG, "Consumption successful. Provisioning.");
	            PurchaseInfo purchaseInfo = mPendingConsumeMap.get(purchase.getToken());
	            if(purchaseInfo != null) {
					if(purchaseInfo.errorCode == 0 ||
							purchaseInfo.errorCode == 2) {
	                	SkuDetails skuDetail = mInventory.getSkuDetails( purchase.getSku() );
	                	if(skuDetail == null) {
	                		EasyLog.logError(TAG, "skuDetail == null");
	                		setWait(false);
	                		return;
	                	}

	                	// ga e-commerce tracker
						double price = Double.parseDouble(skuDetail.getPriceAmountMicros())/1000000;
	                	TrHeroMain.jniGaSendECommerce(purchaseInfo.purchase.getOrderId(),
	                			skuDetail.getTitle(),
	                			skuDetail.getSku(),
	                			"Category-Harcon",
	                			skuDetail.getPriceCurrencyCode(),
								price,
	                			1);

	                	//##Start FiveRocks############################################################################
	    				FiveRocks.trackPurchase(	skuDetail.getSku(), skuDetail.getPriceCurrencyCode(), price, null);
	    				//##End  FiveRocks############################################################################

	                	TrHeroMain.jniPTSendECommerce(	skuDetail.getSku(), skuDetail.getPriceCurrencyCode(), (float)price, 1);
	                }
	                // Removed whether or not tracking ran, so the purchase is not picked again.
	                mPendingConsumeMap.remove(purchase.getToken());
	            }
	        }
	        else {
	            // The purchase stays queued, so the call below can select it again.
	            complain("Error while consuming: " + result);
	            setWait(false);
	        }
	        
	        EasyLog.logDebug(TAG, "End consumption flow.");
    		// Continues with the next queued purchase; with an empty queue this ends the wait.
    		launchVerifyConsumeFlow(null);
	    }
	};

	/**
	 * Enters the wait state at once so native code holds billing actions until asynchronous setup
	 * reports back. It also resets the SKU list to empty, so buyItem refuses every SKU until a
	 * query has loaded one.
	 */
	public BillingHandler(TrHeroMain activity) {
		mActivity = new WeakReference<TrHeroMain>(activity);
		setWait(true);
		
		TrHeroMain theActivity = mActivity.get();
		
		// init sku id list
		mSkuIds = new ArrayList<String>();
		
		// public key used to verify purchase signatures
		String base64EncodedPublicKey = 
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhsZzSd7mW0tSgxMgZfaZ8ZayuulJ3qD+gECs8VGFNdOzp9ygR/zpcCC+r5sstHmySo48MZ2beyZhvx/AlBqWV5vsjjK8qjZClFBn37X+Uzdq0SXPHH1tGqVFfGs61Q18nZj2zEssNyHpN30bRinh9idwUDxro5/HdKa3tUpZnhfh3S8CPsiNktm42R3IqnB9Xnktp8qpSTVquBKJOUzrEHdbtUF6qzN8rhjc7Uidp3Ea5ATJisA0rBFSLqYxpkutjoxeZ9X3dQ+Wlz73sqVqb0MpAFyXPfJXqIDJvS8fscEc0IhJcfkjDfv01gqc6zAaiC4cP1HtkTEV8o4o0/GNgwIDAQAB";

		// Create the helper, passing it our context and the public key to verify signatures with
		EasyLog.logDebug(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(theActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging( EasyLog.isDebugLogMode() );

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		EasyLog.logDebug(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				EasyLog.logDebug(TAG, "Setup finished.");
				setWait(false);
				// Kept so alertForGoogleBillingException can append the setup response code.
				mResult = result;
				
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}else{
					EasyLog.logDebug(TAG, "Setup successful.");
				}
			}
		});
	}
	
	/**
	 * Splits on ':', so "gem_a:gem_b" becomes [gem_a, gem_b]; Arrays.asList returns a fixed-size
	 * list, which is only read afterwards.
	 */
	private static void setSkuIds(String colonSeparatedSkuIds) {
		String[] temp = colonSeparatedSkuIds.split(":");
		mSkuIds = Arrays.asList(temp);
		EasyLog.logDebug(TAG, "setSkuIds() > " + mSkuIds.toString());
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Runs on the looper of the thread that created the handler. HANDLER_PENDING_ITEMS
		// restarts processing of whatever is still queued; HANDLER_UNLOCK clears the busy flag
		// without telling native code.
		switch (msg.what) {
		case HANDLER_QUERY_INVENTORY:
			queryInventory(msg);
			break;
			
		case HANDLER_BUY_ITEM:
			buyItem(msg);
			break;
			
		case HANDLER_CONSUME_ITEM:
			consumeItem(msg);
			break;
			
		case HANDLER_PENDING_ITEMS:
			setWait(true);
			launchVerifyConsumeFlow(null);
			break;
			
		case HANDLER_UNLOCK:
			mAsyncInProgress = false;
			break;
		}
	}
	
	/**
	 * Only one-time in-app items count; null and other item types return false, so
	 * consumeItem(Message) leaves them queued.
	 */
	private boolean isConsumable(Purchase purchase) {
		if(purchase != null && purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)){
			return true;
		}
		return false;
	}
	
	
	/**
	 * msg.obj must be the colon-separated SKU string; the call is ignored while another operation
	 * runs. Clearing the map first rebuilds the queue solely from what the store reports as owned.
	 */
	public void queryInventory(Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.queryInventory() called.");
		if (mHelper == null) return;

		// We can't launch another async while another async is in progress
		if(mAsyncInProgress) return;
		
		setWait(true);
		
		// Update sku ids list to use in queryInventoryAsync.
		setSkuIds(	(String)msg.obj );
		
		// To process all purchased items that is not consumed in this sku list
		mPendingConsumeMap.clear();
		
		// If the helper throws IllegalStateException, the wait is lifted and a dialog is shown
		// instead.
		try {
			mHelper.queryInventoryAsync(true, mSkuIds, mGotInventoryListener);
		} catch(IllegalStateException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper queryInventoryAsync IllegalStateException called.");
			setWait(false);
			alertForGoogleBillingException();
		}
	}
	
	/**
	 * msg.obj must be an ItemInfo; SKUs not in the last queried list are refused without entering
	 * the wait state.
	 */
	private void buyItem(final Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.buyItem() called.");
		
		if (mHelper == null) {
			return;
		}
		
		// We can't launch another async while another async is in progress.
		if(mAsyncInProgress) {
			return;
		}
		
		TrHeroMain theActivity = mActivity.get();
		ItemInfo itemInfo = (ItemInfo)msg.obj;
		
		if(!mSkuIds.contains(itemInfo.skuId)) {
			EasyLog.logDebug(TAG, "Unknown SKU ID");
			return;
		}
		
		EasyLog.logDebug(TAG, "Launching purchase flow for <"+itemInfo.skuId+">");
		// Wait starts only after every check passes, so a refused request never leaves native code
		// waiting.
		setWait(true);
		
		try {
			mHelper.launchPurchaseFlow(theActivity, itemInfo.skuId, RC_REQUEST,
					mPurchaseFinishedListener, itemInfo.payload);
		} catch(IllegalStateException e) {
			EasyLog.logDebug(TAG, "Android Test mHelper buyItem launchPurchaseFlow IllegalStateException called.");
			setWait(false);
			alertForGoogleBillingException();
		}
	}

	/**
	 * The message carries native code's verdict for one queued purchase. The code is stored on the
	 * PurchaseInfo so the consume callback can decide whether to track the sale; ERROR_SYSTEM
	 * drops the purchase and moves on to the next one.
	 */
	void consumeItem(Message msg) {
		EasyLog.logDebug(TAG, "BillingHandler.consumeItem(Message msg) called.");
		
		ConsumeParam consumeInfo = (ConsumeParam)msg.obj;
		PurchaseInfo purchaseInfo = mPendingConsumeMap.get(consumeInfo.purchaseToken);
		
		if(purchaseInfo != null) {
			purchaseInfo.errorCode = consumeInfo.errorCode;
			
			if(purchaseInfo.errorCode == PurchaseInfo.ERROR_SYSTEM){
				mPendingConsumeMap.remove(consumeInfo.purchaseToken);
				launchVerifyConsumeFlow(null);
				return;
			}
			
			// Base InApp(one time used) : consumables
			if(isConsumable(purchaseInfo.purchase)) {
				consumeItem(purchaseInfo.purchase);
				return;
			}
			
			// Non-consumable purchases stay queued and the wait state is unchanged.
			return;
			
		} else {
			EasyLog.logError(TAG, "purchaseInfo == null");
			setWait(false);
		}
		
		return;
	}
	
	// Consume the already purchased and verified item - One time used, such as; InApp Diamond 100ea
	void consumeItem(Purchase purchase) {
		// Reached from consumeItem(Message) or straight from launchVerifyConsumeFlow; the flow
		// expects the wait flag to be set already and only logs when it is not.
		EasyLog.logDebug(TAG, "BillingHandler.consumeItem(Purchase purchase) called.");
		
		if(mAsyncInProgress==false) {
			EasyLog.logError(TAG, "mAsyncInProgress must be true at this moment.");
		}
		
		if(mHelper == null) {
			EasyLog.logError(TAG, "mHelper == null");
		}
		else {
			if (purchase != null) {
				EasyLog.logDebug(TAG, "Purchase is <" + purchase.getSku() + ">. Starting consumption.");
				
				try {
					// The result arrives in mConsumeFinishedListener, which continues the loop.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch(IllegalStateException e) {
					EasyLog.logDebug(TAG, "Android Test mHelper buyItem consumeItem IllegalStateException called.");
					setWait(false);
					alertForGoogleBillingException();
				}
			}
			else {
				EasyLog.logError(TAG, "purchaseInfo == null");
				setWait(false);
			}
		}
	}
	
	/**
	 * Each call handles one purchase. The loop goes on only when a callback or message calls back
	 * here, and it ends with setWait(false) once the map is empty. With null, it takes the first
	 * entry of the HashMap, whose order is unspecified, so queued purchases are handled in no
	 * fixed order.
	 */
	void launchVerifyConsumeFlow(Purchase purchase) {
		EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() called.");
		
		// take the next pending purchase if none was given
		if(purchase == null && mPendingConsumeMap.size() > 0) {
			Iterator<Map.Entry<String, PurchaseInfo>> it = mPendingConsumeMap.entrySet().iterator();
			Map.Entry<String, PurchaseInfo> e = it.next();
			PurchaseInfo purchaseInfo = e.getValue();
			purchase = purchaseInfo.purchase;
		}
		
		if(purchase == null){
			EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() : finally.. purchase == null");
			setWait(false);
			return;
		}
		
		EasyLog.logDebug(TAG, "BillingHandler.launchVerifyConsumeFlow() : purchase.getPurchaseState()="+purchase.getPurchaseState());
		// Purchases in any state other than 0 skip native verification and go straight to
		// consumption.
		if(purchase.getPurchaseState() != 0){
			consumeItem(purchase);
		}else{
			verifyPurchase(purchase);
		}
	}
	
	/**
	 * The value is copied into a final local so the Runnable reports the state as of this call,
	 * even if the field changes before the GL thread runs it.
	 */
	void setWait(boolean set) {
		EasyLog.logDebug(TAG, "BillingHandler.setWait( " + set + " ) called.");
		mAsyncInProgress = set;
		TrHeroMain theActivity = mActivity.get();
		
		final boolean setCpy = mAsyncInProgress;
		
		theActivity.runOnGLThread( new Runnable() {
			public void run() {
				BillingHandler.nativeSetWait(setCpy);
			}
		});
	}
	
	void complain(String message) {
		EasyLog.logError(TAG, "**** Billing Error: " + message);
	}
	
	void alert(String message) {
		TrHeroMain theActivity = mActivity.get();
		
		AlertDialog.Builder bld = new AlertDialog.Builder(theActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		EasyLog.logDebug(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	/**
	 * Shown when a purchase fails with response 7; the text comes from resources.
	 */
	void alertForPurchaseFail() {
		TrHeroMain theActivity = mActivity.get();
		String strMessage = theActivity.getResources().getString(R.string.dialog_purchasefail_content);
		alertForGoogleBillingMessage(strMessage);
	}
	
	/**
	 * For example, a setup response of 3 gives the message plus "(Error Code:3)"; nothing is
	 * appended when setup succeeded or has not finished.
	 */
	void alertForGoogleBillingException() {
		TrHeroMain theActivity = mActivity.get();
		String strMessage = theActivity.getResources().getString(R.string.dialog_googlebillingexception_content);
		
		String strErrorCode = "";
		if(mResult != null) {
			if(mResult.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK)
				strErrorCode = "(Error Code:" + mResult.getResponse() + ")";
		}
		alertForGoogleBillingMessage(strMessage + strErrorCode);
	}
	
	void alertForGoogleBillingMessage(String strMessage) {
		TrHeroMain theActivity = mActivity.get();
		
		AlertDialog.Builder ad = null;
		// Holo dialog theme on API 11 and up, the default otherwise; not cancelable, so the user
		// must press OK, whose listener does nothing beyond the default dismissal.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ad = new AlertDialog.Builder(new ContextThemeWrapper(theActivity, android.R.style.Theme_Holo_Dialog));
		} else {
			ad = new AlertDialog.Builder(theActivity);
		}
		
		ad.setMessage(strMessage)
		.setTitle(R.string.app_name)
		.setCancelable(false)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do nothing
			}
		});
		ad.show();
	}
	
	/**
	 * Tells native code whether a billing operation is in progress.
	 */
	static private native void nativeSetWait(boolean wait);
	
	/**
	 * Passes the purchase and its SKU details to native code for verification.
	 */
	static private native void nativeVerifyPurchase(
			String itemType, String orderId, String packageName, String sku,
			long purchaseTime, int purchaseState, String developerPayload,
			String token, String originalJson, String signature,
			String detailSku, String detailType, String detailPrice,
			String detailPriceAmountMicros, String detailPriceCurrencyCode,
			String detailTitle, String detailDescription);
	/**
	 * Passes the purchase and its SKU details to native code on the GL thread; it needs mInventory
	 * and the SKU details, which are only logged when null.
	 */
	void verifyPurchase( final Purchase purchase ) {
		if(mInventory == null) {
    		EasyLog.logError(TAG, "mInventory == null");
		}
		final SkuDetails skuDetail = mInventory.getSkuDetails( purchase.getSku() );
		if(skuDetail == null) {
    		EasyLog.logError(TAG, "skuDetail == null");
		}
		
    	TrHeroMain theActivity = mActivity.get();
    	theActivity.runOnGLThread(new Runnable() {
			public void run() {
				nativeVerifyPurchase(	purchase.getItemType(), 
										purchase.getOrderId(),
										purchase.getPackageName(),
										purchase.getSku(),
										purchase.getPurchaseTime(),
										purchase.getPurchaseState(),
										purchase.getDeveloperPayload(),
										purchase.getToken(),
										purchase.getOriginalJson(),
										purchase.getSignature(),
										skuDetail.getSku(),
										skuDetail.getType(),
										skuDetail.getPrice(),
										skuDetail.getPriceAmountMicros(),
										skuDetail.getPriceCurrencyCode(),
										skuDetail.getTitle(),
										skuDetail.getDescription());
			}
		});
	}
	
	/**
	 * Returns false only when the helper did not recognise the result; with no helper it returns
	 * true.
	 */
	public boolean onActivityResult(int requestCode_, int resultCode_, Intent data_) {
		EasyLog.logDebug(TAG, "BillingHalder.onActivityResult(" + requestCode_ + ", " + resultCode_ + ", " + data_ + ") called.");
		
		if (mHelper == null) {
			EasyLog.logDebug(TAG, "mHelper == null");
			return true;
		}
	
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode_, resultCode_, data_)) {
			// not handled by the helper
			EasyLog.logDebug(TAG, "BillingHalder::onActivityResult. NOT handled by IABUtil.");
			return false;
		}
		else {
			EasyLog.logDebug(TAG, "BillingHalder::onActivityResult. handled by IABUtil.");
		}

		return true;
	}
	
	// We're being destroyed. It's important to dispose of the helper here.
	public void onDestroy() {
		EasyLog.logDebug(TAG, "BillingHandler.onDestroy() called. Destroying IabHelper.");
	    if (mHelper != null) {
	        // Nulling the field afterwards makes late callbacks, queries and buys stop early.
	        mHelper.dispose();
	        mHelper = null;
	    }
	}

}
