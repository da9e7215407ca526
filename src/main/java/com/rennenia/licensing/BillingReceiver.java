/*
 * Handles the platform's in-app billing broadcasts and turns them into State changes on the
 * request and catalog objects held by PurchaseDatabase. A state-changed broadcast carries signed
 * data that Security.verifyPurchase turns into purchases, and each purchase marks its pending
 * request and catalog entry. A notify broadcast makes Licensing confirm the notification and ask
 * for its purchase information. A response-code broadcast settles the pending request with the
 * matching id. Results are only written into those State fields, where InAppPurchasing reads them.
 */
package com.rennenia.licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.utils.RenneniaLog;

import java.util.ArrayList;

public class BillingReceiver extends BroadcastReceiver
{	
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		// The action is compared by calling equals on each constant, so a null action falls
		// through to the warning branch instead of throwing.
		String action = intent.getAction();
		RenneniaLog.i("BillingReceiver", "onReceive action: " + action);
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) 
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(context, signedData, signature);
		} 
		else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) 
		{
			String notifyId = intent.getStringExtra("notification_id");
			notify(context, notifyId);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) 
		{
			// A missing request id becomes -1, which checkResponseCode looks up as the string
			// "-1". A missing response code becomes RESULT_ERROR's ordinal, which ends in the
			// FAILED branch.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(context, requestId, responseCodeIndex);
		} 
		else 
		{
			RenneniaLog.w("BillingReceiver", "unexpected action: " + action);
		}
    }
	
	private void purchaseStateChanged(Context context, String signedData, String signature)
	{
		RenneniaLog.i("BillingReceiver", "****purchaseStateChanged signedData:" +signedData + " signature:" + signature);
		// Both extras must be present. Otherwise the broadcast is only logged, and no request or
		// catalog entry changes.
		if (signedData != null && signature != null) 
		{
            ArrayList<Security.VerifiedPurchase> purchases;
            purchases = Security.verifyPurchase(signedData, signature);
            RenneniaLog.i("BillingReceiver", "****purchaseStateChanged purchase count: " + purchases.size());
            for (int i = 0; i < purchases.size(); i++)
            {
            	RenneniaLog.i("BillingReceiver", "****purchaseStateChanged purchase " + i + " productId: " + purchases.get(i).productId);
            	// The request and the entry are both looked up by product id, and either may be
            	// null, so each one is updated on its own.
            	PendingRequest request = PurchaseDatabase.GetPendingRequest(purchases.get(i).productId);
            	CatalogEntry entry = PurchaseDatabase.GetCatalogEntryByProductID(purchases.get(i).productId);
            	RenneniaLog.i("BillingReceiver", "****purchaseStateChanged entry: " + entry + " request: " + request);
            	
            	// REFUNDED is treated like PURCHASED here, giving SUCCESS and OWNED. Every other
            	// purchase state gives FAILED and NOT_OWNED.
            	if(purchases.get(i).purchaseState == Consts.PurchaseState.PURCHASED || purchases.get(i).purchaseState == Consts.PurchaseState.REFUNDED)
            	{
            		if(request != null)
            		{
                		request.State = com.rennenia.licensing.PendingRequest.RequestStateEnum.SUCCESS;
                	}
                	
                	if(entry != null)
                	{
                		entry.State = com.rennenia.licensing.CatalogEntry.StateEnum.OWNED;
                	}
            	}
            	else
            	{
            		if(request != null)
                	{
                		request.State = com.rennenia.licensing.PendingRequest.RequestStateEnum.FAILED;
                	}
                	
                	if(entry != null)
                	{
                		entry.State = com.rennenia.licensing.CatalogEntry.StateEnum.NOT_OWNED;
                	}
            	}
            }
        }
	}
	
	private void notify(Context context, String notifyId) 
	{
		RenneniaLog.i("BillingReceiver", "****notify notifyId:" + notifyId);
		long nonce = Licensing.generateNonce();
		if(notifyId != null && !notifyId.isEmpty())
		{
			// Nothing is sent unless the id is non-empty and billing is supported. The
			// notification is confirmed first, then its purchase information is requested with the
			// fresh nonce.
			if(Licensing.CheckBillingSupported())
			{
	    		Licensing.ConfirmNotifications(new String[] { notifyId });
	    		Licensing.SendPurchaseInformationRequest(nonce, new String[] { notifyId });
	    	}
		}
	}

	private void checkResponseCode(Context context, long requestId, int responseCodeIndex) 
	{
		Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
		RenneniaLog.i("BillingReceiver", "****checkResponseCode requestId:" + requestId + " responseCodeIndex:" + responseCode);
		// The long id is matched in decimal text form, so 42 is looked up as "42". An unknown id
		// leaves everything unchanged.
		PendingRequest request = PurchaseDatabase.GetPendingRequestByRequestId(String.valueOf(requestId));
		if(request != null)
		{
			RenneniaLog.i("BillingReceiver", "****checkResponseCode request valid, responseCode: " + responseCode);
			// Only RESULT_OK and RESULT_USER_CANCELED are told apart. Every other code marks the
			// request FAILED.
			switch(responseCode)
			{
			case RESULT_OK:
				request.State = PendingRequest.RequestStateEnum.SUCCESS;
				break;
			case RESULT_USER_CANCELED:
				request.State = PendingRequest.RequestStateEnum.CANCELED;
				break;
			default:
				request.State = PendingRequest.RequestStateEnum.FAILED;
				break;
			}
		}
	}
}
