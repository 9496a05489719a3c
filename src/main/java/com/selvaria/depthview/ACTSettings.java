package com.selvaria.depthview;

/**
 * Anti-crosstalk weights of a panel: how much of the neighbours one and two pixels away
 * (horizontally, vertically) is taken off each pixel, in linear light of the given gamma. The
 * centre weight keeps flat areas as they are.
 */
class ACTSettings {
    final float[] mSharpeningX;
    final float[] mSharpeningY;
    final float mSharpeningCenter;
    final float mGamma;

    ACTSettings(float[] sharpeningX, float[] sharpeningY, float gamma) {
        mSharpeningX = sharpeningX;
        mSharpeningY = sharpeningY;
        mGamma = gamma;
        float neighbours = 0;
        for (int i = 0; i < 2; i++) {
            neighbours += 2 * (sharpeningX[i] + sharpeningY[i]);
        }
        mSharpeningCenter = 1 + neighbours;
    }
}
