/*
 * Declares four share calls without arguments and a review call that takes a market string.
 */
package com.pelmelin.nativefeatures;

public interface ShareInterface {
	public void shareFB();
	public void shareVK();
	public void shareOK();
	public void shareTW();
	public void rewiew(String android_market);
}
