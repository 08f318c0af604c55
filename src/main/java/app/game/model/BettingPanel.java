/*
 * Lays out a strip with two balances and three action buttons. The constructor places the points
 * balance, by the dollar icon, at the right edge of the right half and the coins balance at the
 * right edge of the left half. The cancel, trash and help buttons sit left, centre and right above
 * them, each with a small coin badge and a count label at its top-centre. Each button plays the
 * click sound when sound effects are on and sends its command over the connection. Trash also
 * opens a CardsOverlay and raises discardPending, which that overlay lowers when it closes.
 * updateLayout moves everything horizontally for a new width and keeps the sizes from
 * construction.
 */
package app.game.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.betting.ScaledLabel;
import com.pelmelin.CardGameApp;

public class BettingPanel extends Group {

    CardGameApp game = ((CardGameApp) Gdx.app.getApplicationListener());
    Image dollarIcon;
    public ScaledLabel dollarLabel;
    Image coinIcon;
    public ScaledLabel coinLabel;
    public Button cancelButton;
    Image cancelIcon;
    public ScaledLabel cancelLabel;
    public Button helpButton;
    Image helpIcon;
    public ScaledLabel helpLabel;
    public Button trashButton;
    Image trashIcon;
    public ScaledLabel trashLabel;
    /**
     * Set when the trash button opens the discard overlay; CardsOverlay sets it back to false when
     * closed by its cancel image or by a tap outside its content.
     */
    public boolean discardPending;
    /**
     * Set after the help button sends its command; nothing in this class clears it.
     */
    boolean highlightRequested;

