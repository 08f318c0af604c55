package com.pelmelin.durak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Starts the program (README: `xvfb-run -a mvn -B test -Dtest=GameLauncher`): StartActivity on the
 * Android host with the game in an LWJGL3 window, talking to the game server stand-in on loopback.
 * Its name does not end in Test, so the normal test run leaves it out; it runs until the window is
 * closed.
 * What Android draws itself and the GL window does not is shown in Swing: a showing dialog as a modal
 * question (its title, message, list items and buttons; the answer clicks that button or item, closing
 * it cancels a cancelable dialog), a spinner's text and toasts in the window title, and an activity
 * the app starts (share, mail, store page, link, sign-in) and the web page it shows as a note; a push
 * registration the app asks for, answered (and then a push delivered) as Google's push service would.
 * Android's permission prompt is a question (Allow / Deny) answered to the activity as the system does,
 * and the picture picker a file chooser whose picture is that activity's result.
 */
public class GameLauncher extends GameHost {
    private final List<Ask> asks = new ArrayList<>();
    private Dialog dialog;
    private Ask dialogAsk;
    private Dialog spinner;
    private Toast toast;
    private String toastText;
    private long toastUntil;
    private WebView page;
    private Ask pageNote;
    private String title = "Durak";
    /** Permissions refused twice: Android asks no more and refuses at once ("don't ask again"). */
    private final Set<String> refused = new HashSet<>();
    /** What the file chooser answered (Swing thread), run on the render thread. */
    private final Queue<Runnable> picked = new ConcurrentLinkedQueue<>();

