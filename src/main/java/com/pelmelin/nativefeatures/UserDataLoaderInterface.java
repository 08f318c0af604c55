/*
 * Declares a setter and getter for the user's token string.
 */
package com.pelmelin.nativefeatures;

public interface UserDataLoaderInterface {
	public void set_user_token(String utoken);
	public String get_user_token();
}
