package com.bradedex.xz_cidao.ui.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the role-play chat list.
 */
public class ChatItemAnimator extends DefaultItemAnimator {
}
