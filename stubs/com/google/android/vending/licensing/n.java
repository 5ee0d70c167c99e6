package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's policy, which would keep the server's answers through
 * the obfuscator. The stand-in licence client never gets an answer to keep.
 */
public class n
{
    final Context context;
    final AESObfuscator obfuscator;

    public n(Context context, AESObfuscator obfuscator)
    {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
