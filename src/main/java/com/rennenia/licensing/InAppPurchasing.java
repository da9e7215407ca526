/*
 * Lets the app drive in-app purchases and a paid installer download by polling state rather than
 * receiving callbacks. Purchases and restores are sent through Licensing. Their outcomes are read
 * back from PurchaseDatabase, where BillingReceiver writes them, and are returned as
 * CatalogEntry.StateEnum indexes. SetApkLocation must run before the download, remove, install and
 * validity methods, because it sets the URL and storage directory they use. StartApkDownload then
 * runs a DownloadThread whose progress ApkDownloadProgress reads, and all platform access goes
 * through AndroidPluginActivity.curActivity.
 */
package com.rennenia.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.rennenia.app.AndroidPluginActivity;
import com.rennenia.utils.RenneniaLog;

import java.io.File;
import java.util.ArrayList;

public class InAppPurchasing 
{
	private Licensing _licensing;
	
	// AES key used to decrypt the downloaded installer
	private static byte[] _rawKey = new byte[] 
	  	                          {
			0,              0,           0,           0,          0,          
			0,              0,           0,           0,          0,       
			0,              0,           0,           0,          0,           0
	  	                         };

	private final String APK_NAME = "Installer.apk";
	private String APK_URL;
	/**
	 * Built from the package name with slashes at both ends, so _storagePath ends in "/" and
	 * StartApkDownload can append APK_NAME directly. Evaluating it needs curActivity to be set
	 * when the object is created.
	 */
	private final String APK_INSTALL_DIR = "/Android/data/" + AndroidPluginActivity.curActivity.getPackageName() + "/cache/";
	private String _storagePath;
	
	private DownloadThread _downloadThread;
	/**
	 * Milliseconds on the elapsedRealtime clock. It stays 0 until a restore is sent.
	 */
	private long _restoreTransactionsTimeStamp;
	
	public InAppPurchasing() 
	{
		RenneniaLog.i("InAppPurchasing", "****Constructor****");
		_licensing = new Licensing();
		_licensing.setContext(AndroidPluginActivity.curActivity);
		_licensing.Initialize();
	}
	
	/**
	 * Falls back to the package name when there is no telephony service or the service returns no
	 * id.
	 */
	public String GetDeviceId()
	{
		String deviceId = AndroidPluginActivity.curActivity.getPackageName();
		TelephonyManager phoneManager = (TelephonyManager) AndroidPluginActivity.curActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (phoneManager != null) 
		{
			String devId = phoneManager.getDeviceId();
			if (devId != null) 
			{
				deviceId = devId;
			}
		}
		
		return deviceId;
	}
	
	public void SetApkLocation(String url)
	{
		RenneniaLog.i("InAppPurchasing", "****SetApkLocation apk_url: " + url);
		
		APK_URL = url;
		
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		
		// Only mounted, writable external storage is used. A read-only or absent one falls back to
		// the download cache directory.
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} 
		else 
		{
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		
		if(mExternalStorageAvailable && mExternalStorageWriteable)
		{
			_storagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + APK_INSTALL_DIR;
		}
		else
		{
			_storagePath = Environment.getDownloadCacheDirectory().getAbsolutePath() + APK_INSTALL_DIR;
		}
		
		RenneniaLog.i("InAppPurchasing", "****APK_INSTALL_DIR: " + APK_INSTALL_DIR);
		RenneniaLog.i("InAppPurchasing", "****StoragePath: " + _storagePath);
		
	}
	
	public void AddCatalogEntry(String productName, String productID, boolean shouldAddToDatabase)
	{
		PurchaseDatabase.AddCatalogEntry(productName, productID, (shouldAddToDatabase ? CatalogEntry.ManagedEnum.MANAGED : CatalogEntry.ManagedEnum.UNMANAGED));
	}
	
	public boolean IsBillingSupported()
	{
		return Licensing.CheckBillingSupported();
	}
	
    public void RestoreTransactions()
    {
    	if(IsBillingSupported())
    	{
    		// back-date the timestamp by one second so requests made right away are included
    		Licensing.RestoreTransactions();
    		_restoreTransactionsTimeStamp = SystemClock.elapsedRealtime() - 1000;
		}
    }
    
