/*
 * Maps the billing service's integer codes onto enums by position, so each constant's ordinal is
 * the number the service sends.
 */
package com.rennenia.licensing;

/**
 * The Market billing service's response codes and purchase states, in the Market's order.
 */
public class Consts
{
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown code counts as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index)
		{
			// For example, 1 gives RESULT_USER_CANCELED, and 99, past the seven values, gives
			// RESULT_ERROR.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState
	{
		/**
		 * Security picks a state by indexing values() with an order's purchaseState, so 0 means
		 * PURCHASED.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
