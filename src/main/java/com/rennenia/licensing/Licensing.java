/*
 * Binds to the billing service, keeps its proxy in a static field and sends in-app billing
 * requests through it. Each request starts from makeRequestBundle, and the send methods add their
 * own keys, call sendBillingRequest, map RESPONSE_CODE to Consts.ResponseCode and record the
 * returned request id in PurchaseDatabase. Call setContext before Initialize, because bindService
 * goes through the attached base context. Apart from CheckBillingSupported, the static request
 * methods expect onServiceConnected to have set the proxy already. Nonces are kept in a static
 * set, so callers can later check them and drop them.
 */
package com.rennenia.licensing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.rennenia.app.AndroidPluginActivity;
import com.rennenia.utils.RenneniaLog;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as its own ServiceConnection, so the binding set up in Initialize calls back into
 * onServiceConnected on this same object.
 */
public class Licensing extends Service implements ServiceConnection {
	
    public Licensing() {
		
	}
	
	/**
	 * Binds by the billing action limited to the store's package; a false result (no matching
	 * service or binding refused) and a SecurityException are only logged, and both leave _service
	 * unset.
	 */
	public void Initialize() {
        try {
            final Intent marketBillingService = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            marketBillingService.setPackage("com.android.vending");
            final boolean bindResult = bindService(marketBillingService, this, Context.BIND_AUTO_CREATE);
            if (bindResult) {
            	RenneniaLog.i("Licensing", "Service bind successful.");
            } else {
            	RenneniaLog.e("Licensing", "Could not bind to the MarketBillingService.");
            }
        } catch (SecurityException e) {
        	RenneniaLog.e("Licensing", "Security exception: " + e);
        }
	}
	
	/**
	 * attachBaseContext accepts a context only once per object, so a second call throws
	 * IllegalStateException.
	 */
	public void setContext(Context c) {
		attachBaseContext(c);
	}
	
	/**
	 * Static, so every static request method uses the proxy from whichever instance connected
	 * last; it is null until onServiceConnected runs.
	 */
	private static IMarketBillingService _service;
	
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means no client can bind to this service through onBind.
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
	{
        // The Market Billing Service proxy used to make requests to the Android Market for in-app billing
        RenneniaLog.i("Licensing", "MarketBillingService connected.");
		// asInterface wraps the raw binder in a typed proxy, whose sendBillingRequest calls are
		// the remote calls that throw RemoteException.
		Licensing._service = IMarketBillingService.Stub.asInterface(service);
	
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	// ---------------------------------------------------------------------------
	// RequestBuilding
	// ---------------------------------------------------------------------------
	
	public static Bundle makeRequestBundle(String method) {
        // These keys go into every request; PACKAGE_NAME is read from the static current activity,
        // so that activity must be set before any request is built.
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME",
        		AndroidPluginActivity.curActivity.getPackageName());
        return request;
    }
	
