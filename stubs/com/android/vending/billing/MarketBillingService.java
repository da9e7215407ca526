/*
 * Stand-in for the Market's billing service, bound by the plug-in's Licensing. Every request is
 * answered with a new REQUEST_ID. A purchase is unpaid (RESULT_USER_CANCELED, no purchase intent)
 * unless the caller itself says otherwise with setPurchasesPaid; it sends no broadcasts.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context context;
	private boolean purchasesPaid = false;
	private long nextRequestId = 1;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	public void setPurchasesPaid(boolean paid) {
		purchasesPaid = paid;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putLong("REQUEST_ID", nextRequestId++);
		String method = request.getString("BILLING_REQUEST");
		if ("REQUEST_PURCHASE".equals(method)) {
			if (purchasesPaid) {
				Intent checkout = new Intent("com.android.vending.billing.PURCHASE");
				checkout.putExtra("ITEM_ID", request.getString("ITEM_ID"));
				response.putParcelable("PURCHASE_INTENT",
						PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
				response.putInt("RESPONSE_CODE", RESULT_OK);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			}
		} else if ("CHECK_BILLING_SUPPORTED".equals(method) || "GET_PURCHASE_INFORMATION".equals(method)
				|| "RESTORE_TRANSACTIONS".equals(method) || "CONFIRM_NOTIFICATION".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}
}
