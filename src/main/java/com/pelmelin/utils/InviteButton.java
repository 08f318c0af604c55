package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.betting.ScaledLabel;
import com.pelmelin.CardGameApp;

/**
 * A text button built from the big button pieces. The position type says where it sits in a row of
 * joined buttons: LEFT has only the left cap, RIGHT only the right cap, CENTER neither and FULL
 * both. An optional icon sits left of the text. press() and release() switch the pieces, the icon
 * and the text style between the normal and pressed looks.
 */
public class InviteButton extends Group {

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Image leftPart, centerPart, rightPart, iconImage;
    Drawable left, center, right, leftPressed, centerPressed, rightPressed, icon, iconPressed;
    ScaledLabel label;

    public InviteButton(float x, float y, float width, float height, String text, Drawable icon, Drawable iconPressed,
                        RSTStretchingButton.POSITION_TYPE position) {
        setBounds(x, y, width, height);
        this.icon = icon;
        this.iconPressed = iconPressed;
        TextureAtlas atlas = app.getAppController().getUiAtlas();
        center = new TextureRegionDrawable(atlas.findRegion("button_big_center"));
        centerPressed = new TextureRegionDrawable(atlas.findRegion("button_big_press_center"));
        float leftWidth = 0, rightWidth = 0;
        if (position == RSTStretchingButton.POSITION_TYPE.LEFT || position == RSTStretchingButton.POSITION_TYPE.FULL) {
            left = new TextureRegionDrawable(atlas.findRegion("button_big_left"));
            leftPressed = new TextureRegionDrawable(atlas.findRegion("button_big_press_left"));
            leftPart = new Image(left);
            // The caps keep their aspect ratio at the button height.
            leftWidth = left.getMinWidth() * height / left.getMinHeight();
            leftPart.setBounds(0, 0, leftWidth, height);
            addActor(leftPart);
        }
        if (position == RSTStretchingButton.POSITION_TYPE.RIGHT || position == RSTStretchingButton.POSITION_TYPE.FULL) {
            right = new TextureRegionDrawable(atlas.findRegion("button_big_right"));
            rightPressed = new TextureRegionDrawable(atlas.findRegion("button_big_press_right"));
            rightPart = new Image(right);
            rightWidth = right.getMinWidth() * height / right.getMinHeight();
            rightPart.setBounds(width - rightWidth, 0, rightWidth, height);
        }
        centerPart = new Image(center);
        centerPart.setBounds(leftWidth, 0, Math.max(0, width - leftWidth - rightWidth), height);
        addActor(centerPart);
        if (rightPart != null)
            addActor(rightPart);

        float textX = 0;
        if (icon != null) {
            // A square icon half the button height, one quarter height in from the left.
            iconImage = new Image(icon);
            iconImage.setBounds(height * 0.25f, height * 0.25f, height * 0.5f, height * 0.5f);
            iconImage.setTouchable(Touchable.disabled);
            addActor(iconImage);
            textX = iconImage.getRight();
        }
        label = new ScaledLabel(text, app.getAppController().getWhiteStyle(), 0.35f, Touchable.disabled,
                width - 2 * textX, height, Align.center, textX, 0);
        // Long texts are shrunk to 90% of the space they have.
        if (label.getPrefWidth() > label.getWidth() * 0.9f)
            label.setFontScale(label.getFontScaleX() * label.getWidth() * 0.9f / label.getPrefWidth());
        addActor(label);
    }

    public void press() {
        if (leftPart != null)
            leftPart.setDrawable(leftPressed);
        centerPart.setDrawable(centerPressed);
        if (rightPart != null)
            rightPart.setDrawable(rightPressed);
        if (iconImage != null && iconPressed != null)
            iconImage.setDrawable(iconPressed);
        label.setStyle(app.getAppController().getRedStyle());
    }

    public void release() {
        if (leftPart != null)
            leftPart.setDrawable(left);
        centerPart.setDrawable(center);
        if (rightPart != null)
            rightPart.setDrawable(right);
        if (iconImage != null)
            iconImage.setDrawable(icon);
        label.setStyle(app.getAppController().getWhiteStyle());
    }
}
