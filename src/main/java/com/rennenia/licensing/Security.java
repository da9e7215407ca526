/*
 * Checks signed purchase data in three steps: the signature must verify against PUBLIC_KEY, the
 * JSON's nonce must be one Licensing issued, and only then are the orders read. Any exception
 * along the way leaves the caller with an empty list.
 */
package com.rennenia.licensing;

import android.util.Base64;

import com.rennenia.utils.RenneniaLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Verifies the Market's signed purchase data against the game's public key. Nothing that fails
 * the check is returned.
 */
public class Security
{
	/**
	 * The game's Base64 X.509 RSA public key from the Market's publisher settings. It ships empty,
	 * like InAppPurchasing's AES key ships zeroed, so no purchase verifies until the game sets it.
	 */
	private static final String PUBLIC_KEY = "";

	public static class VerifiedPurchase
	{
		public String productId;
		public Consts.PurchaseState purchaseState;

		public VerifiedPurchase(String productId, Consts.PurchaseState purchaseState)
		{
			this.productId = productId;
			this.purchaseState = purchaseState;
		}
	}

	/**
	 * Returns the orders of signedData when the signature verifies (SHA1withRSA) and its nonce was
	 * issued by Licensing; the nonce is then removed. Otherwise the list is empty.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		if (PUBLIC_KEY.isEmpty())
		{
			RenneniaLog.e("Security", "No public key: purchases can not be verified.");
			return purchases;
		}
		try
		{
			// The key text is decoded and rebuilt into an RSA key on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of signedData exactly as received, so it is
			// checked before the JSON is parsed.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				RenneniaLog.e("Security", "Signature does not match data.");
				return purchases;
			}

			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 when the nonce field is missing or not a number.
			long nonce = json.optLong("nonce");
			if (!Licensing.isNonceKnown(nonce))
			{
				RenneniaLog.e("Security", "Nonce not found: " + nonce);
				return purchases;
			}
			// The nonce is removed before the orders are read, so a second delivery of the same
			// data fails the check above.
			Licensing.removeNonce(nonce);

			JSONArray orders = json.optJSONArray("orders");
			// A missing orders array gives an empty but verified result.
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				// A purchaseState outside 0 to 2 makes the values() index throw; the catch then
				// clears every order already added, so one bad order yields an empty list.
				purchases.add(new VerifiedPurchase(order.getString("productId"),
						Consts.PurchaseState.values()[order.getInt("purchaseState")]));
			}
		}
		catch (Exception e)
		{
			RenneniaLog.e("Security", "Verification failed: " + e);
			purchases.clear();
		}
		return purchases;
	}
}
