/*
 * A group that switches between a collapsed child group and an expanded child group. Each switch
 * also swaps the label's style between white and red.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import app.betting.ScaledLabel;
import com.pelmelin.CardGameApp;

public class RSTStretchingButton extends Group {

    public enum POSITION_TYPE {
        LEFT, CENTER, RIGHT, FULL
    }


    CardGameApp app;
    Group expandedGroup, collapsedGroup;
    Image icon;
    ScaledLabel button;
    float expandedSize, collapsedSize;
    boolean expanded;

    /**
     * Only visibility and the label style change. The expanded flag and the size fields are left
     * untouched.
     */
    public void showCollapsed() {
        collapsedGroup.setVisible(true);
        expandedGroup.setVisible(false);
        button.setStyle(app.getAppController().getWhiteStyle());
    }

    public void showExpanded() {
        collapsedGroup.setVisible(false);
        expandedGroup.setVisible(true);
        button.setStyle(app.getAppController().getRedStyle());
    }
}
