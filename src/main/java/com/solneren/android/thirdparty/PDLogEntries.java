package com.solneren.android.thirdparty;

import com.logentries.logger.AndroidLogger;
import com.solneren.android.core.PDMainActivity;

import java.io.IOException;

/**
 * Sends tagged log lines through a logger created with a token from the native methods.
 */
public class PDLogEntries
{
    private static final String TAG = "#PDLogEntries";
    
    PDMainActivity mActivity;
    AndroidLogger mLogger;

    public PDLogEntries(final PDMainActivity inActivity)
    {
        mActivity = inActivity;
        String logEntryToken = mActivity.getNativeMethods().getLogEntriesAppId();
        // length() throws NullPointerException on a null token, so a null token fails
        // construction.
        int tokenLength = logEntryToken.length();

        try
        {
            // If this throws IOException, mLogger stays null, and RecordLog drops every line.
            mLogger = AndroidLogger.createInstance(mActivity, logEntryToken);
        } 
        catch (final IOException e)
        {
            e.printStackTrace();
        }
    }

    public void RecordLog(String message, int type, String userId, int errorCode)
    {
        // type 1 (debug) is only logged in non-final releases
        if ((type == 1) && (mActivity.getNativeMethods().getPARAMInt("OPTION_NOTFINALRELEASE") == 0))
            return;

        // Every type is dropped unless LELOGGER is exactly 1 and the logger was created.
        if (mLogger == null || mActivity.getNativeMethods().getPARAMInt("LELOGGER") != 1)
            return;

        int messageLength = message.length();
        String severity = "INFO";
        if (type == 1)
        {
            severity = "DEBUG";
        }

        // Severity, ErrorCode, UserId, Message

        String tag;
        if (mActivity.getNativeMethods().getIsGoogle())
            tag = "[cg]";
        else
            tag = "[ca]";

        // For example, [cg], type 1, errorCode 5, userId u1 and message x give "[cg]
        // Severity=DEBUG ErrorCode=5 UserId=u1 Message=x". Any type other than 1 is logged as
        // INFO.
        String logLine = tag + " Severity=" + severity + " ErrorCode=" + errorCode + " UserId=" + userId + " Message=" + message;
        mLogger.log(logLine);
    }
}
