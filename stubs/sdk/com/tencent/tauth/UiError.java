// Stand-in for the QQ Connect SDK (open_sdk, com.tencent.tauth.UiError), which no registry serves:
// the error passed to IUiListener.onError. Called members only.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
