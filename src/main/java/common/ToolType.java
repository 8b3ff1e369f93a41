package common;

/**
 * Tool selected on an annotated page: none, signing, or the laser pointer.
 */
public enum ToolType {
    None,
    Sign,
    LaserPointer
}
