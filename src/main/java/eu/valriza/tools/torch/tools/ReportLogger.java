/*
 * Keeps a log of torch events in the private file report_data.txt, one line per entry, while the
 * logsEnabled preference is on. log either appends one line directly or, in synchronous mode,
 * reads the whole file, adds the entry and rewrites it with at most maxEntries lines. Each line
 * holds a timestamp, the source and type as numeric codes, and a message, separated by "&".
 * readEntries parses the lines back into the shared entries list, which getReportText and getCount
 * also use.
 */
package eu.valriza.tools.torch.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import eu.valriza.tools.torch.keys.AppPreferences;

/**
 * Writes report entries to an internal log file if logging is enabled in the preferences.
 */
public class ReportLogger {

    /**
     * Upper bound on lines kept by a synchronous rewrite; at zero, log always appends instead.
     */
    private int maxEntries = 1000;

    private Context context;

    private ReportSource source;

    /**
     * Reused by readEntries, which clears and refills it, so it holds the last read plus anything
     * log added to it.
     */
    public ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();

    public class ReportEntry {

        public long timestamp;

        public ReportSource source;

        public ReportType type;

        public String message;

        /**
         * Class ReportEntry constructor
         *
         * Parameters:
         *   long tstamp            Milliseconds timestamp
         *   ReportSource source    Source
         *   ReportType type        Type
         *   String message         Message
         */  
        public ReportEntry(long tstamp, ReportSource source, ReportType type, String message) {
            this.timestamp = tstamp;
            this.source = source;
            this.type = type;
            this.message = message;
        }
    }

    public enum ReportSource {

        /**
         * These codes are what the file stores, so changing a number changes how existing lines
         * are read back.
         */
        RSS_UNKNOWN(0),
        RSS_RECEIVER_SYSTEM_EVENT(1),
        RSS_RECEIVER_WIDGET_PROVIDER(2),
        RSS_SHAKE_DETECTOR(3),
        RSS_MAIN_ACTIVITY(4),
        RSS_SERVICE_MAIN_APPLICATION(5),
        RSS_SYSTEM(6);

        private int code;

        ReportSource(int code) {
            this.code = code;
        }

        public int getCode() {return this.code;}

        /**
         * A code with no match, for example 99, maps to RSS_UNKNOWN instead of failing.
         */
        public static ReportSource fromCode(int code) {
            for(ReportSource type:ReportSource.values()){
                if(type.getCode()==code) { return type; }
            }

            return RSS_UNKNOWN;
        }

        @Override
        public String toString() {
            // The string form is the numeric code; formatLine and getReportText both rely on this.
            return AppUtils.intToString(this.code);
        }
    }

    public enum ReportType {

        RST_UNKNOWN(0),
        RST_ERROR(1),
        RST_INFO(2),
        RST_SHAKE_ON(3),
        RST_SHAKE_OFF(4),
        RST_POWER_BUTTON_ON(5),
        RST_POWER_BUTTON_OFF(6),
        RST_WIDGET_ON(7),
        RST_WIDGET_OFF(8),
        RST_ALARM_ON(9),
        RST_ALARM_OFF(10),
        RST_APP_ON(11),
        RST_APP_OFF(12),
        RST_TORCH_CHANGE_STATUS(13);

        private int code;

        ReportType(int code) {
            this.code = code;
        }

        public int getCode() {return this.code;}

        /**
         * A code with no match, for example 42, maps to RST_UNKNOWN.
         */
        public static ReportType fromCode(int code) {
            for(ReportType type:ReportType.values()){
                if(type.getCode() == code) { return type; }
            }

            return RST_UNKNOWN;
        }

        @Override
        public String toString() {
            return AppUtils.intToString(this.code);
        }
    }

    /**
     * Class Logger constructor
     */  
    public ReportLogger(Context ctx, ReportSource applicationSource) {
        this.context = ctx;
        this.source = applicationSource;
    }

