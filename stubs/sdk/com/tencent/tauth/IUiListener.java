// Stand-in for the QQ Connect SDK (open_sdk, com.tencent.tauth.IUiListener), which no registry serves:
// the callback of Tencent.login. Called members only.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
