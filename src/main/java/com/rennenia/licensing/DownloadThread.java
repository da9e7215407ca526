/*
 * Downloads an AES-encrypted file over HTTP on a background thread. It decrypts the stream as it
 * arrives and writes the result to the target path with a .tmp suffix, then renames it into place
 * once the body length matches the length header. Progress is a fraction kept behind synchronized
 * accessors, so another thread can poll it while run() writes it. The fraction stays below 1
 * during the transfer and is set to 1.0 both on success and on any failure, so 1.0 alone does not
 * mean success.
 */
package com.rennenia.licensing;

import com.rennenia.utils.RenneniaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DownloadThread extends Thread 
{

	private String _url;
	private byte[] _rawKey;
	private String _localUrl;

	private float _progress;

	public DownloadThread(String url, String local_url,  byte[] rawKey)
	{
		_url = url;
		_localUrl = local_url;
		_rawKey = rawKey;

	}

	public synchronized float GetProgress() 
	{
		return _progress;
	}

	public synchronized void SetProgress(float progress)
	{
		_progress = progress;
	}

	@Override
	public void run()
	{
		try 
		{
			File file = new File(_localUrl);
			boolean exists = file.exists();
			RenneniaLog.i("DownloadThread", "****Start Download to SD Card!");
			RenneniaLog.i("DownloadThread", "****File " + _localUrl);
			RenneniaLog.i("DownloadThread", "****Exists: " + exists);
			String PATH = _localUrl;
			String temp = PATH + ".tmp";
			File outputFile = new File(temp);
			FileOutputStream fos = new FileOutputStream(outputFile);

			RenneniaLog.i("DownloadThread", "****File " + _localUrl + " Exists: " + exists);
			URL url = new URL(_url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			// Plain "AES" uses the provider's default mode and padding, so doFinal below must see
			// the whole ciphertext or it throws. The key comes from _rawKey, whose length must
			// suit AES or init throws.
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.DECRYPT_MODE, GetSecretKeySpec());

			// The stream starts with the payload size as a 4-byte big-endian int
			int apkSize = ReadInt(inputStream);
			int sizeRead = 0;

			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) 
			{
				// sizeRead counts the encrypted body bytes after the header, so the header must
				// give the ciphertext length, not the decrypted size.
				sizeRead += len;
				byte[] decrypted = c.update(buffer, 0, len);

				if (decrypted != null)
				{
					fos.write(decrypted);
				}

				// For example, 512 of 2048 bytes gives 0.25. The cap at 0.999 keeps 1.0 for the
				// end of run().
				float percentage = (float) sizeRead/apkSize;
				if (percentage > .999f)
				{
					percentage = .999f;
				}
				SetProgress(percentage); // percentage completed

				RenneniaLog.i("DownloadThread", "****Downloading... " + (float) sizeRead/apkSize + " sizeRead: " + sizeRead + " apksize: " + apkSize); 
			}

			RenneniaLog.i("DownloadThread", "****Download Complete on SD Card!"); 
			{
				byte[] decrypted = c.doFinal();
				if (decrypted != null)
				{
					fos.write(decrypted);
				}
			}

			fos.close();
			inputStream.close();


			// Any mismatch throws into the catch, which leaves the .tmp file in place and the
			// target path untouched.
			if(sizeRead != apkSize)
			{
				throw new Exception("Download failed");
			}

			File tempFile = new File(_localUrl + ".tmp");
			File properFile = new File(_localUrl);
			tempFile.renameTo(properFile);


			SetProgress(1.0f); //completed

			RenneniaLog.i("DownloadThread", "****Download Complete on SD Card! dir: " + _localUrl.toString() + " size: " + sizeRead); 

		}
		catch (Exception e)
		{		
			RenneniaLog.i("DownloadThread", "****Error! " + e.toString()); 
			SetProgress(1.0f); //completed
		}	
	}

	private static int ReadInt(InputStream stream) throws Exception 
	{
		int result = 0;
		for (int i = 0; i < 4; i++) 
		{
			int b = stream.read();
			if (b == -1) 
			{
				throw new Exception("Download failed");
			}
			// Bytes 0x00 0x00 0x08 0x00 give 2048. A first byte of 0x80 or more gives a negative
			// int.
			result = result * 256 + b;
		}
		return result;
	} 

	private SecretKeySpec GetSecretKeySpec() throws NoSuchAlgorithmException 
	{
		return new SecretKeySpec(_rawKey, "AES");
	} 


}
