/*
 * Keeps one product's catalog name, Market product id, managed flag, purchase state and the id of
 * its last billing request, all as public fields read and set from outside the class.
 */
package com.rennenia.licensing;

/**
 * A product the game offers. The game receives State as its index().
 */
public class CatalogEntry
{
	public enum ManagedEnum
	{
		MANAGED,
		UNMANAGED
	}

	public enum StateEnum
	{
		NONE(0),
		NOT_OWNED(1),
		OWNED(2),
		VERIFYING(3),
		UPDATING(4),
		NETWORK_ERROR(5),
		USER_CANCELLED(6);

		private final int index;

		/**
		 * Each state carries its index explicitly, equal to its ordinal here, so the numbers the
		 * game receives stay fixed even if the constants are reordered.
		 */
		StateEnum(int index) { this.index = index; }

		public int index(){ return index; }
	}

	public String Name;
	public String ProductId;
	public ManagedEnum Managed;
	/**
	 * A new entry reports NOT_OWNED, index 1, not NONE, until a request changes it.
	 */
	public StateEnum State = StateEnum.NOT_OWNED;
	public long RequestID;

	public CatalogEntry(String name, String productId, ManagedEnum managed)
	{
		Name = name;
		ProductId = productId;
		Managed = managed;
	}
}
