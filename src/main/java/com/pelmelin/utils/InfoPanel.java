package com.pelmelin.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * A composite button with a caption centred on it. The caption keeps the font scale it was given
 * and is only shrunk when it would not fit (90% of the width, 60% of the height). It takes no
 * touches, so the button's own listeners get them.
 */
public class InfoPanel extends RSTCompositeButton {

    public Label label;

    public InfoPanel(float width, float height, float x, float y, BUTTON_TYPE type, TextureAtlas atlas, Label label) {
        super(width, height, x, y, type, atlas);
        this.label = label;
        label.setTouchable(Touchable.disabled);
        label.setAlignment(Align.center);
        float fit = 1f;
        if (label.getPrefWidth() > width * 0.9f)
            fit = width * 0.9f / label.getPrefWidth();
        if (label.getPrefHeight() * fit > height * 0.6f)
            fit = height * 0.6f / label.getPrefHeight();
        if (fit < 1f)
            label.setFontScale(label.getFontScaleX() * fit);
        label.setBounds(0, 0, width, height);
        addActor(label);
    }
}
