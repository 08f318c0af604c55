/*
 * Card is a scene2d Group that shows a card face image with a hidden red highlight overlay on top.
 * The constructor picks the first drawable from the code: empty, "sw" for an empty place, or
 * otherwise a front drawable lookup. setViewType later swaps the image between back, front and
 * grey drawables, all taken from the shared GameController.
 */
package com.pelmelin.durak.utils;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.durak.controllers.GameController;

public class Card extends Group {
    public String code;
    public Image cardImage;
    public int state;
    public Image highlight;
    public boolean selected;
    public enum CARD_VIEW_TYPE{
        BACKGROUND,SIMPLE,GREY}
    CARD_VIEW_TYPE viewType;
    GameController gameController;


    public Card (String _code,GameController gameController){
        super();
        this.gameController = gameController;
        code = _code;
        if (code.isEmpty()){
            // an empty code shows a placeholder face and starts in background view
            cardImage = new Image(gameController.frontDrawables.get("\u26662"));
            // Only this branch sets viewType, so in the other branches getViewType returns null
            // until setViewType is called.
            viewType = CARD_VIEW_TYPE.BACKGROUND;
        } else if (code.equals("sw")){
            cardImage = new Image(gameController.emptyPlaceDrawable);
        } else {
            cardImage = new Image(gameController.frontDrawables.get(code));
        }
        selected= false;
        // The group is the base size minus twice the margin, and both images sit at minus the
        // margin, so they overhang the group by that margin on every side; with baseWidth 100 and
        // cardWidthPx 5 the group is 90 wide and the image spans -5 to 95.
        this.setSize(gameController.baseWidth-2.0F*gameController.cardWidthPx,gameController.baseHeight-2.0F*gameController.cardHeightPx);
        cardImage.setSize(gameController.baseWidth,gameController.baseHeight);
        cardImage.setPosition(-gameController.cardWidthPx,-gameController.cardHeightPx);
        highlight = new Image(gameController.frontAtlas.findRegion("card_red_light"));
        highlight.setSize(gameController.baseWidth,gameController.baseHeight);
        highlight.setPosition(-gameController.cardWidthPx,-gameController.cardHeightPx);
        highlight.setVisible(false);
        state = 0;
        // The child images ignore touches, so hits are tested against the group's own smaller
        // bounds.
        cardImage.setTouchable(Touchable.disabled);
        highlight.setTouchable(Touchable.disabled);
        addActor(cardImage);
        // The highlight is added after the face, so it draws on top of it.
        addActor(highlight);
    }

    public void setViewType(CARD_VIEW_TYPE t){
        viewType = t;
        // Any change of view clears the highlight and re-shows an image that hideCardImage may
        // have hidden.
        highlight.setVisible(false);
        cardImage.setVisible(true);
        switch (t) {
            case BACKGROUND:{
                cardImage.setDrawable(gameController.cardBackDrawable);
            } break;
            case SIMPLE:{
                if (code.equals("sw")) {
                    cardImage.setDrawable(gameController.emptyPlaceDrawable);
                } else {
                    cardImage.setDrawable(gameController.frontDrawables.get(code));
                }
            } break;
            case GREY:{
                cardImage.setDrawable(gameController.greyDrawables.get(code));
            } break;
        }
    }

    public CARD_VIEW_TYPE getViewType() {return viewType;}

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    public void hideCardImage(){cardImage.setVisible(false);}

    public void setCode(String newcode,GameController _gameController) {
        // Only the code changes here; the shown drawable stays the same until setViewType is
        // called again.
        code = newcode;
    }
}
