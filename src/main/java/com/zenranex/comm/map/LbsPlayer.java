package com.zenranex.comm.map;

/**
 * One player on the map of nearby players, as the game hands it to addOnePlayer.
 */
public class LbsPlayer {
	public int id;
	public double la;
	public double lo;
	public int index;
	public int level;
	/** Asset name of the player's own picture. */
	public String icon;
	/**
	 * Key under which BitMapDownloader fetches and keeps this player's avatar.
	 */
	public long facebookid;
}
