package unnamed;

public class Validator {
	public static boolean validate(String code, String target, int n) { return false; }
}
