/*
 * Keeps catalog entries and pending billing requests in two static in-memory lists, filled in
 * insertion order for the life of the process. Licensing records each request it sends through
 * AddPendingRequest, which stamps it with SystemClock.elapsedRealtime and sets its state from the
 * response code. Catalog lookups return the first match; lookups by product id or request id keep
 * the last match, so the newest entry wins. The timestamps let callers select requests added after
 * a given moment.
 */
package com.rennenia.licensing;

import android.os.SystemClock;

import com.rennenia.utils.RenneniaLog;

import java.util.ArrayList;

/**
 * In-memory store of catalog entries and pending in-app billing requests.
 * Each request is tagged with a timestamp to indicate when it was added.
 */
public class PurchaseDatabase {
    /**
     * Duplicates are allowed here; the lookups return the first entry that matches.
     */
    private static ArrayList<CatalogEntry> _entries = new ArrayList<CatalogEntry>();
    /**
     * Entries only leave this list through RemovePendingRequest, one per call.
     */
    private static ArrayList<PendingRequest> _requests = new ArrayList<PendingRequest>();
    
    public PurchaseDatabase() {
    }
  
    /**
     * Adds the entry without checking whether the name or product id already exists.
     */
    public static  void AddCatalogEntry(String key,String productID,CatalogEntry.ManagedEnum managedState) {
    	_entries.add(new CatalogEntry(key,productID,managedState));
    }
    
    /**
     * Logs every entry it scans before matching on Name, and returns null when none matches.
     */
    public static CatalogEntry GetCatalogEntryByName(String key) {
    	RenneniaLog.i("PurchaseDatabase", "GetCatalogEntryByName name: " + key );
      for(int i = 0;i<_entries.size();i++)
      {
    	  RenneniaLog.i("PurchaseDatabase", "GetCatalogEntryByName _entries index: " + i 
    			  + " name: " + _entries.get(i).Name
    			  + " state: " + _entries.get(i).State
    			  + " productId: " + _entries.get(i).ProductId);
      
      if(_entries.get(i).Name.equals(key)) {
		  return _entries.get(i);
      }
    }
      
      return null;
    }
    
/**
 * Matches on ProductId and returns the first hit, or null.
 */
public static CatalogEntry GetCatalogEntryByProductID(String productID) {
    	
      for(int i = 0;i<_entries.size();i++)
      {
      
      if(_entries.get(i).ProductId.equals(productID)) {
		  return _entries.get(i);
      }
    }
      
      return null;
    }
    
    /**
     * Each request starts as PENDING, and the three-argument overload then replaces that state
     * from the response code.
     */
    public static  void AddPendingRequest(String productId,String id) {
    	
    	RenneniaLog.i("PurchaseDatabase", 
    			"AddPendingRequest productId: " + productId
    			+ " requestId: " + id
    			+ " TimeStamp: " + SystemClock.elapsedRealtime() );
    
    	PendingRequest newRequest = new PendingRequest();
    	
    	newRequest.State = PendingRequest.RequestStateEnum.PENDING;
    	newRequest.ProductId = productId;
    	newRequest.RequestId = id;
    	// elapsedRealtime() is the time since boot, including deep sleep
    	newRequest.TimeStamp =  SystemClock.elapsedRealtime();
    
    	
    	_requests.add(newRequest);
    }
    
    /**
     * Records the request first, then sets the state on it, the newest request GetPendingRequest
     * returns for this productId.
     */
    public static  void AddPendingRequest(String productId,String id,Consts.ResponseCode responseCode) {
    	AddPendingRequest(productId,id);
    	
    	PendingRequest pendingRequest = GetPendingRequest(productId);
    	
    	// For example, RESULT_USER_CANCELED gives CANCELED, while any code other than RESULT_OK or
    	// RESULT_USER_CANCELED, such as a service error, gives FAILED.
    	switch(responseCode) {
          case RESULT_OK:
        	  pendingRequest.State = PendingRequest.RequestStateEnum.PENDING;
            break;
            
          case RESULT_USER_CANCELED:
        	  pendingRequest.State = PendingRequest.RequestStateEnum.CANCELED;
            break;
            
          default:
        	  pendingRequest.State = PendingRequest.RequestStateEnum.FAILED;
    	} // end switch
    	
    }
    
