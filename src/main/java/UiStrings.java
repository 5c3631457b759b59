/**
 * Holds shared user-interface constants as interface fields, so any class can read them as static
 * finals without an instance. Most entries are menu option lists, in English or Vietnamese, shaped
 * as the String arrays that ItemGridMenu's text constructor accepts as labels. The rest are a
 * per-index flag table, stat labels and a list of integer values. The arrays are public and
 * mutable, so a write to an element changes it for every reader.
 */
public interface UiStrings
{
	public static final String[] mainMenuOptions = {"New game", "Th\u00f4ng Tin Tr\u00f2 Ch\u01a1i", "Tr\u1ee3 gi\u00fap", "Game Settings", "Quit Game"};
	public static final String[] confirmOptions = { "M\u01a1\u0309", "C\u00f3" };
	public static final String[] pauseMenuOptions = {"Tr\u1edf l\u1ea1i Game", "L\u01b0u Game", "Tr\u1ee3 Gi\u00fap", "Game Settings", "Quay l\u1ea1i menu ch\u00ednh"};
	public static final String[] helpMenuOptions = {"Tr\u1ee3 Gi\u00fap", "Tr\u00f2 ch\u01a1i tr\u00ean", "Thi\u1ebft K\u1ebf" };
	public static final String[] hintLabels = {"Nh\u1ea1c: ", "M\u1eb9o: ", "Skill: "};

	/**
	 * Holds four entries, while the other action lists in this interface hold three.
	 */
	public static final String[] useItemOptions = {"S\u1eed d\u1ee5ng", "Xem", "Hu\u1ef7", "Hu\u1ef7"};

	
	public static final String[] equipOptions = { "G\u1ee1 ra", "Xem", "Hu\u1ef7" };
	
	public static final String[] buyOptions = { "Mua", "Xem", "Hu\u1ef7" };
	
	public static final String[] shopItemOptions = { "Mua", "Xem", "Hu\u1ef7" };
	
	public static final String[] sellOptions = { "B\u00e1n", "Xem", "Hu\u1ef7" };
	
	/**
	 * Each of the 41 entries is either 1 or 2.
	 */
	public static final byte categoryFlags[] = {
		2, 1, 1, 1, 2, 2, 2, 2,
		1, 1, 1, 2, 2,
		1, 1, 1, 2, 2, 2, 2,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
		1, 1, 1, 1, 1, 1, 1, 2, 2, 1 
	};
	
	/**
	 * Entries are read by position, so inserting a label shifts every later index.
	 */
	public static final String[] statLabels = {
		"C\u1ea5p s\u1eed d\u1ee5ng", "HP+", "T\u0103ng MP +", 
		"Ch\u1ea5t l\u01b0\u1ee3ng", "M\u00e1u", "Ph\u00f2ng th\u1ee7", 
		"L\u01b0\u1ee3t", "Crit", 
		"Tr\u00e1nh", "C\u1ed9ng Nhanh Nh\u1eb9n", "C\u1ed9ng S\u1ee9c M\u1ea1nh", 
		"C\u1ed9ng Th\u00eam Mana", "C\u1ed9ng Th\u00eam S\u1ee9c Ch\u1ecbu \u0110\u1ef1ng",
		"C\u00f3 ho\u1eb7c kh\u00f4ng c\u00f3 r\u00e3nh", "\u0110\u0103\u0323t", "C\u00e1c cu\u1ed9c \u0111ua cho",
		"B\u1ed5 sung thi\u1ec7t h\u1ea1i ch\u1ed1ng l\u1ea1i ch\u1ee7ng t\u1ed9c",
		"\u0110\u1ed1i v\u1edbi c\u00e1c y\u1ebfu t\u1ed1", "Th\u1eddi gian ch\u1ea5n th\u01b0\u01a1ng",
		"Elemental thi\u1ec7t h\u1ea1i", "B\u1ed5 sung th\u00f4ng th\u01b0\u1eddng th\u01b0\u01a1ng t\u00edch",
		"B\u1ed5 sung t\u1ef7 l\u1ec7 ph\u1ea7n tr\u0103m x\u00e1c su\u1ea5t", "T\u0103ng v\u00e0ng", "MP+", "HP thu h\u1ed3i", "T\u1ed5n th\u01b0\u01a1ng b\u1ecb tr\u1ea3", "Thi\u1ec7t h\u1ea1i h\u1ea5p th\u1ee5" 
	};
	
	public static final int[] paletteColors = {
		12895428, 16777215, 5625614, 677616, 10095325, 
		15756556, 16318343
	};
	
}
