/*
 * One-shot action that glides a card to its slot in a player's seat over cardMoveDuration. At the
 * same moment it starts MoveCardRunnable to fan that hand, and it pushes clearTask back to 2.5 s
 * from now.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.utils.Card;

class DelayedMoveAction extends Action {
    final CardPlayListener listener;
    final Card card;
    final int seatIndex, playerIndex;

    DelayedMoveAction(CardPlayListener aListener, Card aCard, int aSeat, int aPlayer) {
        listener = aListener;
        card = aCard;
        seatIndex = aSeat;
        playerIndex = aPlayer;
    }

    @Override
    public boolean act(float delta) {
        listener.outer.actionTimer.clear();
        listener.outer.actionTimer.scheduleTask(listener.outer.clearTask,
                2.5f);
        // The target is centered in the seat at computeCardY, using counts as it stands when this
        // action acts.
        card.addAction(Actions.parallel(Actions.moveTo(
                listener.outer.places[seatIndex].getWidth() * 0.5f - card.getWidth() * 0.5f,
                listener.outer.computeCardY(playerIndex,
                        listener.outer.gameState.counts[playerIndex],
                        listener.outer.gameState.counts[playerIndex]) - card.getHeight(),
                listener.outer.cardMoveDuration),
                Actions.run(new MoveCardRunnable(this))));
        // Returning true ends the action after its first act, so the move is queued once.
        return true;
    }
}
