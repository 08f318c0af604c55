package com.pelmelin.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * A button background drawn from atlas pieces: the outlined types are a left cap, a stretched
 * center and a right cap (the caps keep their aspect ratio at the button height), the others one
 * stretched picture. press() and release() swap in the pressed pieces. Labels and icons are added
 * by the caller as children, so they draw above the background.
 */
public class RSTCompositeButton extends Group {

    public enum BUTTON_TYPE {
        WITH_OUTLINE, WITHOUT_OUTLINE, CREATE, INVITE, OPEN
    }

    BUTTON_TYPE type;
    Image leftPart, centerPart, rightPart;
    Drawable left, center, right, leftPressed, centerPressed, rightPressed;

    public RSTCompositeButton(float width, float height, float x, float y, BUTTON_TYPE type, TextureAtlas atlas) {
        this.type = type;
        setBounds(x, y, width, height);
        switch (type) {
            case WITH_OUTLINE:
                left = region(atlas, "button_big_left");
                center = region(atlas, "button_big_center");
                right = region(atlas, "button_big_right");
                break;
            case WITHOUT_OUTLINE:
                // The plain pieces are the ones the text fields are framed with.
                left = region(atlas, "left");
                center = region(atlas, "center");
                right = region(atlas, "right");
                break;
            case CREATE:
                center = region(atlas, "button_create");
                centerPressed = region(atlas, "button_create_press");
                break;
            case INVITE:
                center = region(atlas, "game_button_invite");
                centerPressed = region(atlas, "game_button_invite_press");
                break;
            case OPEN:
                center = region(atlas, "game_button_open");
                centerPressed = region(atlas, "game_button_open_press");
                break;
        }
        if (left != null) {
            // Both outlined types share the big button's pressed pieces.
            leftPressed = region(atlas, "button_big_press_left");
            centerPressed = region(atlas, "button_big_press_center");
            rightPressed = region(atlas, "button_big_press_right");
            leftPart = new Image(left);
            rightPart = new Image(right);
            addActor(leftPart);
        }
        centerPart = new Image(center);
        addActor(centerPart);
        if (rightPart != null)
            addActor(rightPart);
        layoutParts();
    }

    static Drawable region(TextureAtlas atlas, String name) {
        return new TextureRegionDrawable(atlas.findRegion(name));
    }

    /**
     * The caps are scaled to the button height keeping their aspect ratio, and the center takes
     * the width left between them.
     */
    void layoutParts() {
        float h = getHeight();
        if (leftPart != null) {
            float leftWidth = left.getMinWidth() * h / left.getMinHeight();
            float rightWidth = right.getMinWidth() * h / right.getMinHeight();
            leftPart.setBounds(0, 0, leftWidth, h);
            centerPart.setBounds(leftWidth, 0, Math.max(0, getWidth() - leftWidth - rightWidth), h);
            rightPart.setBounds(centerPart.getRight(), 0, rightWidth, h);
        } else {
            centerPart.setBounds(0, 0, getWidth(), h);
        }
    }

    public void press() {
        if (leftPart != null) {
            leftPart.setDrawable(leftPressed);
            rightPart.setDrawable(rightPressed);
        }
        centerPart.setDrawable(centerPressed);
    }

    public void release() {
        if (leftPart != null) {
            leftPart.setDrawable(left);
            rightPart.setDrawable(right);
        }
        centerPart.setDrawable(center);
    }
}
