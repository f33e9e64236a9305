/**
 * Base glyph index that OptionMenu adds an option id to, four past Game.baseOffset.
 */
public interface MenuConstants
{
	int MENU_BASE = Game.baseOffset + 4;
}
