/* Stand-in for the QQ Connect SDK's login callback (see Tencent.java). */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
