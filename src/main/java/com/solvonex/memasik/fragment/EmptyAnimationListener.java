/*
 * An animation listener that DrawScreenView.showBottomButtons passes to canvasView. It keeps the
 * screen and does nothing when the animation ends.
 */
package com.solvonex.memasik.fragment;

import android.view.animation.Animation;

import app.api.mapper.AnimationListenerAdapter;

class EmptyAnimationListener extends AnimationListenerAdapter {

    final DrawScreenView screen;

    EmptyAnimationListener(DrawScreenView screen) {
        super();
        this.screen = screen;
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }
}
