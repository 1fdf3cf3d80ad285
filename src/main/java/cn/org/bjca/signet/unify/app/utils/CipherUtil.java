/*
 * Maps a digest-algorithm name to a MessageDigest and returns the hash of a byte array. Every
 * lookup failure becomes an unchecked RuntimeException, so callers need no checked-exception
 * handling.
 */
package cn.org.bjca.signet.unify.app.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名摘要的加密方式
 *
 */
public class CipherUtil {
	/**
	 * 签名摘要的加密方式
	 *
	 * @param algorithm 加密方式
	 * @param content 内容
	 */
	public static byte[] hash(String algorithm,byte[] content){
		// Names match case-insensitively, e.g. SHA256 and sha256 both hash with sha256. Any other
		// name throws a RuntimeException carrying that name, and a null name throws
		// NullPointerException.
		if(algorithm.equalsIgnoreCase("sha1")){
			return sha1(content);
		}else if(algorithm.equalsIgnoreCase("sha256")){
			return sha256(content);
		}else if(algorithm.equalsIgnoreCase("sm3")){
			return sm3(content);
		}else{
			throw new RuntimeException("not support!-"+algorithm);
		}
	}
	public static byte[] sm3(byte[] content){
		try {
			// Asks the provider registered as MSSP for SM3. If that provider or algorithm is
			// missing, the exception is wrapped and rethrown.
			MessageDigest md = MessageDigest.getInstance("SM3", "MSSP");
			return md.digest(content);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] sha1(byte[] content) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		return md.digest(content);
	}

	private static byte[] sha256(byte[] content) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		return md.digest(content);
	}
}
