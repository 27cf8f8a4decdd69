/*
 * Builds a plain-text bug report in the background and reports the result to a caller. The intent
 * carries an output_file path and a ResultReceiver. writeReport writes a header (app version,
 * Android release, installer, device, CPU ABIs, storage space, settings dump) and then copies the
 * logcat dump after it. onHandleIntent sends the result code and output path to the receiver, and
 * shows a toast when the code is non-zero. copyReceiver duplicates a ResultReceiver by
 * round-tripping it through a Parcel.
 */
package com.video.animation.maker.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.util.StorageInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class BugReportService extends IntentService {
    public BugReportService() {
        super("BugReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Result codes: 0 success, -1 no intent, -2 output file could not be opened, -3 logcat
        // could not start, -4 failure while writing, -5 no output path, -6 no receiver.
        int errorCode = 0;
        String outputFilePath = null;
        ResultReceiver receiver = null;
        
        if (intent == null) errorCode = -1;
        if (errorCode == 0) {
        	outputFilePath = intent.getStringExtra("output_file");
        	receiver = intent.getParcelableExtra("receiver");
        	
        	// Without an output_file extra the report goes to bugreport.txt in the FileManager
        	// temp directory; if that directory is null the path stays empty and ends as -5.
        	if (TextUtils.isEmpty(outputFilePath)) {
        		File f = FileManager.getTempDir(this);
        		if (f != null) {
        			f = new File(f, "bugreport.txt");
        			outputFilePath = f.getAbsolutePath();
        		} else {
        			Log.e(BugReportService.class.getSimpleName(), "External storage not available!");
        		}
        	}
        	
        	// The receiver is checked first, so an intent missing both the receiver and a usable
        	// path reports -6.
        	if (receiver == null) errorCode = -6;
        	else if (TextUtils.isEmpty(outputFilePath)) errorCode = -5;
        	else {
	        	// All seems fine... Let's start working
        		errorCode = writeReport(outputFilePath);
        	}
        }
        
        // With a null intent or no receiver nothing is sent, and the toast is the only sign of
        // failure; the bundled path may be null or the default path.
        if (receiver != null) {
        	Bundle result = new Bundle();
        	result.putString("output_file", outputFilePath);
        	receiver.send(errorCode, result);
        }
        
        if (errorCode != 0) Toast.makeText(this, "Unable to generate bug report! :( e" + errorCode, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns 0 or a negative code and deletes any existing file so the report starts empty. The
     * file is opened before logcat starts, so a -2 failure returns with no process to stop.
     */
    @SuppressLint("NewApi")
	private int writeReport(String targetFile) {
    	int errorCode = 0;
    	
    	BufferedWriter out = null;
    	BufferedReader logReader = null;
    	Process logcatProcess = null;
    	
    	try {
			File f = new File(targetFile);
			if (f.exists()) f.delete();
			out = new BufferedWriter(new FileWriter(f));
		} catch (IOException e) {
			errorCode = -2;
		}
    	
    	if (errorCode != 0) return errorCode;
    	
    	if (errorCode == 0) {
    		try {
				// -d makes logcat dump the current buffer and exit, so the read loop ends at end
				// of stream; -v time adds a timestamp to each line.
				logcatProcess = Runtime.getRuntime().exec("logcat -v time -d");
				logReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
			} catch (IOException e) {
				errorCode = -3;
			}
    	}
    	
    	// When logcat cannot start, the open writer is closed and the empty file is left in place.
    	if (errorCode != 0) {
    		try {
    			out.close();
    		} catch (IOException e) {
    		}
    		return errorCode;
    	}
    	
    	// Build report header
    	PackageManager pm = getPackageManager();
    	String pkgName = getPackageName();
    	String appName = "Invalid app Name";
    	int version = 0;
    	String versionName;
    	// If the package lookup fails, appName keeps its placeholder, version stays 0 and
    	// versionName becomes 0.0.0.
    	try {
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			appName = pi.packageName;
			version = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.0.0";
		}


    	try {
			// First line has the form package=versionName (versionCode) followed by a fixed
			// suffix.
			out.append(appName + "=" + versionName + " (" + version + ")" + " google");
			out.newLine();
			out.append("ANDROID=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
			out.newLine();
			String installer = getPackageManager().getInstallerPackageName(pkgName);
			out.append("INSTALLER=" + (installer == null ? "Unknown" : installer));
			out.newLine();
			out.append("MODEL=" + Build.MANUFACTURER + " (" + Build.MODEL + ")");
	    	out.newLine();
	    	out.append("DEVICE=" + Build.DEVICE);
	    	out.newLine();
	    	out.append("PRODUCT=" + Build.PRODUCT);
	    	out.newLine();
	    	
	    	// Below Lollipop only the single CPU_ABI field is written; from Lollipop on every
	    	// supported ABI is listed, each followed by a comma, e.g.
	    	// CPU_ABI=arm64-v8a,armeabi-v7a,.
	    	if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT)
	    		out.append("CPU_ABI=" + Build.CPU_ABI);
	    	else {
	    		out.append("CPU_ABI=");
	    		for(String abi : Build.SUPPORTED_ABIS) {
	    			out.append(abi + ",");
	    		}
	    	}
	    	out.newLine();
	    	out.append("INTERNAL_STORAGE=" + StorageInfo.getInternalFreeSpace() + "/" + StorageInfo.getInternalTotalSpace() + " (FREE/TOTAL)");
	    	out.newLine();
	    	out.append("EXTERNAL_STORAGE=" + StorageInfo.getExternalFreeSpace() + "/" + StorageInfo.getExternalTotalSpace() + " (FREE/TOTAL)");
	    	out.newLine();
	    	out.append("SETTINGS_DUMP=" + UserSettings.getSettingsDump());
	    	out.newLine();
	    	// We're done with the header
	    	
	    	String line;
	    	
	    	while ((line = logReader.readLine()) != null) {
	    		out.append(line);
	    		out.newLine();
	    	}
	    	
	    	out.close();
	    	
		} catch (IOException e) {
			// The file may be partial; the writer, the log reader and logcat are still closed
			// below.
			errorCode = -4;
		} finally {
			// Runs on success and on -4, so on both paths the writer and reader are closed and the
			// logcat process is destroyed; close errors are ignored.
			try {
				out.close();
			} catch (IOException e) {
			}
			try {
				logReader.close();
			} catch (IOException e) {
			}
			logcatProcess.destroy();
		}
    	
    	return errorCode;
    }

    /**
     * Writes r into a fresh Parcel, rewinds to position 0 so that createFromParcel reads from the
     * start rather than the end of the written data, builds the copy, and then recycles the
     * parcel.
     */
    public static ResultReceiver copyReceiver(ResultReceiver r) {
        Parcel parcel = Parcel.obtain();

        r.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