    /**
     * Checks run in order: any PENDING request since the restore gives VERIFYING, otherwise at
     * least one request gives OWNED, and none leaves NONE. The two-second window overrides all of
     * these. With a restore at elapsedRealtime 10000, the stamp is 9000, and polls before 11000
     * report VERIFYING. Without billing support, NONE's index is returned.
     */
    public int GetRestoreTransactionsState()
	{
    	CatalogEntry.StateEnum returnValue = CatalogEntry.StateEnum.NONE;
		if(IsBillingSupported())
		{
			ArrayList<PendingRequest> pendingRequests = PurchaseDatabase.GetPendingRequestAfterTimeStamp(_restoreTransactionsTimeStamp);
    		
			//if there is still a pending request, we will go to verifying state.
    		for(int i = 0; i < pendingRequests.size(); ++i)
    		{
    			if(pendingRequests.get(i).State == PendingRequest.RequestStateEnum.PENDING)
    			{
    				returnValue = CatalogEntry.StateEnum.VERIFYING;
    			}
    		}
    		
    		//if there are no pending requests, we will assume everything is good:
    		if(returnValue == CatalogEntry.StateEnum.NONE && pendingRequests.size() > 0)
    		{
    			returnValue = CatalogEntry.StateEnum.OWNED;
    		}
    		
    		//within two seconds of the restore timestamp, keep reporting verifying
    		if(SystemClock.elapsedRealtime() < _restoreTransactionsTimeStamp + 2000)
    		{
    			returnValue = CatalogEntry.StateEnum.VERIFYING;
    		}
    		
    		RenneniaLog.i("InAppPurchasing", "****VerifyPurchase pendingRequest amount " + pendingRequests.size() + " state: " + returnValue);
		}
		return returnValue.index();
	}
    
    public boolean PurchaseItem(String productName)
	{
    	boolean returnValue = false;
		if(IsBillingSupported())
		{
    		RenneniaLog.i("InAppPurchasing", "****PurchaseItem " + productName);
    		CatalogEntry entry = PurchaseDatabase.GetCatalogEntryByName(productName);
    		// Unknown names and already-owned items return false without sending a request. True
    		// means only that a request was sent, and its outcome is read through
    		// GetPurchaseState.
    		if (entry == null || entry.State == CatalogEntry.StateEnum.OWNED)
    		{
    			return returnValue;
    		}
    		Licensing.SendPurchaseRequest(entry, null);
    		returnValue = true;
		}
		return returnValue;
	}
    
    public boolean RemoveApk()
	{
    	boolean returnValue = false;
		// Deletes the installer and then its directory. The result is true whenever the file
		// existed, whatever the deletes returned.
		File outputFile = new File(_storagePath, APK_NAME);
        RenneniaLog.i("InAppPurchasing", "****RemoveApk outputFile " + outputFile.toString());
        
        File p = new File(_storagePath);

		if (outputFile.exists()) 
		{
			outputFile.delete();
			p.delete();
			returnValue = true;
			RenneniaLog.i("InAppPurchasing", "****RemoveApk APK has been removed");

		}
		return returnValue;
	}
    
    public boolean StartApkDownload()
	{
    	boolean returnValue = false;
		try
		{
			if (APK_URL != null)
			{
			
				RenneniaLog.i("InAppPurchasing", "****DownloadOnSDcard " + APK_NAME); 
				RenneniaLog.i("InAppPurchasing", "****DownloadOnSDcard " + (_storagePath == null)); 
	
				File outputFile = new File(_storagePath, APK_NAME);
		        RenneniaLog.i("InAppPurchasing", "****StartFullGameDownload outputFile " + outputFile.getName());
		        
		        File p = new File(_storagePath);
		        RenneniaLog.i("InAppPurchasing", "****StartFullGameDownload file " + p.getName());
		        
				File tmp = new File(_storagePath + ".tmp");
		        if (tmp.exists())
		        {
		        	tmp.delete();
		        }
		        	
		        // An installer that is already present is reported as success without starting a
		        // new thread, so ApkDownloadProgress keeps reading any earlier thread, or 0.
		        if (!outputFile.exists()) 
				{
					// mkdirs also returns false when the directory already exists, so the logged
					// value does not by itself mean failure.
					boolean exists = p.mkdirs();
					RenneniaLog.i("InAppPurchasing", "****" + p.toString() + " create dirs: " + exists);
					
					_downloadThread = new DownloadThread(APK_URL, _storagePath + APK_NAME, _rawKey);
					_downloadThread.start();
					returnValue = true;
				}
				else
				{
					RenneniaLog.i("InAppPurchasing", "****File exists");
					returnValue = true;
				}	
	        } 
		}
		catch (Exception e)
		{				
			RenneniaLog.i("InAppPurchasing", "StartFullGameDownload Error! " + e.toString()); 
		}	

		return returnValue;

	}
    
