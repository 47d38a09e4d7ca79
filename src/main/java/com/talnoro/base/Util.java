/*
 * Static helpers for stripping quote and whitespace characters, truncating text, strict date
 * checking, loose number parsing, MD5 hashing and DES encryption with a fixed key.
 */
package com.talnoro.base;

import java.security.Key;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Util {
	
	/**
	 * Removes newline, carriage return, tab, single quote, backtick and double quote; formatOrder
	 * below applies the identical removals.
	 */
	public static String format(String sidx){
		String tmp=sidx.replace("\n", "");
		tmp=tmp.replace("\r", "");
		tmp=tmp.replace("\t", "");
		tmp=tmp.replace("'", "");
		tmp=tmp.replace("`", "");
		tmp=tmp.replace("\"", "");
		return tmp;
	}
	
	public static String formatOrder(String sidx){
		String tmp=sidx.replace("\n", "");
		tmp=tmp.replace("\r", "");
		tmp=tmp.replace("\t", "");
		tmp=tmp.replace("'", "");
		tmp=tmp.replace("`", "");
		tmp=tmp.replace("\"", "");
		return tmp;
	}
	
	public static String formatOrderDir(String sord){
		// Anything but exactly "asc", such as "ASC", yields "desc".
		return sord.equals("asc")?"asc":"desc";
	}
	
	public static String setStringLength(String value, int size) {
		if(value.length()>size)
			value = value.substring(0, size) + "...";
		return value;
	}

	public static String setSimpleDateFormat(Date date) {
		return (new SimpleDateFormat(Constants.DATE_FORMAT).format(date));
	}

	public static String validateDate(String date) {
		if (date == null)
			return null;
		// Each pattern is tried non-leniently and must consume the whole string; the input itself
		// is returned on the first match, otherwise null.
		for (String pattern : new String[] {Constants.DATE_FORMAT, Constants.MONTH_FORMAT, Constants.YEAR_FORMAT}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (format.parse(date, position)!=null && position.getIndex()==date.length()) return date;
		}
		return null;
	}

	public static byte[] incode(String text) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(text.getBytes("UTF8"));
			return algorithm.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fallback when MD5 or UTF8 is unavailable: the raw bytes in the platform charset, not a
		// 16-byte digest.
		return text.getBytes();
	}
	
	public static Long getLongValue(String text) {
		if(text==null || text.equals(""))
			return 0l;
		try{
			return Long.valueOf(text);
		}catch(Exception e){
			try{
				// Decimal text is truncated toward zero: "3.7" gives 3.
				return new Float(Float.parseFloat(text)).longValue();
			}catch(Exception e1){
				// Last resort uses the first character: getNumericValue of 'a' is 10, giving 1,
				// while a character with no numeric value gives -1, so -10.
				return new Long(Character.getNumericValue(text.charAt(0))-9);
			}
		}
	}
	
	/**
	 * Both encrypt and decrypt decode this into the DES key, so data only round-trips while this
	 * public mutable field keeps its value.
	 */
	public static String hexString = "0123456789abcdef";
	
	public static byte[] encrypt(String plainText)
	{
		try {
			byte[] plainTextBytes = plainText.getBytes("UTF8");
			byte[] keyBytes = Hex.decodeHex(hexString.toCharArray());
			Key key = new SecretKeySpec(keyBytes, "DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(plainTextBytes);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers receive null on any failure, and decrypt behaves the same way.
			return null;
		}
	}

	public static String decrypt(byte[] messageByte) {
		try {
			byte[] keydata = Hex.decodeHex(hexString.toCharArray());
			Key key = new SecretKeySpec(keydata, "DES");
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decryptedBytes = cipher.doFinal(messageByte);
			return new String(decryptedBytes, "UTF8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
