/*
 * Builds a dark panel across the upper third of the screen for choosing a server. The top row
 * holds three preset buttons. Below them are editable host and port fields, and the bottom row
 * holds Cancel and OK. A preset, or OK with a valid port, reconfigures the app's existing
 * connection through `connect` and then closes the dialog. Cancel only closes it.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;
import com.pelmelin.net.JsonIpServerConnector;

public class ServerConnectDialog extends Group {
	CardGameApp game;

	public ServerConnectDialog() {
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		// Sizes come from `Gdx.graphics` rather than the app controller. The panel spans 98% of
		// the width, with a 1% margin, and the band from 65% to 99% of the height.
		setBounds (w*0.01f, h*0.65f, 0.98f*w, 0.34f*h);

		game = (CardGameApp) Gdx.app.getApplicationListener();

		Image back = new Image(game.getAppController().getUiAtlas().findRegion("white"));
		back.setBounds(0, 0, getWidth(), getHeight());
		back.setColor(Color.DARK_GRAY);
		addActor(back);

		Group testper1 = new Group();
		// Each preset button is a third of the panel's width, in the row starting 23% of the
		// screen height up from the panel's bottom.
		testper1.setBounds(0, h*.23f, 0.98f*w/3f, h * 0.1f);
		Image overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, testper1.getWidth(), testper1.getHeight());
		testper1.addActor(overlay);
		testper1.addActor(new ScaledLabel("main", game.getAppController().getWhiteStyle(), 0.14f, Touchable.disabled,
				testper1.getWidth(), testper1.getHeight(), Align.center, 0, 0));
		testper1.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Each preset connects to a fixed host and port, then removes the dialog.
				connect("default.server.example", 10771);
				remove();
			}
		});
		addActor(testper1);

		Group testper = new Group();
		testper.setBounds(0.98f * w / 3, h*.23f, 0.98f*w/3f, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, testper.getWidth(), testper.getHeight());
		testper.addActor(overlay);
		testper.addActor(new ScaledLabel("test", game.getAppController().getWhiteStyle(), 0.14f, Touchable.disabled,
				testper.getWidth(), testper.getHeight(), Align.center, 0, 0));
		testper.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				connect("test.server.example", 10771);
				remove();
			}
		});
		addActor(testper);




		Group vsmper = new Group();
		vsmper.setBounds(1.96f*w/3, h*.23f, 0.98f*w/3f, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, vsmper.getWidth(), vsmper.getHeight());
		vsmper.addActor(overlay);
		vsmper.addActor(new ScaledLabel("vsm", game.getAppController().getWhiteStyle(), 0.14f, Touchable.disabled,
				vsmper.getWidth(), vsmper.getHeight(), Align.center, 0, 0));
		vsmper.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				connect("192.168.0.10", 10771);
				remove();
			}
		});
		addActor(vsmper);

		Group ipper = new Group();
		// The host field's group takes two thirds of the row, and the port field's group takes the
		// remaining third.
		ipper.setBounds(0, h*.12f, 2*0.98f*w/3, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, ipper.getWidth(), ipper.getHeight());
		ipper.addActor(overlay);
		TextField ipfield = new TextField("192.168.0.10", new TextField.TextFieldStyle(game.getTextStyles().arialFont, Color.BLACK,
				new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor_write_msg")), null, null));
		// The field is inset 60 pixels on each side of its group, hence the width minus 120.
		ipfield.setBounds(60, 0, 0.98f*w*2f/3f-120f, h * 0.1f);
		ipfield.setAlignment(Align.right);
		ipper.addActor(ipfield);
		addActor(ipper);

		Group portper = new Group();
		portper.setBounds(0.98f * w*2f / 3, h*.12f, 0.98f*w/3f, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, portper.getWidth(), portper.getHeight());
		portper.addActor(overlay);
		TextField portfield = new TextField("10771", new TextField.TextFieldStyle(game.getTextStyles().arialFont, Color.BLACK,
				new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor_write_msg")), null, null));
		portfield.setBounds(60, 0, 0.98f*w/3f-120f, h * 0.1f);
		// Only digits can be typed. An empty field, or a number too large for an `int`, still
		// fails to parse below.
		portfield.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
		portper.addActor(portfield);
		addActor(portper);

		Group cancelper = new Group();
		cancelper.setBounds(0f, h * .01f, 0.98f*w/2f, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, cancelper.getWidth(), cancelper.getHeight());
		cancelper.addActor(overlay);
		cancelper.addActor(new ScaledLabel("Cancel", game.getAppController().getWhiteStyle(), 0.14f, Touchable.disabled,
				cancelper.getWidth(), cancelper.getHeight(), Align.center, 0, 0));
		cancelper.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				remove();
			}
		});
		addActor(cancelper);

		Group okper = new Group();
		okper.setBounds(0.98f*w/2f, h * .01f, 0.98f*w/2f, h * 0.1f);
		overlay = new Image(game.getAppController().getUiAtlas().createPatch("overlay_9slice"));
		overlay.setBounds(0, 0, okper.getWidth(), okper.getHeight());
		okper.addActor(overlay);
		okper.addActor(new ScaledLabel("OK", game.getAppController().getWhiteStyle(), 0.14f, Touchable.disabled,
				okper.getWidth(), okper.getHeight(), Align.center, 0, 0));
		okper.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				try {
					// On a parse failure the method returns before `remove`, so the dialog stays
					// open for correction.
					connect(ipfield.getText(), Integer.parseInt(portfield.getText()));
				} catch (NumberFormatException e) {
					return;
				}
				remove();
			}
		});
		addActor(okper);
	}

	/**
	 * Does nothing when the app has no connection object. Otherwise it marks the user as not
	 * confirmed and closes the current selector before the new host and port are stored. It then
	 * calls `connect`, so the new attempt uses the updated address.
	 */
	void connect(String host, int port) {
		if(game.getConnection() != null) {
			game.getConnection().userStatus = JsonIpServerConnector.USER_STATUS.NOT_CONFIRMED;
			game.getConnection().closeSelector();
			game.getConnection().host = host;
			game.getConnection().port = port;
			game.getConnection().connect();
		}
	}
}
