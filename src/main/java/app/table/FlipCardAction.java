/*
 * Started after a delay for each of the local player's dealt cards. If the card still shows its
 * back, it is turned face up and raised. Over moveDelay it is rotated, moved and enlarged to
 * bigScale at its fan slot, and then ArrangeHandRunnable settles the whole hand. The hand slot
 * comes from addCard's return value and the code from savedCards.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.utils.Card;

/**
 * Turns a dealt card face up and moves it into its place in the player's hand
 */
class FlipCardAction extends Action {
    final RoundStartListener listener;
    final int cardIndex, handIndex;
    final String code;

    FlipCardAction(RoundStartListener aListener, int aCardIndex, int aHandIndex, String aCode) {
        listener = aListener;
        cardIndex = aCardIndex;
        handIndex = aHandIndex;
        code = aCode;
    }

    @Override
    public boolean act(float delta) {
        // The view-type check means a card already face up is left alone, so a repeat act does not
        // animate it twice.
        if (listener.tableScreen.cards[cardIndex].getViewType().equals(Card.CARD_VIEW_TYPE.BACKGROUND)) {
            listener.tableScreen.cards[cardIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            // Card at 1000 and action panel at 1001 keep the panel above the card while it moves.
            listener.tableScreen.cards[cardIndex].setZIndex(1000);
            listener.tableScreen.actionPanel.setZIndex(1001);
            // Resets clearTask to fire 5 s after this flip.
            listener.tableScreen.actionTimer.clear();
            listener.tableScreen.actionTimer.scheduleTask(listener.tableScreen.clearTask,
                    5f);
            // Slot handIndex of N cards gets fanAngle(N - handIndex, N), e.g. slot 2 of 6 gives
            // fanAngle(4, 6); rotation, move and scale share moveDelay and finish before
            // ArrangeHandRunnable runs.
            listener.tableScreen.cards[cardIndex].addAction(
                    Actions.sequence(Actions.parallel(
                            Actions.rotateTo(listener.tableScreen.fanAngle(
                                    listener.tableScreen.gameState.counts[listener.tableScreen.controller.selectedCount] - handIndex,
                                    listener.tableScreen.gameState.counts[listener.tableScreen.controller.selectedCount]),
                                    listener.tableScreen.moveDelay),
                            Actions.moveTo(listener.tableScreen.getCardX(handIndex,
                                            listener.tableScreen.gameState.counts[listener.tableScreen.controller.selectedCount],
                                            listener.tableScreen.app.getAppController().getScreenWidth()),
                                    listener.tableScreen.getCardY(handIndex,
                                            listener.tableScreen.gameState.counts[listener.tableScreen.controller.selectedCount],
                                            listener.tableScreen.app.getAppController().getScreenWidth(),
                                            listener.tableScreen.app.getAppController().getScreenHeight()), listener.tableScreen.moveDelay),
                            Actions.scaleTo(listener.tableScreen.controller.bigScale,
                                    listener.tableScreen.controller.bigScale, listener.tableScreen.moveDelay)),
                            Actions.run(new ArrangeHandRunnable(this))));
        }
        // Always true, so the action ends after one act whether or not it animated.
        return true;
    }
}
