package galdaza;

/**
 * State slot of MeetStateHolder (getFeatureState()); no caller reads a member of it.
 */
public interface FeatureState {
}
