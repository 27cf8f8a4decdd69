package com.video.animation.maker.util;

import android.content.Context;

import com.bravetro.fclib.Common;
import com.video.animation.maker.R;

public class ErrorMessages extends Common {
	/**
	 * Maps error codes to localized text. Codes not listed here return null, so callers must
	 * handle a missing message.
	 */
	public static String getErrorMessage(Context ctx, int errorCode) {
		String message = null;
		switch(errorCode) {
			case -200:
				message = ctx.getString(R.string.error_invalid_project_id);
				break;
			case -201:
				message = ctx.getString(R.string.error_project_not_found);
				break;
			case -202:
				message = ctx.getString(R.string.error_db_not_accessible);
				break;
			case -203:
				message = ctx.getString(R.string.error_no_frames_available);
				break;
			case -7:
				message = ctx.getString(R.string.error_out_of_memory);
				break;
			case -74:
				message = ctx.getString(R.string.error_storage_space_low);
				break;
			case -32:
				message = ctx.getString(R.string.error_output_file_failed);
				break;
			case -68:
				message = ctx.getString(R.string.error_no_visible_layers);
				break;

		}
		return message;
	}
}
