/*
 * Reads config.txt once into a map that HasKey and GetValue then answer from. The folder comes
 * from AndroidPluginActivity.curActivity, so that activity must be set before LoadFromFile is
 * called.
 */
package com.rennenia.utils;

import com.rennenia.app.AndroidPluginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The user's key=value settings in config.txt of the app's external files folder. A missing file
 * gives no keys.
 */
public class ConfigFile
{
	private HashMap<String, String> _values = new HashMap<String, String>();

	public void LoadFromFile() {
		File file = new File( AndroidPluginActivity.curActivity.getExternalFilesDir( null ), "config.txt" );
		if ( !file.exists() ) {
			return;
		}
		try ( BufferedReader reader = new BufferedReader( new FileReader( file ) ) ) {
			String line;
			while ( ( line = reader.readLine() ) != null ) {
				// Only the first '=' splits a line, so "a=b=c" stores key a with value "b=c". A
				// line with no '=', or one starting with it, is skipped, and a later line with the
				// same key replaces the earlier value.
				int split = line.indexOf( '=' );
				if ( split > 0 ) {
					_values.put( line.substring( 0, split ).trim(), line.substring( split + 1 ).trim() );
				}
			}
		} catch ( IOException e ) {
			// A read error keeps the lines already stored.
			RenneniaLog.e( "ConfigFile", "Could not read " + file + ": " + e.getMessage() );
		}
	}

	public boolean HasKey( String key ) {
		return _values.containsKey( key );
	}

	public String GetValue( String key ) {
		return _values.get( key );
	}
}
