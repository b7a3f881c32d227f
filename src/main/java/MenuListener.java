/**
 * Receives the index, line*nbCol+col, of the item a Menu's FIRE key chose.
 */
public interface MenuListener
{

public void menuItemChoosen(int item);

}