	/**
	 * Sends a REQUEST_PURCHASE request for the given catalog entry, records it as a
	 * pending request and, on RESULT_OK, launches the returned purchase intent.
	 *
	 * @return true if the purchase intent was sent
	 */
	public static boolean SendPurchaseRequest(CatalogEntry catalogEntry, String developerPayload) {
	    // Only RemoteException is caught below, so _service must already be connected when this
	    // runs.
	    String productId = catalogEntry.ProductId;

	    RenneniaLog.i("Licensing", "SendPurchaseRequest productId: " + productId);
	    Bundle request = makeRequestBundle("REQUEST_PURCHASE");
	    request.putString("ITEM_ID", productId);
	    // When the payload is null the key is left out entirely rather than stored as null.
	    if(developerPayload != null)
	    	request.putString("DEVELOPER_PAYLOAD", developerPayload);
	    try {
	    	RenneniaLog.i("Licensing", "SendPurchaseRequest Sending Request" );
	    	
	    	// The response carries the purchase intent to launch
	    	Bundle response = _service.sendBillingRequest(request);
	
	    	PendingIntent pIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
	    	int responseCode = response.getInt("RESPONSE_CODE");
	    	long requestId = response.getLong("REQUEST_ID");

	    	Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
	    	
	    	// The request is recorded under the product id before the code is checked, so
	    	// cancelled and failed replies are stored as well, and AddPendingRequest derives their
	    	// state from the code.
	    	PurchaseDatabase.AddPendingRequest(catalogEntry.ProductId, String.valueOf(requestId), responseCodeEnum);
		    
			// A reply with no purchase intent is logged and ends in false, with its pending
			// request left recorded.
			if(pIntent != null) {
				Set<String> keys = response.keySet();
				RenneniaLog.i("Licensing", "SendPurchaseRequest keys " + keys );
				RenneniaLog.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_RESPONSE_CODE " + responseCode );
				RenneniaLog.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_REQUEST_ID " + requestId );
				RenneniaLog.i("Licensing", "SendPurchaseRequest BILLING_RESPONSE_PURCHASE_INTENT " + pIntent.toString() );
				// Only RESULT_OK marks the entry VERIFYING and stores the request id on it; any
				// other code falls through to return false.
				if(responseCodeEnum == Consts.ResponseCode.RESULT_OK) {
					catalogEntry.State = CatalogEntry.StateEnum.VERIFYING;
					catalogEntry.RequestID = requestId;
					
					Intent intent = new Intent();
				      
					try {
						// The current activity is the context for the launch and the empty intent
						// adds no extras; CanceledException means the pending intent can no longer
						// be sent, and the method then returns false.
						pIntent.send(AndroidPluginActivity.curActivity, responseCode, intent);
						return true;
					}catch (PendingIntent.CanceledException e) {
						RenneniaLog.e("Licensing", "SendPurchaseRequest error starting activity");
					}
				}
			} else {
				RenneniaLog.e("Licensing", "Error: SendPurchaseRequest BILLING_RESPONSE_PURCHASE_INTENT is null");
			}

			}
		catch (RemoteException e) {
			RenneniaLog.e("Licensing", "SendPurchaseRequest Error " + e.getMessage());
		    e.printStackTrace();
		}
	
	    return false;
	}

    /**
	 * Sends a GET_PURCHASE_INFORMATION request with the given nonce and
	 * notification ids and records a pending request for each notification id.
	 *
     * @param nonce
     * @param notifyIds
     * @return true if the request was sent
     */
	public static boolean SendPurchaseInformationRequest(long nonce, String[] notifyIds) {
		
		RenneniaLog.i("Licensing", "SendPurchaseInformationRequest nonce: "+nonce);
		RenneniaLog.i("Licensing", "SendPurchaseInformationRequest notifyIds: "+notifyIds.length);
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);
        try {
        	RenneniaLog.i("Licensing", "SendPurchaseInformationRequest Sending Request");
        	RenneniaLog.i("Licensing", "SendPurchaseInformationRequest request: " + request.toString() );
        	RenneniaLog.i("Licensing", "SendPurchaseInformationRequest _service " + _service );
        	// A null _service or a null reply ends in the NullPointerException handler below,
        	// which makes the method return false.
        	Bundle response = _service.sendBillingRequest(request);
        	Set<String> keys = response.keySet();
    		RenneniaLog.i("Licensing", "SendPurchaseInformationRequest keys " + keys );
    		RenneniaLog.i("Licensing", "SendPurchaseInformationRequest request: " + response.toString() );
        	
        	int responseCode = response.getInt("RESPONSE_CODE");
	    	long requestId = response.getLong("REQUEST_ID");
	    	Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
	    	
	    	long iteration = 0;
	    	// Each notification id gets its own pending request, and all of them share the one
	    	// REQUEST_ID and state; for example, ids {"a","b"} with REQUEST_ID 7 add two entries
	    	// keyed "a" and "b", each with request id "7".
	    	for(iteration = 0; iteration < notifyIds.length; iteration++) {
	    		PurchaseDatabase.AddPendingRequest(notifyIds[(int) iteration], String.valueOf(requestId), responseCodeEnum);
	    	}

			RenneniaLog.i("Licensing", "SendPurchaseInformationRequest responseCode: " + responseCodeEnum + " responseId: " + requestId );
				
        	// The result is true once a reply arrives, whatever its response code; the code only
        	// decides the state of the stored requests.
        	return true;
		}
	    catch (RemoteException e) {
	    	RenneniaLog.e("Licensing", "SendPurchaseInformationRequest RemoteException " + e.getMessage());
		    e.printStackTrace();
		    
		} catch (NullPointerException e) {
			RenneniaLog.e("Licensing", "SendPurchaseInformationRequest NullPointerException " + e.getMessage());
			
		}
	
