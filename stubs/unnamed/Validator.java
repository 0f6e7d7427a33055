package unnamed;

/**
 * STAND-IN for the SMS billing check that unlocks saving (the real one sends a paid SMS and
 * cannot be had here). It answers unpaid; only a test's own call to setPaid may change that.
 */
public class Validator {
	private static boolean paid = false;

	public static boolean validate(String code, String target, int n) {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
