/*
 * Wraps a CardView so its elevation can be read and set through a getter and setter; the setter
 * also asks for a new layout pass.
 */
package com.bradedex.xz_cidao.tool;

import androidx.cardview.widget.CardView;

public class CardElevationHolder {

    private CardView cardView;

    public CardElevationHolder(CardView cardView) {
        this.cardView = cardView;
    }

    @SuppressWarnings("unused")
    public float getCardElevation() {
        return cardView.getCardElevation();
    }

    @SuppressWarnings("unused")
    public void setCardElevation(float radius) {
        cardView.setCardElevation(radius);
        cardView.requestLayout();
    }
}
