/*
 * Runs when a flipped card lands in the local player's hand. It plays a deal sound and makes that
 * card respond to touches. It then snaps every card of that hand to its fan slot and queues
 * ReorderCardsAction to restack them. All table state is reached through the FlipCardAction it was
 * created by, so the card index and code are that action's.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

class ArrangeHandRunnable implements Runnable {
    final FlipCardAction flipCard;

    ArrangeHandRunnable(FlipCardAction aFlipCard) {
        flipCard = aFlipCard;
    }

    @Override
    public void run() {
        // dealShort is read at indices 1 to 3 here, since nextInt(3) gives 0..2 before the +1.
        if (flipCard.listener.tableScreen.app.getSoundBank().sfxEnabled) {
            flipCard.listener.tableScreen.app.getSoundBank().dealShort.get((1 + flipCard.listener.tableScreen.app.random.nextInt(3))).play();
        }
        // Only the card that just landed gets a capture listener, built from its card code.
        flipCard.listener.tableScreen.cards[flipCard.cardIndex].addCaptureListener(flipCard.listener.tableScreen.createCardListener(flipCard.code));
        for (int i = 0; i < flipCard.listener.tableScreen.gameState.counts[flipCard.listener.tableScreen.controller.selectedCount]; i++) {
            // Clearing and rescheduling pushes clearTask back, so it fires 5 s after the last
            // reset; Timer.clear drops any task already pending.
            flipCard.listener.tableScreen.actionTimer.clear();
            flipCard.listener.tableScreen.actionTimer.scheduleTask(flipCard.listener.tableScreen.clearTask, 5f);
            int index = flipCard.listener.tableScreen.indexOfCard(flipCard.listener.tableScreen.gameState.shownCards[i]),
                    number = flipCard.listener.tableScreen.gameState.counts[flipCard.listener.tableScreen.controller.selectedCount];
            // rotateTo and moveTo get no duration, so each card snaps to its slot on its next act.
            // Slot i gets fanAngle(number - i, number): with 6 cards, slot 0 asks for fanAngle(6,
            // 6) and slot 5 for fanAngle(1, 6).
            flipCard.listener.tableScreen.cards[index].
                    addAction(Actions.parallel(Actions.rotateTo(
                            flipCard.listener.tableScreen.fanAngle(number - i, number)),
                            Actions.moveTo(flipCard.listener.tableScreen.getCardX(i,
                                    flipCard.listener.tableScreen.gameState.counts[flipCard.listener.tableScreen.controller.selectedCount],
                                    flipCard.listener.tableScreen.app.getAppController().getScreenWidth()), flipCard.listener.tableScreen.getCardY(i,
                                    flipCard.listener.tableScreen.gameState.counts[flipCard.listener.tableScreen.controller.selectedCount],

                                    flipCard.listener.tableScreen.app.getAppController().getScreenWidth(),

                                    flipCard.listener.tableScreen.app.getAppController().getScreenHeight()))));
        }
        flipCard.listener.tableScreen.actionTimer.clear();
        flipCard.listener.tableScreen.actionTimer.scheduleTask(flipCard.listener.tableScreen.clearTask, 5f);
        // Stacking order is set separately by ReorderCardsAction, run once by the stage after
        // these snaps are queued.
        flipCard.listener.tableScreen.app.stage.addAction(new ReorderCardsAction(this));
    }
}