    /**
     * Format log line
     */  
    private String formatLine(long tstamp, ReportSource applicationSource, ReportType type, String message) {
        // "&" in the message becomes a space, so a line always splits back into exactly four
        // fields. For example, RSS_MAIN_ACTIVITY, RST_APP_ON and "a&b" give the fields 4, 11 and
        // "a b" after the timestamp. The trailing \r\n is removed again by readLine.
        return String.format(
            "%1$s&%2$s&%3$s&%4$s\r\n", 
            AppUtils.longToString(tstamp),
            applicationSource.toString(),
            type.toString(),
            message.replace("&", " ")
        );
    }

    /**
     * Append a new log to the existing file
     *
     * Parameters:
     *   ReportSource applicationSource   Source
     *   ReportType type Type
     *   String message         Message
     */  
    private void appendToFile(ReportSource applicationSource, ReportType type, String message) {

        try {
            // MODE_APPEND adds the line at the end without reading the file, so this path does not
            // enforce maxEntries.
            OutputStreamWriter unbufferedWriter = new OutputStreamWriter(
                this.context.openFileOutput(
                    "report_data.txt",
                    Context.MODE_APPEND
                )
            );

            BufferedWriter file = new BufferedWriter(unbufferedWriter);

            file.write(formatLine(TimeUtils.currentTimeMillis(), applicationSource, type, message));

            // After writing close the file
            file.close();
            unbufferedWriter.close();
        } catch (IOException ioe) {
            ioe.printStackTrace(); 
        }
    }

    /**
     * Output items to a file
     *
     * Parameters:
     *   ArrayList<ReportEntry> fileItems Items
     *   int target                       1: write to the internal log file, 2: write to a new file on external storage
     */  
    private void writeEntries(ArrayList<ReportEntry> fileItems, int target) {

        try {
            int startIndex = 0; // Starting index
            // Keeps only the newest maxEntries: for example, 1005 items give startIndex 5, so
            // items 5 to 1004 are written.
            if (this.maxEntries < fileItems.size()) {
                startIndex = fileItems.size() - this.maxEntries;
            }
            FileOutputStream outputStream = null;
            if (target == 1) {
                outputStream = this.context.openFileOutput(
                    "report_data.txt",
                    Context.MODE_APPEND
                );
            } else {
                if (target == 2) {
                    String fileName = "report_" +
                        TimeUtils.formatNow("yyyy-MM-dd_hh-mm-ss") +
                        ".txt"
                    ;
                    File folder = new File(Environment.getExternalStorageDirectory(), "/Torch");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File file = new File(folder, fileName);
                    if (file.exists() && !file.canWrite() || !file.exists() && !file.getParentFile().canWrite()) {
                        return; // Return if path does not exist or it cannot write to it
                    }
                    new FileOutputStream(file);
                }
            }
            OutputStreamWriter unbufferedWriter = new OutputStreamWriter(outputStream, "UTF8"); // Use encoding utf8

            BufferedWriter file = new BufferedWriter(unbufferedWriter);

            // The append stream is opened before the file is emptied; appends always go to the
            // current end, so the emptied file ends up holding only the entries written below.
            clearFile(); // Truncate before writing

            for (int k=startIndex; k<fileItems.size(); k++) {
                ReportEntry entry = fileItems.get(k);
                file.write(
                    formatLine(
                        entry.timestamp,
                        entry.source,
                        entry.type,
                        entry.message
                    )
                );
            }
            // After writing close the file
            file.close();
        } catch (FileNotFoundException ex) {
            Log.e(
                "VON2", 
                "File not found: " + 
                ex.toString()
            );
        } catch (IOException ex) {
            Log.e(
                "VON2", 
                "Can not read file: " + 
                ex.toString()
            );
        }                        
    }

