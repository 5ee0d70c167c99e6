/*
 * Reads three AES-encrypted hex strings from AppPreferences, decrypts them with the AesUtils key,
 * and works out how many minutes have passed since the stored time. The date value decides whether
 * a record exists at all.
 */
package eu.valriza.tools.torch.tools;

import eu.valriza.tools.torch.keys.AppPreferences;

import java.util.Calendar;

public class RecordLoader
{
    public class StoredRecord
    {
        public String name;
        public String stamp;
        public String token;
        public long savedTime;
        public long currentTime;
        public long elapsedTime;

        public StoredRecord(String name, String stamp, String token, long savedTime, long currentTime, long elapsedTime)
        {
            this.name = name;
            this.stamp = stamp;
            this.token = token;
            this.savedTime = savedTime;
            this.currentTime = currentTime;
            this.elapsedTime = elapsedTime;
        }
    } // StoredRecord

    private AppPreferences store = null;

    public RecordLoader(AppPreferences store)
    {
        this.store = store;
    }

    /**
     * Returns null when no date is stored or when any outer step throws. A missing name or token
     * becomes an empty string, as does a value that decryptHex cannot decrypt.
     */
    public StoredRecord loadRecord()
    {
        StoredRecord retValue = null;
        try
        {
            String limitNameHex = store.getString(AppPreferences.lastDownloadLimit, "");
            String limitName = "";
            if (!limitNameHex.equals("")) limitName = AesUtils.decryptHex(AesUtils.getKey(), limitNameHex);

            String limitTokHex = store.getString(AppPreferences.lastDownloadVersion, "");
            String limitTok = "";
            if (!limitTokHex.equals("")) limitTok = AesUtils.decryptHex(AesUtils.getKey(), limitTokHex);

            String limitDatHex = store.getString(AppPreferences.lastDownloadDate, "");
            if (!limitDatHex.equals(""))
            {
                String limitDatDec = AesUtils.decryptHex(AesUtils.getKey(), limitDatHex);
                long limitDateMili = 0;
                long currentTimeMili = 0;
                long elapsedTime = 0;
                try
                {
                    final Calendar cal2 = Calendar.getInstance();
                    // The stored date is read as minutes since the epoch, to match the current
                    // time below. If it is not a number, for example empty after a failed
                    // decryption, the saved and current times become 0 and elapsedTime stays 0.
                    limitDateMili = Long.parseLong(limitDatDec);
                    // current time in minutes
                    currentTimeMili = (cal2.getTimeInMillis() / (60 * 1000));
                    // Example: a stored value of 1000 and a current value of 1090 give an elapsed
                    // time of 90 minutes.
                    elapsedTime = currentTimeMili - limitDateMili;
                }
                catch (Exception eee)
                {
                    limitDateMili = 0;
                    currentTimeMili = 0;
                }
                // stamp keeps the decrypted date text as read, even when it did not parse.
                retValue = new StoredRecord(limitName, limitDatDec, limitTok, limitDateMili, currentTimeMili, elapsedTime);
            }
        }
        catch (Exception eeeee)
        {
        }

        return (retValue);
    }

} // class RecordLoader
