package com;

public class Encrypt
{
	
	/**
	 * Encodes a block of data, framing it with a low and high check byte.
	 * @param ascArray - data to encode
	 * @return encoded block, two bytes longer than the input
	 */
	public static byte[] encodeBlock(byte[] ascArray)
	{
		int hash;
		int i;
		int hi_check;
		int check;
		int lo_check;
		int c;
		
		// The output is two bytes longer than the input: lo check first, hi check last, data
		// between. Empty input gives only the two check bytes.
		int encArraySize = ascArray.length + 2;
		byte[] encArray = new byte[encArraySize];
		
		//build encoded hmac:  data + 2 byte check
		//calc check
		check = 0;
		for(i=0; i<ascArray.length; ++i)
			check += (ascArray[i] & 0x7F);
		// Bit 7 of the sum is dropped: a sum of 300 (0x12C) gives lo 0x2C and hi 0x01. Both stay
		// below 0x80, so decodeBlock reads them back non-negative and builds the same seed.
		lo_check = (byte)(check & 0x7F);
		hi_check = (byte)((check >> 8) & 0x7F);
		encArray[0] = (byte)lo_check;
		encArray[encArraySize - 1] = (byte)hi_check;
		
		//initialize hash
		hash = 0x1505;			//5381 is magic num for DJB2 hash
		hash += (lo_check | (hi_check<<8));		//add the hmac to it
		
		//run characters thru hashing and escaping
		for(i=0; i<ascArray.length; ++i) 
		{
			c = hash + (ascArray[i]);
			encArray[i+1] = (byte)c;

			// Int overflow wraps the same way in both methods, so encoder and decoder stay in
			// step.
			hash = (hash << 5) + hash;		//multiply hash by 33
		}
		
		return encArray;
	}

	
	/**
	 * Decodes a block produced by encodeBlock.
	 * @param encArray
	 * @return decoded data
	 */
	public static byte[] decodeBlock(byte[] encArray)
	{
		int i;
		int hash;
		byte[] ascArray = null;
		
		int encArraySize = encArray.length - 2;
		ascArray = new byte[encArraySize];
		
		//get hi and lo check values
		int rcvd_lo = encArray[0];
		int rcvd_hi = encArray[encArray.length - 1];
		
		//build hash from hi and lo char values and remove hi and lo rcvd csum
		hash = 0x1505;			//5381 is magic num for DJB2 hash
		hash += (rcvd_lo + (rcvd_hi<<8));		//add the hmac to it
		
		//run characters thru hashing and descaping
		for(i=0; i<encArraySize; ++i)
		{
			// Only the low 7 bits come back, so bytes above 0x7F do not round-trip. The input
			// needs at least the two check bytes.
			ascArray[i] = (byte)(encArray[i+1] - (hash & 0x7F));
			ascArray[i] &=  0x7F; 
			hash = (hash << 5) + hash;		//multiply hash by 33
		}
		return ascArray;
	}

}
