/*
 * Runs when the post dialog's OK button is pressed. It reads the edited title and message at that
 * moment and packs them with the account type, media URI and MIME into an intent for
 * ShareMediaService. It then starts that service and finishes the activity, so the upload is left
 * to the service.
 */
package com.video.animation.maker;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatEditText;
import android.widget.Toast;

import com.video.animation.maker.service.ShareMediaService;

class PostMediaClickListener
	implements DialogInterface.OnClickListener
{
	final ActivityBuildMovie.ShareMovieFragment fragment;
	final int accountType;
	final Uri mediaUri;
	final String mediaMime;
	final AppCompatEditText titleEdit;
	final AppCompatEditText messageEdit;

	PostMediaClickListener(ActivityBuildMovie.ShareMovieFragment owner, int type, Uri uri, String mime, AppCompatEditText titleText, AppCompatEditText messageText)
	{
		fragment = owner;
		accountType = type;
		mediaUri = uri;
		mediaMime = mime;
		titleEdit = titleText;
		messageEdit = messageText;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		Toast.makeText(fragment.getActivity(), R.string.toast_share_posting, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(fragment.getActivity(), ShareMediaService.class);
		intent.putExtra("account_type", accountType);
		intent.putExtra("media_uri", mediaUri);
		intent.putExtra("media_mime", mediaMime);
		intent.putExtra("media_title", titleEdit.getText().toString());
		intent.putExtra("post_message", messageEdit.getText().toString());
		// Only account type 2, the btnShareYoutube path, carries an account name, and only when
		// the helper has one; type 1 is sent without it.
		if (2 == accountType && fragment.socialManager.hasAccount())
		{
			intent.putExtra("account_name", fragment.socialManager.getCurrentAccount());
		}
		fragment.getActivity().startService(intent);
		fragment.getActivity().finish();
	}
}
