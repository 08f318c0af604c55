/*
 * Readies a drawn card. Its z-index is its name minus the first character, so "c12" gives 12, and
 * a name that does not fit throws. It pivots at top centre and sits just below its parent's
 * origin.
 */
package app.table;

class PrepareCardRunnable implements Runnable {
    final CardDrawAnimation animation;

    PrepareCardRunnable(CardDrawAnimation animation) {
        this.animation = animation;
    }

    @Override
    public void run() {
        animation.card.setZIndex(Integer.parseInt(animation.card.getName().substring(1, animation.card.getName().length())));
        animation.card.setOrigin(animation.card.getWidth() * 0.5f, animation.card.getHeight());
        animation.card.setPosition(0, -animation.card.getHeight());
    }
}