	    return false;
    	
	}

	/**
	 * Sends a CHECK_BILLING_SUPPORTED request if the service is connected.
	 *
	 * @return true if the service answered with RESULT_OK
	 */
	public static boolean CheckBillingSupported() {
		boolean supported = false;
		// When not connected, nothing is sent and the result is false.
		if(_service != null) {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			try {
				Bundle response = _service.sendBillingRequest(request);
				Set<String> keys = response.keySet();
				int responseCode = response.getInt("RESPONSE_CODE");
				Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
				if(responseCodeEnum == Consts.ResponseCode.RESULT_OK) {
					supported = true;
				} else {
					RenneniaLog.i("Licensing", "Failed CheckBillingSupported keys : " + keys );
					RenneniaLog.i("Licensing", "Failed CheckBillingSupported code : " + responseCodeEnum );
				}
			} catch (RemoteException e) {
				// A RemoteException leaves supported false.
				e.printStackTrace();
			}
		}
		return supported;
	}

    /**
     * Sends a RESTORE_TRANSACTIONS request and records it as a pending request.
	 * 
	 * @return the service response, or the request bundle if sending failed
     */ 
	public static Bundle RestoreTransactions() {
		RenneniaLog.i("Licensing", "RestoreTransactions");
	    Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
	    try {
		    
	    	// The nonce is generated and added to the known set before sending, so it stays in the
	    	// set even when the send fails.
	    	request.putLong("NONCE", Licensing.generateNonce());
	    	Bundle response = _service.sendBillingRequest(request);
		     	
		    int responseCode = response.getInt("RESPONSE_CODE");
	    	long requestId = response.getLong("REQUEST_ID");
	    	Consts.ResponseCode responseCodeEnum = Consts.ResponseCode.valueOf(responseCode);
	    	
		    
	    	RenneniaLog.i("Licensing", "RestoreTransactions" + " responseCode: " + responseCode + " responseCodeEnum: " + responseCodeEnum + " responseId: " + requestId );
			
	    	// Stored under the fixed key "RestoreTransactions" in place of a product id, so
	    	// GetPendingRequest("RestoreTransactions") finds the newest restore.
	    	PurchaseDatabase.AddPendingRequest("RestoreTransactions", String.valueOf(requestId), responseCodeEnum);
	    	
	    	return response;
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	    
	    // The fallback is the request itself, holding BILLING_REQUEST, API_VERSION, PACKAGE_NAME
	    // and NONCE; it has no RESPONSE_CODE, and that absence is how a caller can tell it from a
	    // reply.
	    return request;
	}
	
    /**
	 * Confirms receipt of purchase state changes by sending the given
	 * notification ids in a CONFIRM_NOTIFICATION request.
	 *
	 * @param notifyIds the notification ids to confirm
	 * @return the service response, or the request bundle if sending failed
	 */
	public static Bundle ConfirmNotifications(String[] notifyIds) {
		
		for(int iteration = 0; iteration < notifyIds.length; iteration++) {
			RenneniaLog.i("Licensing", "ConfirmNotifications notifyIds " + iteration + " : " + notifyIds[iteration] );
			
		}
			
	    Bundle request = makeRequestBundle("CONFIRM_NOTIFICATION");
	    request.putStringArray("NOTIFY_IDS", notifyIds);
	    
	    try {
	    	 
			// Unlike the other requests, no pending request is recorded for a confirmation.
			return _service.sendBillingRequest(request);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// On failure the request bundle comes back, with no RESPONSE_CODE key.
		return request;
	}

	/**
	 * The long is boxed to Long for the set; removing a nonce that is not there has no effect.
	 */
	public static void removeNonce(long nonce) {
		    sKnownNonces.remove(nonce);
	}

    public static boolean isNonceKnown(long nonce) {
    	return sKnownNonces.contains(nonce);
	}

	/**
	 * Holds each nonce from generateNonce until removeNonce drops it; it is static and
	 * unsynchronized, shared by those two methods and isNonceKnown.
	 */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();
    private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Gives whoever holds this binder the enclosing Licensing instance.
	 */
	public class LocalBinder extends Binder {
        Licensing getService() {
            return Licensing.this;
        }
    }

	/**
	 * nextLong covers the full signed 64-bit range, so a nonce can be negative; if the same value
	 * comes up twice, the set keeps a single copy.
	 */
	public static long generateNonce() {
		// Generate a random 64-bit value and remember it
		final long nonce = RANDOM.nextLong();
		    sKnownNonces.add(nonce);
		    return nonce;
	}

}
