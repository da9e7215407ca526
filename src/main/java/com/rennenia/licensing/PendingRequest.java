/*
 * A plain record of one billing request; RequestId is kept as text, so callers parse it where a
 * numeric id is needed.
 */
package com.rennenia.licensing;

/**
 * A request sent to the Market billing service, waiting for or holding its verdict.
 */
public class PendingRequest
{
	public enum RequestStateEnum
	{
		PENDING,
		SUCCESS,
		FAILED,
		CANCELED
	}

	public RequestStateEnum State;
	public String ProductId;
	public String RequestId;
	public long TimeStamp;
}
