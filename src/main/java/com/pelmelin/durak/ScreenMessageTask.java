package com.pelmelin.durak;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

/**
 * Runs on the UI thread for changeScreen: a message box with one OK button (the older
 * show_alert_dialog(text, screen, finish, canceled, title)). OK switches the game to the given
 * screen when there is one, on the render thread, opens a non-empty title as a link (the callers
 * pass only links there: need_new_version's, a server message's) and closes the app when finish is set.
 * cancelable lets Back or a tap outside close the box without either. An empty title shows none.
 */
class ScreenMessageTask implements Runnable {
    private final StartActivity activity;
    private final String message;
    private final boolean cancelable;
    private final Screen screen;
    private final boolean finish;
    private final String title;

    ScreenMessageTask(StartActivity activity, String message, boolean cancelable, Screen screen,
                      boolean finish, String title) {
        this.activity = activity;
        this.message = message;
        this.cancelable = cancelable;
        this.screen = screen;
        this.finish = finish;
        this.title = title;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) {
            return;
        }
        // A spinner still showing would cover the message.
        activity.resumeGame();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (screen != null) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    StartActivity.game.setScreen(screen);
                                }
                            });
                        }
                        if (title != null && !title.isEmpty()) {
                            activity.logEvent(title);
                            Gdx.net.openURI(title);
                        }
                        if (finish) {
                            Gdx.app.exit();
                        }
                    }
                });
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.create().show();
    }
}
