package com.belrazo.binder.ui.meet;

/**
 * Declares nothing of its own; all behaviour comes from ClipSelectionView.
 */
public class MeetContainerFragment2 extends ClipSelectionView {
}
