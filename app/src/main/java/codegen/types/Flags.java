/*
 * Immutable bundle of boolean flags and links to other Flags; the constructor's int mask replaces
 * chosen arguments with defaults before they are stored.
 */
package codegen.types;

public final class Flags {

	public static final Flags DEFAULT;

	public final boolean visible;
	public final boolean enabled;
	public final boolean locked;
	public final boolean hidden;
	public final boolean optional;
	public final Flags base;
    public final boolean required;
    public final Flags fallback;
	public final Flags inherited;
	public final boolean fixed;

	static {
        Flags base = new Flags(false, false, false, false, false, null, false, null, null, 1023);
        // 988 leaves bits 1, 2 and 32 clear, so DEFAULT keeps the base instance and points
        // fallback and inherited at it, with required true and fixed false.
        DEFAULT = new Flags(false, false, false, false, false, base, false, null, null, 988);
	}
	
	
	/**
	 * Bits 1, 2 and 64 force visible, enabled and required to true; bits 4, 8 and 16 force locked,
	 * hidden and optional to false; bit 32 nulls base; bits 128 and 256 copy base into fallback
	 * and inherited.
	 */
	public Flags(boolean visible, boolean enabled, boolean locked, boolean hidden, boolean optional,
                 Flags base, boolean required, Flags fallback, Flags inherited, int defaultMask) {

	    if ((defaultMask & (1)) != 0) visible = true;
	    if ((defaultMask & (2)) != 0) enabled = true;
	    if ((defaultMask & (4)) != 0) locked = false;
	    if ((defaultMask & (8)) != 0) hidden = false;
	    if ((defaultMask & (16)) != 0) optional = false;
	    if ((defaultMask & (32)) != 0) base = null;
	    if ((defaultMask & (64)) != 0) required = true;
	    // Runs after the bit-32 step, so with bits 32 and 128 both set, fallback becomes null
	    // rather than the passed base.
	    if ((defaultMask & (128)) != 0) fallback = base;
	    if ((defaultMask & (256)) != 0) inherited = base;

		this.visible = visible;
		this.enabled = enabled;
		this.locked = locked;
		this.hidden = hidden;
		this.optional = optional;
		this.base = base;
		this.required = required;
		this.fallback = fallback;
		this.inherited = inherited;
		this.fixed = (defaultMask & (512)) == 0;
	}
}
