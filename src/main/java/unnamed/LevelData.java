package unnamed;

public class LevelData {
	public String[] messages, notices, texts, icons, labels, strings, failureMessages, menuTexts, stageNames, statusTexts;
	public LevelData(GameScreen g) {}
}