    /**
     * Scans the whole list and keeps the last match; for example, with two requests added for
     * "gold", the second is returned, and null is returned when none matches.
     */
    public static PendingRequest GetPendingRequest(String productId) {
        PendingRequest latestRequest = null;
          
        for(int i = 0;i<_requests.size();i++)
        {
            if(_requests.get(i).ProductId.equals(productId)) {
            	latestRequest = _requests.get(i);
            }
          }
    	
    	RenneniaLog.i("PurchaseDatabase", 
    			"GetPendingRequest productId: " + productId
    			+ " latestRequest: " + latestRequest );
        
  		return latestRequest;
    	
    }
    
public static PendingRequest GetLatestPendingRequest(String productId) {
        
          PendingRequest latestRequest = null;
          long latestRequestTime = 0;
          

        for(int i = 0;i<_requests.size();i++)
        {
        	RenneniaLog.i("PurchaseDatabase", 
        			"GetLastPendingRequest index: " + i 
        			+ " productId: " +_requests.get(i).ProductId
        			+ " TimeStamp: " + latestRequestTime
        			+ " _requests.TimeStamp: " + _requests.get(i).TimeStamp);
        	
            if(_requests.get(i).ProductId == productId &&
                _requests.get(i).TimeStamp > latestRequestTime) {
            	
              latestRequest = _requests.get(i);
            }
          }
    	
    	RenneniaLog.i("PurchaseDatabase", 
    			"GetLastPendingRequest productId: " + productId
    			+ " latestRequest: " + latestRequest );
        
  		return latestRequest;
    	
    }
    
/**
 * The comparison is strict, so a request stamped exactly at timeStamp is left out; for example,
 * 5000 excludes an entry stamped 5000.
 */
public static ArrayList<PendingRequest> GetPendingRequestAfterTimeStamp(long timeStamp) {
        
          RenneniaLog.i("PurchaseDatabase", 
        		  "****GetPendingRequestAfterTimeStamp timeStamp: " + timeStamp );
          // The returned list is new, but it holds the same request objects, so changing their
          // state changes the stored requests.
          ArrayList<PendingRequest> latestRequests = new ArrayList<PendingRequest>();

        for(int i = 0;i<_requests.size();i++)
        {
        	RenneniaLog.i("PurchaseDatabase", 
        			"****GetPendingRequestAfterTimeStamp "
                	+ i
        			+ " timeStamp: " + _requests.get(i).TimeStamp
        			+ " ProductId: " + _requests.get(i).ProductId
        			+ " requestId: " + _requests.get(i).RequestId);
        	
        	
            if(_requests.get(i).TimeStamp > timeStamp)
            {
            	
            	latestRequests.add(_requests.get(i));
            	
            }
          }
    	
    	RenneniaLog.i("PurchaseDatabase", 
    			"GetPendingRequestAfterTimeStamp amount: " + latestRequests.size() );
        
  		return latestRequests;
    	
    }

/**
 * Keeps the last match; because SendPurchaseInformationRequest gives one request id to every
 * notification id, this returns the entry for the last of those ids.
 */
public static PendingRequest GetPendingRequestByRequestId(String requestId) {
    
  PendingRequest latestRequest = null;
    

for(int i = 0;i<_requests.size();i++)
{
	RenneniaLog.i("PurchaseDatabase", 
			"GetPendingRequestByRequestId GetPendingRequestByRequestId: " + requestId
			+ " requestListId: " + _requests.get(i).RequestId);

    if(_requests.get(i).RequestId.equals(requestId))
    {
    	latestRequest = _requests.get(i);
    	
    }
  }

	RenneniaLog.i("PurchaseDatabase", 
			"GetPendingRequest requestId: " + requestId
			+ " latestRequest: " + latestRequest );
  
		return latestRequest;
	
}
    
    /**
     * Removes at most one request, the first in insertion order, which is the oldest; the break
     * stops the loop right after remove shifts the later entries down.
     */
    public static void RemovePendingRequest(String productId) {
        
        RenneniaLog.i("PurchaseDatabase", "RemovePendingRequest");
        for(int i = 0;i<_requests.size();i++)
        {
          if(_requests.get(i).ProductId == productId)
          {
            _requests.remove(i);
            break;
          }
        }
    
    }
}
