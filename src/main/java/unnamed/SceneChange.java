package unnamed;

public class SceneChange extends AppRegistry {
	public SceneChange(int n) {}
}
