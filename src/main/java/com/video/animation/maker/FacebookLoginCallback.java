/*
 * Handles Facebook SDK login results for a ShareMovieFragment through its package-private fields.
 * Success sets the sign-in flag, switches the button to its share label and shows a toast, while
 * cancel or error clear the flag, with a toast on error.
 */
package com.video.animation.maker;

import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult>
{
	final ActivityBuildMovie.ShareMovieFragment fragment;

	 FacebookLoginCallback(ActivityBuildMovie.ShareMovieFragment owner)
	{
		fragment = owner;
	}

	/**
	 * Only forwards the result to onLoginSuccess.
	 */
	public void onSuccess(LoginResult obj)
	{
		onLoginSuccess(obj);
	}

	public void onLoginSuccess(LoginResult result)
	{
		fragment.facebookSignedIn = true;
		fragment.facebookButtonText.setText(R.string.com_facebook_share_button_text);
		Toast.makeText(fragment.getActivity(), "You are now signed in!", Toast.LENGTH_SHORT).show();
	}

	public void onCancel()
	{
		fragment.facebookSignedIn = false;
	}

	public void onError(FacebookException exception)
	{
		fragment.facebookSignedIn = false;
		Toast.makeText(fragment.getActivity(), "Error logging in to Facebook!",  Toast.LENGTH_SHORT).show();
	}
}
