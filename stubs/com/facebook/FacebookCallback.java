// Stand-in for the Facebook sign-in SDK's result callback (outside service).
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
