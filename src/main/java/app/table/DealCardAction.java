/*
 * One-shot scene2d action that deals a card. On its single act it offsets the card and lowers the
 * counter in attackLabel. If the card still shows its back, it turns it face up, plays a deal
 * sound, restacks layers and flies it into a six-card fan. DealCardsRunnable then registers it.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.utils.Card;

class DealCardAction extends Action {
    final TableScreen screen;
    final int cardIndex;
    final float dx;
    final float dy;
    final String code;
    final int fanIndex;

    DealCardAction(TableScreen screen, int cardIndex, float dx, float dy, String code, int fanIndex) {
        this.screen = screen;
        this.cardIndex = cardIndex;
        this.dx = dx;
        this.dy = dy;
        this.code = code;
        this.fanIndex = fanIndex;
    }

    @Override
    public boolean act(float delta) {
        screen.cards[cardIndex].setPosition(dx + screen.cards[cardIndex].cardImage.getX(),
                dy + screen.cards[cardIndex].cardImage.getY());
        // The label must hold a plain integer or parseInt throws. It drops by one even when the
        // card is already face up.
        screen.attackLabel.setText("" + (Integer.parseInt(screen.attackLabel.getText().toString()) - 1));
        if (screen.cards[cardIndex].getViewType().equals(Card.CARD_VIEW_TYPE.BACKGROUND)) {
            screen.cards[cardIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            if (screen.app.getSoundBank().sfxEnabled) {
                // nextInt(3) + 1 picks key 1, 2 or 3 in dealShort.
                screen.app.getSoundBank().dealShort.get(screen.app.random.nextInt(3) + 1).play();
            }
            // Cards stack from z 27 upward by slot. The panel, session and overlay go to 1001 to
            // 1003 so they stay above the flying card.
            screen.cards[cardIndex].setZIndex(screen.gameState.findBeatingCard(code) + 27);
            screen.actionPanel.setZIndex(1001);
            if (screen.app.getAppController().getGameSession().isVisible()) {
                screen.app.getAppController().getGameSession().setZIndex(1002);
            }
            if (screen.overlay.isVisible()) {
                screen.overlay.setZIndex(1003);
            }
            screen.cards[cardIndex].addAction(
                    Actions.sequence(Actions.parallel(
                                    Actions.moveTo(screen.getCardX(screen.gameState.findBeatingCard(code), 6,
                                                    screen.app.getAppController().getScreenWidth()),
                                            screen.getCardY(screen.gameState.findBeatingCard(code), 6,
                                                    screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.baseDelay),

                                    Actions.scaleTo(screen.controller.bigScale, screen.controller.bigScale, screen.baseDelay),
                                    Actions.rotateTo(screen.fanAngle(fanIndex, 6), screen.baseDelay)
                            ),
                            Actions.run(new DealCardsRunnable(this))
                    )
            );
        }
        // Returning true marks the action finished, so it runs only once.
        return true;
    }
}
