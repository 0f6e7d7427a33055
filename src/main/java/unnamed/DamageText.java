package unnamed;

public class DamageText extends AppRegistry {
	public DamageText(int pixelX, int pixelY, String text) {}
}
