package k0;

/** The key of one value in a d_2. */
public interface b_2 {
}
