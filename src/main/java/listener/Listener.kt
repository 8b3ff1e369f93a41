/*
 * Marks listeners as a kind of ClipSelectionView, adding no members.
 */
package listener

interface Listener : ClipSelectionView
