/* Stand-in for the QQ Connect SDK's error answer (see Tencent.java). */
package com.tencent.tauth;

public class UiError {
	/**
	 * Has only errorMessage, unlike the QQ SDK's UiError, which also carries errorCode and
	 * errorDetail.
	 */
	public String errorMessage;
}
