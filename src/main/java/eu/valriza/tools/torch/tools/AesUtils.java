/*
 * Converts between byte arrays and uppercase hex, and wraps AES encryption and decryption of
 * strings so encrypted values can be kept as hex text. Keys arrive as hex: 32 hex characters
 * become a 16-byte key. The string wrappers return an empty string on any failure instead of
 * throwing.
 */
package eu.valriza.tools.torch.tools;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils
{
	public static String getKey()
	{
		return ("REPLACE_WITH_32_HEX_CHAR_AES_KEY");
	}

	/**
	 * Any failure, from bad hex to a wrong key or bad padding, yields an empty string, which
	 * callers cannot tell apart from an empty plaintext.
	 */
	public static String decryptHex(String key128, String valueHex)
	{
		String retValue = "";
		try
		{
			byte[] enc = fromHex(valueHex);
			byte[] key = fromHex(key128);
			byte[] rawText = aesDecrypt(key, enc);
			// Decodes with the platform default charset, matching getBytes in encryptToHex.
			retValue = new String(rawText);
		}
		catch (Exception eee)
		{
			retValue = "";
		}
		return retValue;
	} // decryptHex

	public static String toHex(byte[] value)
	{
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer(value.length * 2);
		for (int i = 0; i < value.length; i++)
		{
			appendHexByte(sb, value[i]);
		}
		return sb.toString();
	} // toHex

	private static void appendHexByte(StringBuffer sb, byte b)
	{
		// Writes the high nibble, then the low one. The byte -1 gives (b >> 4) & 0x0f = 15 and b &
		// 0x0f = 15, so "FF"; the mask undoes sign extension.
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
	} // appendHexByte

	public static byte[] fromHex(String hex)
	{
		// Uses two characters per byte, so an odd trailing character is ignored. A non-hex pair
		// throws NumberFormatException, which the string wrappers catch.
		byte[] binary = new byte[hex.length() / 2];
		for (int i = 0; i < binary.length; i++)
		{
			binary[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return binary;
	} // fromHex

	private static byte[] aesDecrypt(byte[] key128, byte[] valueBinaryEnc) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte retValueB[] = null;
		SecretKeySpec secretKey = new SecretKeySpec(key128, "AES");
		// Only the algorithm is named, so the provider's default mode and padding apply.
		// aesEncrypt uses the same transformation string, so both directions agree.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		retValueB = cipher.doFinal(valueBinaryEnc);
		return retValueB;
	}  // aesDecrypt

	public static String encryptToHex(String key128, String value)
	{
		String retValue = "";
		try
		{
			byte[] rawText = value.getBytes();
			byte[] key = fromHex(key128);
			byte[] enc = aesEncrypt(key, rawText);
			retValue = toHex(enc);
		}
		catch (Exception eee)
		{
			retValue = "";
		}
		return retValue;
	} // encryptToHex

	private static byte[] aesEncrypt(byte[] key128, byte[] value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte retValueB[] = null;
		SecretKeySpec secretKey = new SecretKeySpec(key128, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		retValueB = cipher.doFinal(value);
		return retValueB;
	}  // aesEncrypt

} // class AesUtils
