/*
 * Registers every Video in a shared static list as it is built, so a script can refer to a video
 * by an int id instead of holding the object.
 */
package com.rennenia.utils;

import java.util.ArrayList;

/**
 * A video the game's scripts can play with AndroidPluginUnityEntry.PlayVideo. Like Polygon, each
 * Video enters the list when it is made and takes the next id, starting at 0. Markers are
 * positions in the video in milliseconds that a skip jumps to.
 */
public class Video
{
	private static int nextId = 0;

	public static ArrayList<Video> videos = new ArrayList<Video>();

	/**
	 * The field initializer runs before the constructor body, so the first Video takes 0 and the
	 * increment then readies 1 for the next.
	 */
	private int _id = Video.nextId;
	private String _file;
	private int[] _markers;

	public Video( String file, int[] markers ) {
		Video.nextId++;
		_file = file;
		_markers = markers;
		Video.videos.add( this );
	}

	public int GetId() {
		return _id;
	}

	public String GetFile() {
		return _file;
	}

	public int[] GetMarkersArray() {
		return _markers;
	}
}
