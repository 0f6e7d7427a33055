/*
 * Holds one shared static `GameScreen` reference.
 */
package unnamed;

public class GameContext {
	public static GameScreen game;
}