    /**
     * Returns 0 before any download starts. The thread reports 1.0 both after success and after a
     * failure.
     */
    public float ApkDownloadProgress()
    {
    	RenneniaLog.i("InAppPurchasing", "****FullGameDownloadProgress");
    	float progress = 0;
    	if(_downloadThread != null)
    	{
    		progress = _downloadThread.GetProgress();
    	}
        return progress;
    }
    
    /**
     * The latest request for the product sets the state first, and then an OWNED catalog entry
     * overrides it. For example, an owned entry whose last request FAILED reports OWNED. An
     * unknown name, or an entry that has no request and is not owned, stays NETWORK_ERROR, the
     * same as when billing is unsupported.
     */
    public int GetPurchaseState(String productName)
	{
    	CatalogEntry.StateEnum returnValue = CatalogEntry.StateEnum.NETWORK_ERROR;
		if(!IsBillingSupported())
		{
			returnValue = CatalogEntry.StateEnum.NETWORK_ERROR;
		}
		else
		{
    		CatalogEntry entry = PurchaseDatabase.GetCatalogEntryByName(productName);
    		PendingRequest pendingRequest = entry != null ? PurchaseDatabase.GetLatestPendingRequest(entry.ProductId) : null;
    		if(pendingRequest != null)
    		{
    			switch(pendingRequest.State)
    			{
    			case PENDING:
    				returnValue = CatalogEntry.StateEnum.UPDATING;
    				break;
    			case SUCCESS:
    				returnValue = CatalogEntry.StateEnum.OWNED;;
    				break;
    			case FAILED:
    				returnValue = CatalogEntry.StateEnum.NETWORK_ERROR;
    				break;
    			case CANCELED:
    				returnValue = CatalogEntry.StateEnum.USER_CANCELLED;
    				break;
    			}
    			
    			RenneniaLog.i("InAppPurchasing", "****VerifyPurchase pendingRequest Valid name:" + productName + " state: " + returnValue);
    		}
    		
    		if(entry != null && entry.State == com.rennenia.licensing.CatalogEntry.StateEnum.OWNED)
    		{
    			returnValue = entry.State;
    			RenneniaLog.i("InAppPurchasing", "****VerifyPurchase CatalogEntry Valid State=Owned name:" + productName + " state: " + returnValue);
    		}
    		
    		RenneniaLog.i("InAppPurchasing", "****VerifyPurchase pendingRequest " + pendingRequest + " entry: " +entry);
		}
		return returnValue.index();
	}
  
    /**
     * Only the directory's existence is checked before an ACTION_VIEW intent asks the system to
     * open the installer file as an Android package archive.
     */
    public boolean InstallApk()
	{
		Intent intent = null;
		boolean returnValue = false;
		RenneniaLog.i("InAppPurchasing", "****InstallFullGame"); 
		File folderDir = new File(_storagePath);

		if (folderDir.exists())
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(_storagePath, APK_NAME)), "application/vnd.android.package-archive");    
			AndroidPluginActivity.curActivity.startActivity(intent); 
			returnValue = true;
		}
		
		return returnValue;
	}

    /**
     * Validity here means only that the storage directory exists. The installer file and its
     * content are not checked.
     */
    public boolean IsApkValid()
	{
		boolean returnValue = false;
		File folderDir = new File(_storagePath);
		if (folderDir.exists())
		{
			returnValue = true;
		}
		return returnValue;
	}
}
