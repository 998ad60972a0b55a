/*
 * Holds a DAB channel's frequency block, sub-channel id and name in public mutable fields.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.type;

public class DABChannelIndicator {
	public int frequencyBlock = 0;
	public int subChannelId = 0;
	public String name = "";
	
	public DABChannelIndicator()
	{
	}
	
	/**
	 * Stores the arguments unchecked, so a null name replaces the empty default.
	 */
	public DABChannelIndicator(int frequencyBlock, int subChannelId, String name)
	{
		this.frequencyBlock = frequencyBlock;
		this.subChannelId = subChannelId;
		this.name = name;
	}
}
