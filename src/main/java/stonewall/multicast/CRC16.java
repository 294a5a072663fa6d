/*
 * Computes a 16-bit CRC with generator 0x1021 over bytes passed one at a time to update. It starts
 * from a zero register, which reset restores, and returns the result as an int or as a two-byte
 * big-endian array.
 */
package stonewall.multicast;

import java.math.BigInteger;

public class CRC16
{
    public int value;

    public CRC16()
    {
        value = 0;
    }

    public void update(byte aByte)
    {
        // Bits are fed most significant first: after each left shift, bit 8 of a holds the next
        // bit of the byte, from bit 7 down to bit 0, so the sign extension of a negative byte
        // never reaches it.
        int a = (int)aByte;
        for(int i = 7; i >= 0; i--) {
            a <<= 1;
            int b = (a >>> 8) & 1;
            if((value & 0x8000) != 0)
                value = ((value << 1) + b ^ 0x1021);
            else
                value = (value << 1) + b;
         }
        value &= 0xffff;
    }

    public void reset()
    {
        value = 0;
    }

    public int getCRC16_int()
    {
        return value;
    }
    
    public byte[] getCRC16_bytes()
    {
        // BigInteger yields one byte below 0x80, two up to 0x7fff, and three with a leading zero
        // from 0x8000; every case is reduced to two bytes, e.g. 0x1234 gives {0x12, 0x34} and 0
        // gives {0, 0}.
        String crc_hex = Integer.toHexString(value);
        BigInteger bi = new BigInteger(crc_hex, 16);
        byte[] crc_bytes = bi.toByteArray();
        byte[] ret = new byte[2];
        if(crc_bytes.length == 2) {
        	return crc_bytes;
        }
        else if(crc_bytes.length < 2) {
        	ret[0] = 0x00;
        	ret[1] = crc_bytes[0];
        	return ret;
        }
        else {
        	// a leading sign byte was added by BigInteger; skip it
        	ret[0] = crc_bytes[1];
        	ret[1] = crc_bytes[2];
        	
        	return ret;
        }
    }

    public static void main(String[] args) {
        CRC16 crc = new CRC16();

        byte[] a = {(byte)0xdc, (byte)0xba, 0x01, 0x05, 0x53, 0x43, 0x4f, 0x55, 0x54};
        // The sum is 63795, printed as f933.
        int sum = Integer.parseInt("5455", 16) + Integer.parseInt("4f43", 16) + Integer.parseInt("5305", 16) + Integer.parseInt("01ba", 16) + Integer.parseInt("dc", 16);
        new BigInteger(String.valueOf(sum), 10).toByteArray();
        System.out.println(Integer.toHexString(sum));
        
    }
}
