package com;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * Reads the kit names and checksums out of the binary app.sab and kits.scode files. A missing file
 * gives an empty vector.
 */
public class BinToKits
{
	/////////////////////////////////////////////////////////////////////////////////////////
	//app.sab file loader
	///////////////////////////////////////////////////////////////////////////////////////////
	public static Vector<Fcn.KitData> sab(String filePath)
	{
		File file = new File(filePath);
		Vector<Fcn.KitData> kdv = new Vector<Fcn.KitData>();
		byte[] nameBuf = new byte[64];		//name buffer
		
		if (!file.exists())
			return kdv;

		int sabSize;
		
		try 
		{
			FileInputStream fis;
			//open app.sab file
			sabSize = (int)file.length();
			byte[] sabData = new byte[sabSize];	//allocate byte array of suitable size
			fis = new FileInputStream(file);
			fis.read(sabData, 0, sabSize);	//copy sab data to byte array
			fis.close();
			
			// create a ByteBuffer wrapped around bytearray 
			ByteBuffer bb = ByteBuffer.wrap(sabData);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.position(8);			//go to location of # kits
			int kitQty = bb.get();
			Fcn.KitData kit;
			
			//walk through kit data
			for (int i = 0; i < kitQty; ++i)
			{
				//get kit name
				int j = 0;
				byte dchar;
				do
				{
					dchar = bb.get();
					nameBuf[j++] = dchar;
				} while (dchar != 0);
				// j counts the terminator, so j-1 leaves it out of the name.
				String nameStr = new String(nameBuf, 0, j-1);
				
				//get checksum
				int checksum  = bb.getInt();
				// Gives hex without leading zeros: 0x00AB12CD becomes "ab12cd", and a negative
				// value such as 0xFFFFFFFF becomes "ffffffff".
				String chkStr = Integer.toHexString(checksum);
				
				
				//create KitData object, w/ null version string
				kit = new Fcn.KitData(nameStr, chkStr, null, null);
				kdv.add(kit);
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return kdv;

	}
	
	

	/////////////////////////////////////////////////////////////////////////////////////////
	//kits.scode file loader
	///////////////////////////////////////////////////////////////////////////////////////////

	public static Vector<Fcn.KitData> scode(String filePath)
	{
		File file = new File(filePath);
		Vector<Fcn.KitData> kdv = new Vector<Fcn.KitData>();
		byte[] buffer = new byte[64];		//name buffer
		
		if (!file.exists())
			return kdv;

		int bufSize;
		
		try 
		{
			FileInputStream fis;
			//open kits.scode file
			bufSize = (int)file.length();
			byte[] data = new byte[bufSize];	//allocate byte array of suitable size
			fis = new FileInputStream(file);
			fis.read(data, 0, bufSize);	//copy file data to byte array
			fis.close();
			
			// create a ByteBuffer wrapped around bytearray 
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			//check for magic number
			int magic = bb.getInt();
			if (magic != 0x5ED0BA07)
				return null;		//not a kits.scode, return null
			
			bb.position(20);
			// The 16-bit value at offset 20 is in 4-byte units: 0x0010 means byte 64. The one-byte
			// kit count at offset 22 follows it.
			int kitIdx = bb.getShort();		//get index to start of kits
			kitIdx *= 4;		//scale index to start of kits
			
			int kitQty = bb.get();
			
			//walk through kit data
			for (int i = 0; i < kitQty; ++i)
			{
				// The absolute getShort leaves the position alone. Table entries are 2 bytes
				// apart, which is why kitIdx advances by 2 per kit.
				int kitPtr = bb.getShort(kitIdx);		//get pointer to kit record
				// Without the mask, 0x8000 would read as -32768. Masked it is 32768, which times 4
				// gives byte 131072.
				kitPtr = kitPtr & 0xFFFF;		//force result to be unsigned
				kitPtr *= 4;		//scale pointer to kit record data
				
				// Each kit record holds: kit number (2), name index (2), version index (2), an
				// unused field (2), then the checksum (4).
				bb.position(kitPtr + 2);		//skip the kit number
				
				int nameIdx = bb.getShort();		//get kit name index
				nameIdx &= 0xFFFF;		//force result to be unsigned
				nameIdx *= 4;		//scale kit name index
				
				int versionIdx = bb.getShort() & 0xFFFF;		//force result to be unsigned
				versionIdx *= 4;		//scale version index
				
				bb.getShort();		//skip unused field
				
				int checksum = bb.getInt();
				String chkStr = Integer.toHexString(checksum);
				
				bb.position(nameIdx);
				
				//get kit name
				int j = 0;
				byte dchar;
				do
				{
					dchar = bb.get();
					buffer[j++] = dchar;
				} while (dchar != 0);
				String nameStr = new String(buffer, 0, j-1);
				
				//get version string
				bb.position(versionIdx);
				j = 0;
				do
				{
					dchar = bb.get();
					buffer[j++] = dchar;
				} while (dchar != 0);
				String versionStr = new String(buffer, 0, j-1);
				
				//create KitData object, and add to KitData vector
				Fcn.KitData kit = new Fcn.KitData(nameStr, chkStr, versionStr, null);
				kdv.add(kit);
				kitIdx +=2;
				
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return kdv;

	}
	
}
