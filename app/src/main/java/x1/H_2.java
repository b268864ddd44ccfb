package x1;

/** HTTP methods of Graph requests. */
public enum H_2 {
    GET
}
