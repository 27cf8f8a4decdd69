/*
 * Maps the error codes inherited from Common to localized strings from the app resources, using
 * the given Context to read them.
 */
package com.video.animation.maker.util;

import android.content.Context;

import com.bravetro.fclib.Common;
import com.video.animation.maker.R;

public class ErrorMessages extends Common {
	/**
	 * Any code not listed in the switch returns null, so callers must handle a missing message.
	 */
	public static String getErrorMessage(Context ctx, int errorCode) {
		String message = null;
		switch(errorCode) {
			case ERROR_INVALID_PROJECT_ID:
				message = ctx.getString(R.string.error_invalid_project_id);
				break;
			case ERROR_PROJECT_NOT_FOUND:
				message = ctx.getString(R.string.error_project_not_found);
				break;
			case ERROR_DB_NOT_ACCESSIBLE:
				message = ctx.getString(R.string.error_db_not_accessible);
				break;
			case ERROR_NO_FRAMES_AVAILABLE:
				message = ctx.getString(R.string.error_no_frames_available);
				break;
			case ERROR_OUT_OF_MEM:
				message = ctx.getString(R.string.error_out_of_memory);
				break;
			case ERROR_STORAGE_SPACE_LOW:
				message = ctx.getString(R.string.error_storage_space_low);
				break;
			case ERROR_OPEN_OUTPUT_FILE_FAILED:
				message = ctx.getString(R.string.error_output_file_failed);
				break;
			case ERROR_NO_VISIBLE_LAYERS:
				message = ctx.getString(R.string.error_no_visible_layers);
				break;

		}
		return message;
	}
}
