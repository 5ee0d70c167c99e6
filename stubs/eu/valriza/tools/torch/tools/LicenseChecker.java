package eu.valriza.tools.torch.tools;

import android.content.Context;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.n;

/**
 * Stand-in for the licence-server client. No licence server can be reached here, so every check
 * is refused: the callback's c(int) gets NO_SERVER, which is not the retry code 291.
 */
public class LicenseChecker
{
    /** The answer to every check: no licence server. */
    public static final int NO_SERVER = 1;

    public LicenseChecker(Context context, n policy, String publicKey)
    {
    }

    public void checkAccess(LicenseCheckerCallback callback)
    {
        // Calls back before checkAccess returns; the library's checker answers later, from the
        // licensing service.
        callback.c(NO_SERVER);
    }
}
