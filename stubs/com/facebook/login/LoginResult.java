// Stand-in for the Facebook sign-in SDK's login result (outside service).
package com.facebook.login;

public class LoginResult {
}