    public BettingPanel(float w, float h, float x, float y) {
        setBounds(x, y, w, h);

        dollarIcon = new Image(game.getAppController().getUiAtlas().findRegion("dollar"));
        // The dollar icon is a square of side 0.2h at the panel's right edge, just above the
        // bottom.
        dollarIcon.setBounds(w - h * 0.2f, h * 0.01f,
                h * 0.2f, h * 0.2f);
        addActor(dollarIcon);

        // The label spans from the panel's middle up to the icon: its width is w/2 minus the icon
        // width and its x puts its right edge on the icon's left, so the right-aligned number ends
        // against the icon.
        dollarLabel = new ScaledLabel(game.formatCompactNumber(game.getConnection().points),
                game.getAppController().getWhiteStyle(), 0.13f, Touchable.disabled,
                w * 0.5f - dollarIcon.getWidth(), dollarIcon.getHeight(),
                Align.right, dollarIcon.getX() - (w * 0.5f - dollarIcon.getWidth()), dollarIcon.getY() + dollarIcon.getHeight() * 0.05f);
        addActor(dollarLabel);

        coinIcon = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
        coinIcon.setBounds(w * 0.5f - h * 0.2f, h * 0.01f, h * 0.2f, h * 0.2f);
        addActor(coinIcon);

        // Same arrangement in the left half; its y is taken from the dollar icon, which has the
        // same y and height as the coin icon.
        coinLabel = new ScaledLabel(game.formatCompactNumber(game.getConnection().coins),
                game.getAppController().getWhiteStyle(), 0.13f, Touchable.disabled,
                w * 0.5f - coinIcon.getWidth(), coinIcon.getHeight(),
                Align.right, coinIcon.getX() - (w * 0.5f - coinIcon.getWidth()), dollarIcon.getY() + dollarIcon.getHeight() * 0.05f);
        addActor(coinLabel);

        cancelButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cancel_enable")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cancel_press")));
        // Button side is 0.6h but at most a third of the width, so three buttons fit side by side;
        // e.g. h=100 and w=150 give 60, capped to 49.5.
        float size = h * 0.6f;
        if (size > w * 0.33f) {
            size = w * 0.33f;
        }
        cancelButton.setBounds(0, h * 0.3f, size, size);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) {
                    game.getSoundBank().button.play();
                }
                game.getConnection().sendCommand("card_return");
            }
        });
        // All three buttons start with touch disabled, and nothing in this class enables them.
        cancelButton.setTouchable(Touchable.disabled);
        addActor(cancelButton);
        cancelIcon = new Image(coinIcon.getDrawable());
        // The badge height is what remains of 0.78h after the button side (0.18h when size is
        // 0.6h). Its width keeps the region's aspect, its left edge is at the button's centre and
        // its base is just below the button's top.
        cancelIcon.setBounds(size * 0.5f, cancelButton.getY() + cancelButton.getHeight() * 0.96f,
                cancelIcon.getWidth() * (h * 0.78f - size) / cancelIcon.getHeight(), h * 0.78f - size);
        addActor(cancelIcon);

        // The count label is a square as tall as the badge, placed directly left of it and
        // right-aligned, so the number ends where the badge begins.
        cancelLabel = new ScaledLabel("0", game.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled,
                cancelIcon.getHeight(), cancelIcon.getHeight(), Align.right,
                size * 0.5f - cancelIcon.getHeight(), cancelIcon.getY());
        addActor(cancelLabel);

        // The checked state reuses the pressed region.
        Button.ButtonStyle style = new Button.ButtonStyle(
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("help_enable")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("help_press")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("help_press")));
        helpButton = new Button(style);
        helpButton.setBounds(getWidth() - size, h * 0.3f, size, size);
        helpButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) {
                    game.getSoundBank().button.play();
                }
                game.getConnection().sendCommand("highlight");
                highlightRequested = true;
            }
        });
        helpButton.setTouchable(Touchable.disabled);
        addActor(helpButton);
        helpIcon = new Image(coinIcon.getDrawable());
        // The help and trash badges copy the cancel badge's size so all three match.
        helpIcon.setSize(cancelIcon.getWidth(), cancelIcon.getHeight());
        helpIcon.setPosition(helpButton.getX() + size * 0.5f, helpButton.getY() + helpButton.getHeight() * 0.96f);
        addActor(helpIcon);
        helpLabel = new ScaledLabel("0", game.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled,
                cancelIcon.getHeight(), cancelIcon.getHeight(), Align.right,
                helpButton.getX() + size * 0.5f - cancelIcon.getHeight(), helpIcon.getY());
        addActor(helpLabel);

        style = new Button.ButtonStyle(
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("trash_enable")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("trash_press")),
                null);
        trashButton = new Button(style);
        trashButton.setBounds(w * 0.5f - size * 0.5f, h * 0.3f, size, size);
        trashButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled) {
                    game.getSoundBank().button.play();
                }
                game.getConnection().sendCommand("show_discard");
                // Replaces the table screen's discard pile with a new overlay on the stage; the
                // overlay is shown at once, right after the command is sent.
                game.tableScreen.discardPile = new CardsOverlay();
                game.stage.addActor(game.tableScreen.discardPile);
                discardPending = true;
            }
        });
        trashButton.setTouchable(Touchable.disabled);
        addActor(trashButton);
        trashIcon = new Image(coinIcon.getDrawable());
        trashIcon.setBounds(trashButton.getX() + size * 0.5f,
                trashButton.getY() + trashButton.getHeight() * 0.96f,
                cancelIcon.getWidth(), cancelIcon.getHeight());
        addActor(trashIcon);
        trashLabel = new ScaledLabel("0", game.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled,
                cancelIcon.getHeight(), cancelIcon.getHeight(), Align.right,
                trashButton.getX() + size * 0.5f - cancelIcon.getHeight(), trashIcon.getY());
        addActor(trashLabel);
    }

    /**
     * Only x positions change. Sizes set in the constructor, including label widths and button
     * sides, are kept, so the one-third width cap is not checked again for the new width.
     */
    public void updateLayout(float w, float x) {
        setWidth(w);
        setX(x);
        dollarIcon.setX(w - dollarIcon.getWidth());
        dollarLabel.setX(dollarIcon.getX() - dollarLabel.getWidth());
        coinIcon.setX(w * 0.5f - coinIcon.getWidth());
        coinLabel.setX(coinIcon.getX() - coinLabel.getWidth());
        cancelButton.setX(0);
        helpButton.setX(w - helpButton.getWidth());
        // (w - side)/2 gives the same x as the constructor's w/2 - size/2.
        trashButton.setX((w - trashButton.getWidth()) * 0.5f);
        cancelIcon.setX(cancelButton.getWidth() * 0.5f);
        helpIcon.setX(helpButton.getX() + helpButton.getWidth() * 0.5f);
        trashIcon.setX(trashButton.getX() + trashButton.getWidth() * 0.5f);
        cancelLabel.setX(cancelButton.getWidth() * 0.5f - cancelIcon.getHeight());
        helpLabel.setX(helpButton.getX() + helpButton.getWidth() * 0.5f - helpIcon.getHeight());
        trashLabel.setX(trashButton.getX() + trashButton.getWidth() * 0.5f - trashIcon.getHeight());
    }
}