    @Test
    public void launch() throws Throwable {
        System.out.println("Game server stand-in on " + server.getHost() + ":" + server.getPort()
                + ", servers.json at " + server.getServersJsonUrl() + ", preferences in " + prefsDir);
        // Robolectric runs headless; the launcher's Swing windows need the display
        System.setProperty("java.awt.headless", "false");
        // a public game the user creates gets stand-in bots at its free seats when nobody joins in 10 s
        standin.TableCommands.of(server).setBotsJoinAfter(10000);
        // the tournament runs by itself: announced at the first login, it starts a minute later (600 coins to enter)
        server.getLeaderboard().setPrice(600);
        server.getLeaderboard().playByItself(60000);
        // -Dstandin=<the servers.json address another launcher printed>: this one is a second device on that
        // launcher's stand-in (two players on one server: friends, chat)
        String shared = System.getProperty("standin");
        if (shared != null) {
            JSONObject entry = new JSONObject(new String(new URL(shared).openStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("user").getJSONObject(server.getServerKey());
            prefs("SERVERS").putString("lastHost", entry.getString("host")).putInteger("lastPort", entry.getInt("port"))
                    .putString("configUrl", shared).flush();
        }
        runGame(null);
    }

    @Override
    protected void frame() {
        for (Ask ask : new ArrayList<>(asks)) {
            Integer chosen = ask.chosen.get();
            if (chosen != null) {
                asks.remove(ask);
                Runnable answer = chosen >= 0 ? ask.answers.get(chosen) : ask.closed;
                if (answer != null) {
                    answer.run();
                }
            }
        }
        for (Runnable answer; (answer = picked.poll()) != null; ) {
            answer.run();
        }
        StartActivity activity = (StartActivity) game().getMenuHandler();
        showDialog();
        showStarted(activity);
        showPage(activity);
        startServices();
        Toast latest = ShadowToast.getLatestToast();
        if (latest != null && latest != toast) {
            toast = latest;
            toastText = ShadowToast.getTextOfLatestToast();
            toastUntil = System.currentTimeMillis() + (latest.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }
        String now = "Durak";
        if (spinner != null && spinner.isShowing() && shadowOf((AlertDialog) spinner).getMessage() != null) {
            now += " - " + shadowOf((AlertDialog) spinner).getMessage();
        }
        if (System.currentTimeMillis() < toastUntil) {
            now += " - " + toastText;
        }
        if (!now.equals(title)) {
            title = now;
            Gdx.graphics.setTitle(now);
        }
    }

    /** The latest dialog, once it shows: its list items and buttons asked in Swing (a spinner: in the title). */
    private void showDialog() {
        if (dialogAsk != null && asks.contains(dialogAsk) && !dialog.isShowing()) {
            dialogAsk.close();
            asks.remove(dialogAsk);
        }
        final Dialog latest = ShadowDialog.getLatestDialog();
        if (latest == null || latest == dialog || !latest.isShowing() || !(latest instanceof AlertDialog)) {
            return;
        }
        if (dialogAsk != null && asks.remove(dialogAsk)) {
            dialogAsk.close();
        }
        dialog = latest;
        dialogAsk = null;
        ShadowAlertDialog shadow = shadowOf((AlertDialog) latest);
        List<String> items = new ArrayList<>();
        List<String> buttons = new ArrayList<>();
        List<Runnable> answers = new ArrayList<>();
        final ListView list = findList(latest.getWindow().getDecorView());
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            final int item = i;
            items.add(String.valueOf(list.getAdapter().getItem(i)));
            answers.add(() -> shadowOf(list).performItemClick(item));
        }
        // in Android's order, left to right
        for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            final Button button = ((AlertDialog) latest).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                buttons.add(button.getText().toString());
                answers.add(button::performClick);
            }
        }
        if (answers.isEmpty()) {
            spinner = latest;
            return;
        }
        Runnable closed = () -> {
            if (shadow.isCancelable()) {
                latest.cancel();
            } else {
                dialog = null; // not to be closed: asked again
            }
        };
        // the title also over the message: where no window manager draws title bars (Xvfb) it is seen too
        String heading = shadow.getTitle() == null ? "" : shadow.getTitle().toString();
        String message = shadow.getMessage() == null ? "" : shadow.getMessage().toString();
        dialogAsk = ask(heading.isEmpty() ? "Durak" : heading, heading.isEmpty() || message.isEmpty()
                ? heading + message : heading + "\n\n" + message, true, items, buttons, answers, closed);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Activities the app started (another app on a device): a note; one started for a result can be answered. */
    private void showStarted(final StartActivity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            final Intent intent = started.intent;
            if (started.requestCode >= 0 && answered(activity, intent)) {
                continue;
            }
            if (started.requestCode >= 0) {
                ask("Another app (request " + started.requestCode + ")", describe(intent)
                        + "\n\nBack returns to the game without a result (as Back in that app); Close leaves it"
                        + " unanswered.", false, new ArrayList<>(), Arrays.asList("Back", "Close"),
                        Arrays.asList(() -> shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null), null),
                        null);
            } else {
                note("Another app", describe(intent));
            }
        }
        // the same starts, in the list read without results
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** The system's permission prompt and the picture picker, answered as Android does; false for other starts. */
    private boolean answered(final StartActivity activity, final Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            final String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (refused.containsAll(Arrays.asList(names))) {
                answerPermissions(activity, intent, names, false);
                return true;
            }
            String what = "";
            for (String name : names) {
                what += (what.isEmpty() ? "" : ", ")
                        + name.substring(name.lastIndexOf('.') + 1).replace('_', ' ').toLowerCase(Locale.ROOT);
            }
            ask("Permission", "Allow Durak to " + what + "?", true, new ArrayList<>(), Arrays.asList("Deny", "Allow"),
                    Arrays.asList(() -> answerPermissions(activity, intent, names, false),
                            () -> answerPermissions(activity, intent, names, true)),
                    () -> answerPermissions(activity, intent, names, false));
            return true;
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_CHOOSER.equals(intent.getAction()) || inner == null
                || !Intent.ACTION_PICK.equals(inner.getAction()) || !"image/*".equals(inner.getType())) {
            return false;
        }
        final CharSequence heading = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(heading == null ? "Pictures" : heading.toString());
            chooser.setFileFilter(new FileNameExtensionFilter("Pictures", ImageIO.getReaderFileSuffixes()));
            final File file = chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
            // the picker's result: the picture's Uri, or cancelled
            picked.add(() -> shadowOf(activity).receiveResult(intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    file == null ? null : new Intent().setData(Uri.fromFile(file))));
        });
        return true;
    }

    /**
     * The prompt's answer: Allow grants the permissions, Deny refuses them (the first refusal makes the
     * app explain next time, the second is final); the activity gets it as its onRequestPermissionsResult.
     */
    private void answerPermissions(StartActivity activity, Intent intent, String[] names, boolean allow) {
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            } else if (activity.shouldShowRequestPermissionRationale(names[i]) || refused.contains(names[i])) {
                refused.add(names[i]);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], false);
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], true);
            }
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append('\n').append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append('\n').append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Intent) {
                    value = "(" + describe((Intent) value).replace("\n", "\n  ") + ")";
                } else if (value instanceof Object[]) {
                    value = Arrays.toString((Object[]) value);
                }
                text.append('\n').append(key).append(": ").append(value);
            }
        }
        return text.toString();
    }

    /**
     * Services the app started, as Android starts them: GCMIntentService (the GCM receiver hands it each
     * broadcast) runs at once; a REGISTER request to Google's push service, which is not here, is asked in
     * Swing: Register answers it as GCM does, with a REGISTRATION broadcast carrying an id, and then offers
     * a push (a present PIN for the account logged in) delivered the same way.
     */
    private void startServices() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() != null && GCMIntentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
            } else if ("com.google.android.c2dm.intent.REGISTER".equals(service.getAction())) {
                ask("Google's push service", describe(service) + "\n\nRegister answers with a registration id; Close leaves"
                        + " it unanswered.", false, new ArrayList<>(), Arrays.asList("Register", "Close"), Arrays.asList(() -> {
                            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                                    .putExtra("registration_id", "launcher-" + System.currentTimeMillis()));
                            offerPush();
                        }, null), null);
            }
        }
    }

    private void offerPush() {
        ask("Google's push service", "Registered. Push sends a present PIN to the account logged in (the game sends it"
                + " back to the server).", false, new ArrayList<>(), Arrays.asList("Push", "Close"), Arrays.asList(() -> {
                    standin.Account account = server.findAccount(game().getConnection().userId);
                    if (account != null) {
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                                .putExtra("type", "present_pin").putExtra("alert", "")
                                .putExtra("pin", standin.PlatformCommands.of(server).issuePin(account)));
                    }
                    offerPush();
                }, null), null);
    }

    /** The web view the app lays over the game (news, rules, tour pages): its address as a note while it shows. */
    private void showPage(StartActivity activity) {
        WebView view = activity.webView;
        if (pageNote != null && (view != page || view.getVisibility() != View.VISIBLE)) {
            pageNote.close();
            asks.remove(pageNote);
            pageNote = null;
        }
        if (view != null && view != page && view.getVisibility() == View.VISIBLE) {
            pageNote = note("Web page", shadowOf(view).getLastLoadedUrl());
        }
        page = view;
    }

    private Ask note(String heading, String text) {
        return ask(heading, text, false, new ArrayList<>(), Arrays.asList("OK"), Arrays.asList((Runnable) null), null);
    }

    private Ask ask(String heading, String text, boolean modal, List<String> items, List<String> buttons,
                    List<Runnable> answers, Runnable closed) {
        Ask ask = new Ask(heading, text, modal, items, buttons, answers, closed);
        asks.add(ask);
        return ask;
    }

    /**
     * A Swing window with a text, items (one button each, under the text) and buttons; the index of
     * the one chosen (items first), or -1 when the window was closed, is read on the render thread.
     */
    private static final class Ask {
        final List<Runnable> answers;
        final Runnable closed;
        final AtomicReference<Integer> chosen = new AtomicReference<>();
        private JDialog window;

        Ask(final String heading, final String text, final boolean modal, final List<String> items,
            final List<String> buttons, List<Runnable> answers, Runnable closed) {
            this.answers = answers;
            this.closed = closed;
            SwingUtilities.invokeLater(() -> {
                JTextArea message = new JTextArea(text, 0, 32);
                message.setLineWrap(true);
                message.setWrapStyleWord(true);
                message.setEditable(false);
                message.setOpaque(false);
                message.setSize(new Dimension(message.getPreferredSize().width, Short.MAX_VALUE));
                final JOptionPane pane = new JOptionPane(null, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                        null, buttons.toArray());
                List<Object> shown = new ArrayList<>();
                shown.add(message);
                for (final String item : items) {
                    JButton button = new JButton(item);
                    button.addActionListener(e -> pane.setValue(item));
                    shown.add(button);
                }
                pane.setMessage(shown.toArray());
                final List<String> all = new ArrayList<>(items);
                all.addAll(buttons);
                pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
                    if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                        chosen.compareAndSet(null, all.indexOf(e.getNewValue()));
                        window.dispose();
                    }
                });
                window = pane.createDialog(heading);
                window.setModal(modal);
                // a note leaves the keyboard to the game window; a question takes it (Enter, Escape)
                window.setAutoRequestFocus(modal);
                // over the game window, also where no window manager stacks them (Xvfb)
                SwingUtilities.invokeLater(window::toFront);
                window.setVisible(true);
            });
        }

        /** Closes the window without an answer (Android closed what it asked). */
        void close() {
            SwingUtilities.invokeLater(() -> {
                if (window != null) {
                    window.dispose();
                }
            });
        }
    }
}
