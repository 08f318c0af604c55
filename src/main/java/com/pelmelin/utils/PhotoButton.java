package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.CardGameApp;

/**
 * An outlined panel with a text and an icon near its right edge, that greys out while pressed. The
 * owner adds the click listener that does the work (load an avatar, for example).
 */
public class PhotoButton extends Group {

    CardGameApp app;
    InfoPanel panel;
    Image icon;

    public PhotoButton(float width, float height, AtlasRegion iconRegion, String text) {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        setSize(width, height);

        Label label = new Label(text, app.getAppController().getWhiteStyle());
        panel = new InfoPanel(width, height, 0, 0, RSTCompositeButton.BUTTON_TYPE.WITH_OUTLINE,
                app.getAppController().getUiAtlas(), label);
        addActor(panel);

        icon = new Image(iconRegion);
        // Half the panel height, keeping the region's aspect ratio, at 85% of the width.
        icon.setBounds(panel.getWidth() * 0.85f, panel.getHeight() * 0.25f,
                panel.getHeight() * 0.5f * icon.getWidth() / icon.getHeight(), panel.getHeight() * 0.5f);
        panel.addActor(icon);

        // The capture listener only handles the pressed look. touchDown must return true, or
        // touchUp is never delivered and the panel would stay pressed and grey.
        addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                panel.press();
                panel.label.setColor(Color.GRAY);
                icon.setColor(Color.GRAY);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                panel.release();
                panel.label.setColor(Color.WHITE);
                icon.setColor(Color.WHITE);
            }
        });
    }
}
