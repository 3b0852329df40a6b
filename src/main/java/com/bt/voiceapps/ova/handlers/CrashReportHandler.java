/*
 * Writes each crash report handed over by the ACRA library to a fixed log file, one "field :
 * value" line per report field, after dropping listed settings entries from each value. It first
 * sets the show-crash-dialog preference to true, before any file work, so the flag is set even
 * when writing fails.
 */
package com.bt.voiceapps.ova.handlers;

import android.content.Context;

import com.bt.voiceapps.core.view.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class CrashReportHandler implements ReportSender
{
	/**
	 * Preference key that every report sets to true.
	 */
	public static final String PREFERENCE_SHOW_CRASH_DIALOG = "pref_show_crash_dialog";
	public static final String CRASH_LOGS_FILENAME = "BTOneCrashLog.log";
	private String mPathToCrashLogsFile;
	private Context mContext;
	/**
	 * Prefixes searched for in each report value; each match is removed together with the rest of
	 * its line.
	 */
	private static String mBlacklistedItems[] = { "pref_ha_associated_mobile=", 
		"com.bt.zalbera.r4android.STATE_MOBILE_PHONE=", 
		"com.bt.zalbera.r4android.STATE_HOME_PHONE=",
		"pref_username_key=", 
		"com.bt.zalbera.r4android.STATE_USERNAME="};
	
	public CrashReportHandler( Context context ) 
	{
		mContext = context;
		// The path is fixed at construction on external storage, and the same file is used for
		// every report.
		mPathToCrashLogsFile = "/sdcard/" + CRASH_LOGS_FILENAME;
	}

	@Override
	public void send( CrashReportData report ) throws ReportSenderException 
	{
		Preferences.setBooleanPreference(mContext, PREFERENCE_SHOW_CRASH_DIALOG, true);
		
		File crashLogs = new File( mPathToCrashLogsFile );
		//TODO: Handle case of external storage not being available.
		FileOutputStream fos = null;
		StringBuilder log = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		
		try 
		{
			// The stream is opened without append, so each report replaces the file's previous
			// contents.
			fos = new FileOutputStream( crashLogs );

			for ( Map.Entry<ReportField, String> logEntry: report.entrySet() )
			{
				log.append(logEntry.getKey() + " : " + removeSensitiveData(logEntry.getValue()));
				log.append(newLine);
			}
			
			String logString = log.toString();
			// Encoded with the platform default charset.
			fos.write( logString.getBytes() );
		}
		catch (FileNotFoundException e) 
		{
			// Failures are only printed to the error stream and are not passed on to the caller.
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try 
			{
				if (fos != null){ fos.close(); }
			} 
			catch (Exception e) {}
		}
	}
	
	// Drops each blacklisted entry together with the rest of its line.
	private String removeSensitiveData(String crashReport)
	{
		for( String data : mBlacklistedItems )
		{
			// replaceAll treats the entry as a regular expression, and ".*" stops at a line break,
			// so in "a\npref_username_key=x\nb" only "pref_username_key=x" goes, leaving "a\n\nb".
			crashReport = crashReport.replaceAll( data + ".*", "");
		}
		
		return crashReport;
	}
}