    /**
     * Read contents from file
     *
     * Returns:
     *   Object         ArrayList
     */  
    private ArrayList<ReportEntry> readEntries() {
        try {
            // Read all lines from the existing file into an emptied list
            this.entries.clear();
            // A missing file raises FileNotFoundException, which is logged and leaves entries
            // empty.
            FileInputStream inputStream = this.context.openFileInput("report_data.txt");
            if (inputStream != null) {
                InputStreamReader unbufferedReader = new InputStreamReader(inputStream);
                BufferedReader file = new BufferedReader(unbufferedReader);        

                String line;
                while ((line = file.readLine()) != null)   {
                    // Lines that do not split into exactly four fields are skipped.
                    String[] params = line.split("&");

                    if (params.length == 4) {
                        ReportEntry entry = new ReportEntry(
                            AppUtils.parseLong(params[0]),
                            ReportSource.fromCode(
                                AppUtils.parseInteger(params[1])
                            ),
                            ReportType.fromCode(
                                AppUtils.parseInteger(params[2])
                            ),
                            params[3]
                        );
                        this.entries.add(entry);
                    }
                }
            }
            inputStream.close();
        } catch (NullPointerException npe) {
            Log.e("VON2", "NullPointerException: " + npe.getMessage());
        } catch (FileNotFoundException ex) {
            Log.e("VON2", "File not found: " + ex.getMessage());
        } catch (IOException ex) {
            Log.e("VON2", "Can not read file: " + ex.getMessage());
        }
        return this.entries;
    }

    /**
     * Clear log file
     */  
    public void clearFile() {
        // Opening in MODE_PRIVATE without append truncates the file to zero length; nothing is
        // written to it.
        try {
            OutputStreamWriter  unbufferedWriter = new OutputStreamWriter(
                this.context.openFileOutput(
                    "report_data.txt",
                    Context.MODE_PRIVATE
                )
            );

            unbufferedWriter.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Add a new log
     *
     * Parameters:
     *   ReportType type   Type
     *   String message           Message
     *   boolean synchronous      True to rewrite the log file keeping at most maxEntries entries, false to append directly
     */  
    public void log(ReportType type, String message, boolean synchronous) {

        // The preference is read on every call, so turning logging off takes effect at once.
        AppPreferences prefs = new AppPreferences(this.context);
        boolean logsEnabled = prefs.getBoolean(AppPreferences.logsEnabled);
        
        if (!logsEnabled) {
            return;
        }

        // Check if synchronous is true
        if (this.maxEntries > 0 && synchronous) {
            
            // Read current regular log
            ArrayList<ReportEntry> logEntries = readEntries();
    
            // Add item
            logEntries.add(
                new ReportEntry(
                    TimeUtils.currentTimeMillis(),
                    this.source,
                    type,
                    message
                )
            );
            writeEntries(logEntries, 1);
        } else {
            appendToFile(
                this.source,
                type,
                message
            );            
        }
    }

    /**
     * Get report text
     *
     * Returns:
     *   String    Report text
     */  
    public String getReportText() {
        // Re-reads the file, so the text shows what is stored rather than only what is held in
        // memory.
        ArrayList<ReportEntry> logEntries = this.readEntries();
        String data = "";
        for (int k=0; k<logEntries.size(); k++) {
            ReportEntry entry = logEntries.get(k);

            // Shows the time of day only, followed by the numeric source and type codes and the
            // message.
            data = data +
                TimeUtils.formatMillis(
                    entry.timestamp,
                    "HH:mm:ss.SSS"			
                ) +
                " " +
                entry.source.toString() +
                " " +
                entry.type.toString() +
                " " +
                entry.message +
                System.getProperty("line.separator")
            ;
        }
        return data;
    }

    /**
     * Returns the count of log entries
     *
     * Returns:
     *   int   Log entries
     */  
    public int getCount() {
        // Counts the list from the last readEntries call, not the file, so it stays 0 until
        // something reads the file.
        return entries.size();
    }
}
