/*
 * Shows one tappable row per server entry in the popup's scrolling list, and switches the app's
 * connection when a different server is picked. populateServers must run after construction
 * because it fills the list the parent builds. Each call appends rows, so calling it twice shows
 * every entry twice. A row combines a remotely loaded image, the localized name and a check mark
 * on the server the connection currently names. A click reconnects only when the host or port
 * differs, and it closes the dialog either way.
 */
package app.game.model;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.HashMap;
import java.util.Iterator;

import app.net.ServerEntry;
import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;

public class ServerListDialog extends PopupDialog {

	/**
	 * Create a dialog to select a server.
	 */
	public ServerListDialog(float width, float height) {
		super(width, height);
	}

	/**
	 * Create boxes for each server given.
	 */
	public void populateServers(HashMap<String, ServerEntry> servers) {
		// HashMap key order is unspecified, so the rows appear in no fixed order.
		Iterator<String> iter = servers.keySet().iterator();
		while (iter.hasNext()) {
			final String key = iter.next();
			final ServerEntry entry = servers.get(key);

			Group button = new Group();
			button.setSize(list.getWidth(),
					game.getAppController().getScreenHeight() * 0.1f);

			Image but = new Image(game.getAppController().getUiAtlas().findRegion("white"));
			// The image is 90% of the row height with a 140:88 aspect; a 48 px row gives an image
			// of about 68.7 by 43.2, centred vertically.
			but.setSize(button.getHeight() * 0.9f * 140f / 88f, button.getHeight() * 0.9f);
			but.setPosition(0, (button.getHeight() - but.getHeight()) * 0.5f);
			but.setName(entry.getImage(game.getTexts().getLanguageCode()));
			new RemoteImageLoader(but, false, false).loadImage(entry
					.getImage(game.getTexts().getLanguageCode()));

			button.addActor(but);

			// The label starts a fifth of an image width right of the image and is three image
			// widths narrower than the row, which leaves room for the check mark.
			ScaledLabel label = new ScaledLabel(entry.getName(game.getTexts()
					.getLanguageCode()), game.getAppController().getWhiteStyle(), 0.17f,
					Touchable.disabled,
					button.getWidth() - but.getWidth() * 3f, button.getHeight()
							* 0.9f, Align.left,
					but.getRight() + but.getWidth() * 0.2f,
					button.getHeight() * 0.05f);
			button.addActor(label);

			// Red checkmark on the current server:
			Actor checkBox = new Image(game.getAppController().getUiAtlas().findRegion("game_button_red_check"));
			checkBox.setSize(but.getHeight(), but.getHeight());
			// The check mark is a square as tall as the image, placed half an image width in from
			// the row's right edge.
			checkBox.setPosition(button.getWidth()
					- checkBox.getWidth() - but.getWidth() * 0.5f,
					(button.getHeight() - checkBox.getHeight()) * 0.5f);
			checkBox.setVisible(key.equals(game.getConnection().serverName)); // Visible on current server
			button.addActor(checkBox);

			button.addListener(new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {
					game.log.info("Change server from " + game.getConnection().serverName + " "
							+ game.getConnection().host + ":" + game.getConnection().port + " to "
							+ key + " " + entry.getHost() + ":" + entry.getPort() + " "
							+ (!entry.getHost().equals(game.getConnection().host)
							&& game.getConnection().port != entry
							.getPort()));
					// Picking an entry with the same host and port as the current connection skips
					// the reconnect and only closes the dialog.
					if ((!entry.getHost().equals(game.getConnection().host))
							|| (game.getConnection().port != entry.getPort())) {
						game.resetGameScreens();
						// Host and port are set before disconnect, which closes the connection
						// and opens the new one to the chosen entry.
						game.getConnection().host = entry.getHost();
						game.getConnection().port = entry.getPort();
						game.serverName = key;
						game.getConnection().disconnect();
						game.serverChanged = true;
						game.refreshAllScreens();

					}
					// Reached on every click, so the dialog closes whether or not the server
					// changed.
					remove();
				}
			});

			list.addActor(button);
		}
	}

}
