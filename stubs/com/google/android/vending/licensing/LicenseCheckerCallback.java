package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback: the three answers a licence check can give.
 */
public interface LicenseCheckerCallback
{
    /** The licence is valid. */
    void a(int reason);

    /** The licence is refused. */
    void b(int reason);

    /** The check could not be done; 291 asks for a retry. */
    void c(int errorCode);
}
