// Stand-in for the Facebook sign-in SDK's error (outside service).
package com.facebook;

public class FacebookException extends RuntimeException {
}
