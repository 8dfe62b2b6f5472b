package org.telegram.ui;

/**
 * Design hand-off pages of the sell-coin screens: image slices and text boxes in design-file pixels.
 * The design export that filled them is not part of the sources, so no mode has a hand-off page and
 * GatBuyCoinActivity draws its code-built pages.
 */
final class GatSellCoinHandoffData {

    private GatSellCoinHandoffData() {
    }

    static final class SliceSpec {
        int resId;
        float xPx;
        float yPx;
        float wPx;
        float hPx;
    }

    static final class TextSpec {
        String textId;
        String value;
        float sizeSp;
        int color;
        boolean bold;
        int gravity;
        float xPx;
        float yPx;
        float wPx;
        float hPx;
    }

    static final class StateSpec {
        String stateId;
        SliceSpec[] slices;
        TextSpec[] texts;
    }

    static StateSpec forMode(int mode) {
        return null;
    }
}
