/*
 * Builds the table's bottom bar: a background, a turn label, an action button with its label and a
 * hint arrow, and a BettingPanel. Unmirrored, the turn label and action button take the left part
 * and the betting panel the right; mirrored swaps them and uses the right-pointing arrow.
 * setAction arms the button with a command name, and a click sends that name in lower case, after
 * which reset hides the button again. showTurnLabel swaps the button for the turn label. resizeBar
 * repeats the width layout, mirror swap included, and passes the new panel width to the betting
 * panel.
 */
package app.game.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.betting.ScaledLabel;
import com.pelmelin.CardGameApp;

public class BottomBar extends Group {

    CardGameApp game = ((CardGameApp) Gdx.app.getApplicationListener());
    Image background;
    ScaledLabel turnLabel;
    public Button actionButton;
    public Image arrowHint;
    public BettingPanel bettingPanel;
    ScaledLabel actionLabel;
    public ClickListener actionListener;
    String actionName;
    boolean mirrored;
    float sideWidth;
    float panelWidth;

    public BottomBar(float w, float h, boolean mirrored) {
        this.mirrored = mirrored;
        actionName = "";
        setBounds(0, 0, w, h);
        // Width reserved at the side, capped so five of them fit in 90% of the short side
        sideWidth = (game.getAppController().getBaseSize() / 240f) * 60f;
        // E.g. a base size of 480 gives 480/240*60 = 120; five of those are 600, which is more
        // than 432, so it becomes 86.4.
        if (sideWidth * 5 > game.getAppController().getBaseSize() * 0.9f) sideWidth = game.getAppController().getBaseSize() * 0.9f / 5;
        // The proportional layout uses panelWidth. Unmirrored, the button ends at 0.47 of it and
        // the panel starts at 0.53 of it plus sideWidth, so the extra sideWidth lies between the
        // two.
        panelWidth = w - sideWidth;
        background = new Image(game.getAppController().getUiAtlas().createPatch("bottom_game_bar"));
        background.setSize(w, h);
        addActor(background);
        turnLabel = new ScaledLabel(game.getTexts().translate("Your turn"),
                game.getAppController().getWhiteStyle(), 0.35f, Touchable.disabled, panelWidth * 0.5f, h, 1, 0, 0);
        // Shrinks the font until the text fits on one line; e.g. a width of 200 and a minimum
        // width of 250 multiply the scale by 0.8.
        if (turnLabel.getMinWidth() > turnLabel.getWidth()) {
            turnLabel.setFontScale(turnLabel.getFontScaleX() * turnLabel.getWidth() / turnLabel.getMinWidth());
        }
        addActor(turnLabel);
        actionButton = new Button(new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("title_button")),
                new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("title_button_press")));
        actionButton.setBounds(panelWidth * 0.02f, h * 0.05f, panelWidth * 0.45f, h * 0.8f);
        addActor(actionButton);
        arrowHint = new Image(game.getAppController().getUiAtlas().findRegion("arrow_hint"));
        // The arrow is 0.4 of the base size tall, with its width from the region's aspect. It sits
        // on top of the bar (y equals the bar height), is centred over the action button and
        // starts hidden.
        arrowHint.setSize(game.getAppController().getBaseSize() * 0.4f * arrowHint.getWidth() / arrowHint.getHeight(),
                game.getAppController().getBaseSize() * 0.4f);
        arrowHint.setPosition(actionButton.getX() + (actionButton.getWidth() - arrowHint.getWidth()) * 0.5f, getHeight());
        arrowHint.setVisible(false);
        addActor(arrowHint);
        bettingPanel = new BettingPanel(panelWidth * 0.45f,
                h * 0.8f, w - panelWidth * 0.47f, h * 0.05f);
        addActor(bettingPanel);
        if (mirrored) {
            turnLabel.setX(w - panelWidth * 0.5f);
            actionButton.setX(w - panelWidth * 0.47f);
            bettingPanel.setX(panelWidth * 0.02f);
            // Only the drawable is swapped; the image keeps the size computed from the
            // left-pointing region.
            arrowHint.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("arrow_hint_right")));
            arrowHint.setPosition(actionButton.getX() + (actionButton.getWidth() - arrowHint.getWidth()) * 0.5f, getHeight());
        }

        actionLabel = new ScaledLabel(game.getTexts().translate(""), game.getAppController().getWhiteStyle(),
                0.35f, Touchable.disabled, actionButton.getWidth(), actionButton.getHeight(), 1, actionButton.getX(), actionButton.getY());
        if (actionLabel.getMinWidth() > actionLabel.getWidth()) {
            actionLabel.setFontScale(actionLabel.getFontScaleX() * actionLabel.getWidth() / actionLabel.getMinWidth());
        }
        addActor(actionLabel);

        // Does nothing while no action is set. "Ready" blocks touches on the table screen before
        // the command goes out. The stored name is sent lower-cased, so "Ready" becomes "ready",
        // and reset then clears it, so each action fires once until setAction is called again.
        actionListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!actionName.isEmpty()) {
                    if (actionName.equals("Ready")) {
                        game.tableScreen.setTouchBlocked(true);
                    }
                    if (game.getSoundBank().sfxEnabled) {
                        game.getSoundBank().button.play();
                    }
                    game.getConnection().sendCommand(actionName.toLowerCase());
                    reset();
                }
            }
        };
        actionButton.addListener(actionListener);
        // As a capture listener this runs before the button's own listeners. Returning true from
        // touchDown is what makes touchUp arrive and restore the white style.
        actionButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                actionLabel.setStyle(game.getAppController().getRedStyle());
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                actionLabel.setStyle(game.getAppController().getWhiteStyle());
            }
        });
    }

    /**
     * Clears the name as well as hiding the button, its label and the turn label, so a later click
     * sends nothing.
     */
    public void reset() {
        actionName = "";
        turnLabel.setVisible(false);
        actionLabel.setVisible(false);
        actionButton.setVisible(false);
    }

    /**
     * Only width changes; the height and the arrow size stay. Font scales are set back to the base
     * before the shrink check, because an earlier shrink would otherwise stay applied.
     */
    public void resizeBar(float w) {
        panelWidth = w - sideWidth;
        setWidth(w);
        background.setWidth(w);
        turnLabel.setWidth(panelWidth * 0.5f);
        turnLabel.setFontScale(game.getTextStyles().fontScale * 0.35f);
        if (turnLabel.getMinWidth() > turnLabel.getWidth()) {
            turnLabel.setFontScale(turnLabel.getFontScaleX() * turnLabel.getWidth() / turnLabel.getMinWidth());
        }
        turnLabel.setAlignment(Align.center);
        actionButton.setWidth(panelWidth * 0.45f);
        actionButton.setX(panelWidth * 0.02f);
        arrowHint.setX(actionButton.getX() + (actionButton.getWidth() - arrowHint.getWidth()) * 0.5f);
        // The unmirrored positions are applied first and then overridden when mirrored.
        bettingPanel.updateLayout(panelWidth * 0.45f, w - panelWidth * 0.47f);
        if (mirrored) {
            turnLabel.setX(w - panelWidth * 0.5f);
            actionButton.setX(w - panelWidth * 0.47f);
            bettingPanel.setX(panelWidth * 0.02f);
            arrowHint.setX(actionButton.getX() + (actionButton.getWidth() - arrowHint.getWidth()) * 0.5f);
        }
        actionLabel.setWidth(actionButton.getWidth());
        actionLabel.setFontScale(game.getTextStyles().fontScale * 0.35f);
        if (actionLabel.getMinWidth() > actionLabel.getWidth()) {
            actionLabel.setFontScale(actionLabel.getFontScaleX() * actionLabel.getWidth() / actionLabel.getMinWidth());
        }
        actionLabel.setAlignment(Align.center);
        actionLabel.setX(actionButton.getX());
    }

    /**
     * text is both the command name that is sent and the key translated for display. The label
     * width is not changed here, so the fit check uses the width from construction or from the
     * last resizeBar.
     */
    public void setAction(String text) {
        actionName = text;
        turnLabel.setVisible(false);
        actionLabel.setText(game.getTexts().translate(text));
        actionLabel.setFontScale(game.getTextStyles().fontScale * 0.35f);
        if (actionLabel.getMinWidth() > actionLabel.getWidth()) {
            actionLabel.setFontScale(actionLabel.getFontScaleX() * actionLabel.getWidth() / actionLabel.getMinWidth());
        }
        actionButton.setVisible(true);
        actionLabel.setVisible(true);
    }

    /**
     * Shows the balances held by the connection again on the betting panel (points by the dollar,
     * coins by the coin), e.g. when a round's result is being counted.
     */
    public void update() {
        bettingPanel.dollarLabel.setText(game.formatCompactNumber(game.getConnection().points));
        bettingPanel.coinLabel.setText(game.formatCompactNumber(game.getConnection().coins));
    }

    /**
     * Clears the name, so clicks on the now hidden button would send nothing.
     */
    public void showTurnLabel() {
        actionName = "";
        actionLabel.setVisible(false);
        actionButton.setVisible(false);
        turnLabel.setVisible(true);
    }
}
