/*
 * A one-shot stage action that slides a card to the horizontal centre of a place slot. It moves to
 * the Y computed for its seat's last position, then re-fans that seat's hand through
 * CardDealRunnable.
 */
package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.pelmelin.durak.utils.Card;

class MoveCardAction extends Action {
    final Card card;
    final int placeIndex;
    final int seatIndex;
    final CardEventHandler handler;

    MoveCardAction(CardEventHandler handler, Card card, int placeIndex, int seatIndex) {
        this.handler = handler;
        this.card = card;
        this.placeIndex = placeIndex;
        this.seatIndex = seatIndex;
    }

    @Override
    public boolean act(float delta) {
        handler.screen.actionTimer.clear();
        handler.screen.actionTimer.scheduleTask(handler.screen.clearTask, 2.5f);
        // Inside parallel the run finishes at once, so the re-fan starts together with the slide
        // rather than after it.
        card.addAction(parallel(
                moveTo(handler.screen.places[placeIndex].getWidth() * 0.5f - card.getWidth() * 0.5f, handler.screen.computeCardY(seatIndex, handler.screen.gameState.counts[seatIndex], handler.screen.gameState.counts[seatIndex]) - card.getHeight(), handler.screen.cardMoveDuration),
                run(new CardDealRunnable(MoveCardAction.this))
        ));
        // Returning true ends the action after its first act, so the move is queued only once.
        return true;
    }
}
