/*
 * Declares native UI calls: progress dialogs, alert dialogs and a confirm dialog that reports to a
 * ConfirmInterface, a web view, email sending, event reporting by action name with string
 * parameters, token registration, keyboard height and a list view configured by a JSON object.
 */
package com.pelmelin.nativefeatures;

import com.badlogic.gdx.Screen;
import com.pelmelin.ConfirmInterface;

import java.util.HashMap;

import org.json.JSONObject;

public interface NativeUIElementsInterface {
	public void show_progress_dialog(String text);
	public void hide_progress_dialog();
	public void show_webView(String url);
	public void hide_webView();
	public boolean is_progress_dialog_showing();
	public void send_email();
	public void show_confirm_dialog(ConfirmInterface ci, String title, String text, String btnOK);
	public void report_to_flurry(String action, HashMap<String, String> params);
	public void register_token();
	public void show_alert_dialog(String text, Screen screen, boolean finish, boolean canceled, String title);
	public float return_keyboard_height();
	public void show_list_view(JSONObject params);
}
