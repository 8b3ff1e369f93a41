/*
 * A SignElement variant whose only change is reporting kind id 70.
 */
package app.svg;

public class SelectionTextShape extends SignElement{
    @Override
	public int getKindId(){
		return 70;
	}
}
