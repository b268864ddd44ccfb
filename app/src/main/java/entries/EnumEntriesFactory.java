package entries;

import app.enums.EnumEntriesList;

/**
 * Builds the entries list of an enum class from its constants, in ordinal order.
 */
public final class EnumEntriesFactory {
    private EnumEntriesFactory() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object create(Enum[] constants) {
        return new EnumEntriesList(constants);
    }
}
