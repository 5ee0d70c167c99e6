package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator of stored licence answers. The stand-in
 * licence client stores no answer, so it only keeps what it is built from.
 */
public class AESObfuscator
{
    final byte[] salt;
    final String packageName;
    final String deviceId;

    /**
     * Stores its inputs only; the library's derives an AES key.
     */
    public AESObfuscator(byte[] salt, String packageName, String deviceId)
    {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
